package jetbrains.youtrack.api.parser;

import java.util.Collection;
import jetbrains.exodus.entitystore.Entity;

/** A field of the search query language (a predefined field or a custom field). */
public interface IField {
  /** The field's name as shown to users. */
  String getPresentation();

  Iterable<FieldAlias> getAliases();

  /** Keys of the field in the search tree. */
  Iterable<String> getTreeKeys();

  /** Position among the fields; negative for fields outside the ordering. */
  int getOrdinal();

  boolean isMultivalue();

  boolean acceptsFieldValue(IContext context, IContext.Activity activity, Collection<? extends Entity> projects, IFieldValue<?> value);

  /** Issues having the value in this field. */
  Iterable<Entity> filter(IFieldValue<?> value, IContext context, Entity me);

  /** Whether the issue has the value in this field; null when the field cannot tell. */
  Boolean matchesIssue(Entity issue, IFieldValue<?> value, IContext context, Entity me);

  /** The custom field prototype behind the field, or null for a predefined field. */
  default Entity getCustomFieldPrototype() {
    return null;
  }

  default boolean isPrototyped() {
    // Prototyped exactly when a prototype is returned; overriding only one of the two breaks that.
    return getCustomFieldPrototype() != null;
  }
}
