package jetbrains.youtrack.api.customfields;

/** Text of a custom field value; a null value gives the field's null text. */
public interface FieldValueRenderer<T> {
  String getPresentation(T value, DetalizationLevel level);
}
