// Stand-in for the maker's entity store metadata: one end of an association.
package jetbrains.exodus.query.metadata;

public class AssociationEndMetaData {
  private final String name;
  private final String oppositeEntityType;
  private final AssociationType associationType;
  private final AssociationEndCardinality cardinality;
  private final String oppositeEndName;
  /** When the entity this end points to is deleted: delete the owner of this end, or clear the link. */
  private final boolean targetCascadeDelete;
  private final boolean targetClearOnDelete;

  public AssociationEndMetaData(String name, String oppositeEntityType, AssociationType associationType, AssociationEndCardinality cardinality, String oppositeEndName) {
    this(name, oppositeEntityType, associationType, cardinality, oppositeEndName, false, false);
  }

  public AssociationEndMetaData(String name, String oppositeEntityType, AssociationType associationType, AssociationEndCardinality cardinality, String oppositeEndName,
                                boolean targetCascadeDelete, boolean targetClearOnDelete) {
    this.name = name;
    this.oppositeEntityType = oppositeEntityType;
    this.associationType = associationType;
    this.cardinality = cardinality;
    this.oppositeEndName = oppositeEndName;
    this.targetCascadeDelete = targetCascadeDelete;
    this.targetClearOnDelete = targetClearOnDelete;
  }

  public boolean getTargetCascadeDelete() { return targetCascadeDelete; }
  public boolean getTargetClearOnDelete() { return targetClearOnDelete; }

  public String getName() { return name; }
  public String getOppositeEntityType() { return oppositeEntityType; }
  public AssociationType getAssociationType() { return associationType; }
  public AssociationEndCardinality getCardinality() { return cardinality; }
  public String getOppositeEndName() { return oppositeEndName; }
}
