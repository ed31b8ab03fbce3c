/*
 * Entity class for regular, non-imported events. It registers itself under PersistentEvent with
 * the prefix "RE" and can copy an existing event into a new entity.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.io.InputStream;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PersistentEventImpl extends AbstractPersistentEventImpl {


  private static String __ENTITY_TYPE__ = "PersistentEvent";
  private static final String TYPE_PREFIX = "RE";




  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String typeName) {
    final Entity result = super._constructor(typeName);

    return result;
  }

  public String getTypePrefix(Entity e) {
    return TYPE_PREFIX;
  }
  
  /**
   * Copies non-null properties and blobs, and every target of added or removed links. The author
   * is cast to User. Every other link name is copied as a to-one link through getLink, so only one
   * target per name is carried over.
   */
  public Entity makeClone(Entity from) {
    Entity to = constructor();
    for (String propName : ListSequence.fromList(from.getPropertyNames())) {
      Comparable prop = from.getProperty(propName);
      if (prop != null) {
        to.setProperty(propName, prop);
      }
    }
    for (String blobName : ListSequence.fromList(from.getBlobNames())) {
      InputStream blob = from.getBlob(blobName);
      if (blob != null) {
        to.setBlob(blobName, blob);
      }
    }
    for (String linkName : ListSequence.fromList(from.getLinkNames())) {
      if (AbstractPersistentEventImpl.isAddedOrRemovedLinkName(linkName)) {
        for (Entity l : Sequence.fromIterable(from.getLinks(linkName))) {
          to.addLink(linkName, l);
        }
      } else if (linkName.equals("author")) {
        DirectedAssociationSemantics.setToOne(to, "author", DnqUtils.cast(from.getLink(linkName), "User"));
      } else {
        DirectedAssociationSemantics.setToOne(to, linkName, from.getLink(linkName));
      }
    }
    return to;
  }

  /**
   * Creates the entity through the instance that run registered under PersistentEvent.
   */
  static Entity constructor() {
    return ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(PersistentEventImpl.__ENTITY_TYPE__);
  }
}
