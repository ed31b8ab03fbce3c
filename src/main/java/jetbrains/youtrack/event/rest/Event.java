/*
 * Flattens a domain event into a JAXB record of id, timestamp, type name and author id. The
 * copying constructor fills the fields once and the getters read them back. XmlSeeAlso adds the
 * detailed and compact subclasses to the JAXB context, so lists typed as Event can marshal those
 * richer variants.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.api.ring.RingDataStore;

@XmlRootElement(
  name = "event"
)
@XmlType(
  name = "Event"
)
@XmlSeeAlso(value = {DetailedEvent.class, CompactEvent.class})
public class Event {
  @XmlAttribute(
    name = "id"
  )
  private Long id;
  @XmlAttribute(
    name = "timestamp"
  )
  private Long timestamp;
  @XmlAttribute(
    name = "type"
  )
  private String type;
  @XmlAttribute(
    name = "authorId"
  )
  private String authorId;

  // JAXB needs a no-arg constructor for unmarshalling; all four fields stay null here.
  public Event() {
  }

  // Each field is taken from source in turn, starting with evalId, so a null source throws
  // NullPointerException there.
  public Event(jetbrains.youtrack.api.events.Event source) {
    this.id = this.evalId(source);
    this.timestamp = this.evalTimestamp(source);
    this.type = this.evalType(source);
    this.authorId = this.evalAuthorId(source);
  }

  public Long getId() {
    return this.id;
  }

  public Long getTimestamp() {
    return this.timestamp;
  }

  public String getType() {
    return this.type;
  }

  public String getAuthorId() {
    return this.authorId;
  }

  private Long evalId(jetbrains.youtrack.api.events.Event source) {
    return source.getId();
  }

  private Long evalTimestamp(jetbrains.youtrack.api.events.Event source) {
    return source.getTimestamp();
  }

  // Returns null when the event has no type entity. Otherwise it reads the enum constant name
  // stored on the type entity under "__ENUM_CONST_NAME__". For example, a MODIFY_PROPERTY event
  // yields the constant name of MODIFY, not its own.
  private String evalType(jetbrains.youtrack.api.events.Event source) {
    Entity type = source.getType();
    if (EntityOperations.equals(type, null)) {
      return null;
    }
    // link and property modifications are both reported as MODIFY
    if (EntityOperations.equals(type, EventTypeImpl.MODIFY_LINK.get()) || EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get())) {
      type = EventTypeImpl.MODIFY.get();
    }
    return ((String) PrimitiveAssociationSemantics.get(type, "__ENUM_CONST_NAME__", String.class, null));
  }

  // The "ringDataStore" bean is looked up on every call. Whatever getUserRingId returns for the
  // author, including null, is stored unchanged.
  private String evalAuthorId(jetbrains.youtrack.api.events.Event source) {
    return ((RingDataStore) ServiceLocator.getBean("ringDataStore")).getUserRingId(source.getAuthor());
  }
}
