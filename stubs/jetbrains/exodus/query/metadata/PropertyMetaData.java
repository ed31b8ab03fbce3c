// Stand-in for the maker's entity store metadata: a property of an entity type.
package jetbrains.exodus.query.metadata;

public class PropertyMetaData {
  private final String name;
  private final PropertyType type;

  public PropertyMetaData(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() { return name; }
  public PropertyType getType() { return type; }
}
