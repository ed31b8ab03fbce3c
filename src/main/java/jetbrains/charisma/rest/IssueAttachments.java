/*
 * Maps attachment entities to the old REST attachment list. The outer constructor wraps each
 * attachment of the given iterable in an Attachment, which copies the id, name, size, creation
 * time and author login into plain fields for XML/JSON output.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import jetbrains.exodus.entitystore.Entity;

/**
 * A list of issue attachments in the old REST format (name as text; id, size, creation time and
 * author as attributes), copied when it is built.
 */
@XmlType(name = "IssueAttachments")
public class IssueAttachments {
  @XmlElement(name = "attachment")
  private List<Attachment> attachment;

  public IssueAttachments() {
  }

  /**
   * Attachments keep the iterable's order. An empty iterable gives an empty list rather than null.
   */
  public IssueAttachments(Iterable<Entity> attachments) {
    attachment = new ArrayList<Attachment>();
    for (Entity it : attachments) {
      attachment.add(new Attachment(it));
    }
  }

  public List<Attachment> getAttachment() {
    return attachment;
  }

  @XmlType(name = "IssueAttachment")
  public static class Attachment {
    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "size")
    private Long size;
    @XmlAttribute(name = "created")
    private Long created;
    @XmlAttribute(name = "author")
    private String author;
    @XmlValue
    private String name;

    public Attachment() {
    }

    public Attachment(Entity attachment) {
      id = attachment.toIdString();
      // A null name stays null. Otherwise the characters invalid in XML 1.0 are removed before the
      // name becomes the element text.
      name = RestUtil.removeInvalidXmlChars((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));
      size = (Long) PrimitiveAssociationSemantics.get(attachment, "size", Long.class, null);
      created = (Long) PrimitiveAssociationSemantics.get(attachment, "created", Long.class, null);
      Entity authorEntity = AssociationSemantics.getToOne(attachment, "author");
      // An attachment without an author leaves author null, and so does an author without a login.
      author = authorEntity == null ? null : (String) PrimitiveAssociationSemantics.get(authorEntity, "login", String.class, null);
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public Long getSize() {
      return size;
    }

    public Long getCreated() {
      return created;
    }

    public String getAuthor() {
      return author;
    }
  }
}
