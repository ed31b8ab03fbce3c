/*
 * Full XML "event" element that adds a nested change to the base Event fields. The change comes
 * from the EventMarshallerDispatch bean registered as "eventMarshaller", which is looked up each
 * time an instance is constructed, so that bean must be available whenever this constructor runs.
 */
package jetbrains.youtrack.event.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

@XmlRootElement(
  name = "event"
)
@XmlType(
  name = "DetailedEvent"
)
@XmlSeeAlso(IssueEvent.class)
public class DetailedEvent extends Event {
  @XmlElement(
    name = "change"
  )
  private Change change;

  public DetailedEvent() {
  }

  public DetailedEvent(jetbrains.youtrack.api.events.Event e) {
    super(e);
    this.change = this.evalChange(e);
  }

  public Change getChange() {
    return change;
  }

  private Change evalChange(jetbrains.youtrack.api.events.Event e) {
    // The dispatch bean chooses how the event becomes a Change; the result is stored as returned.
    return ((EventMarshallerDispatch) ServiceLocator.getBean("eventMarshaller")).marshall(e);
  }
}
