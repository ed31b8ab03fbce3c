// Stand-in for the maker's entity store metadata: one end of an association.
package jetbrains.exodus.query.metadata;

public class AssociationEndMetaData {
  private final String name;
  private final String oppositeEntityType;
  private final AssociationType associationType;
  private final AssociationEndCardinality cardinality;
  private final String oppositeEndName;

  public AssociationEndMetaData(String name, String oppositeEntityType, AssociationType associationType, AssociationEndCardinality cardinality, String oppositeEndName) {
    this.name = name;
    this.oppositeEntityType = oppositeEntityType;
    this.associationType = associationType;
    this.cardinality = cardinality;
    this.oppositeEndName = oppositeEndName;
  }

  public String getName() { return name; }
  public String getOppositeEntityType() { return oppositeEntityType; }
  public AssociationType getAssociationType() { return associationType; }
  public AssociationEndCardinality getCardinality() { return cardinality; }
  public String getOppositeEndName() { return oppositeEndName; }
}
