package jetbrains.charisma.keyword;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.persistent.XdUser;

import java.util.Set;

/** A kind of search fields: finds them, stores them in entities and wraps them as REST objects. */
public interface FilterFieldAware {
  String getTypeWildCard();

  IField find(String id);

  Iterable<IField> getAccessibleFilterFields(XdUser user, Set<String> types, boolean includeNonFilterFields);

  IField getFilterField(Entity entity, String linkName);

  void setFilterField(Entity entity, String linkName, IField field);

  /**
   * FilterFieldAwareCollection.wrap asks each kind in turn; the first that matches does the
   * wrapping.
   */
  boolean matches(IField field);

  FilterField wrap(IField field);
}
