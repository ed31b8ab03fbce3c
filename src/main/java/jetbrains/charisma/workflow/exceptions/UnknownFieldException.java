package jetbrains.charisma.workflow.exceptions;

/** A field name that the entity type does not have. */
public class UnknownFieldException extends RuntimeException {
  public UnknownFieldException(String entityType, String fieldName) {
    // ("Issue", "foo") gives "Unknown field foo of Issue".
    super("Unknown field " + fieldName + " of " + entityType);
  }
}
