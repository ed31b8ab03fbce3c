/*
 * Builds the XML/JSON view of one issue comment. The constructor reads the comment entity's id,
 * author, deleted flag, text and timestamps into plain fields, and the two flags decide whether
 * the issue id and the group names are read at all. The getters only hand back those fields, so
 * writing the object out reads no entity.
 */
package jetbrains.charisma.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue comment in the old REST format, copied from the comment when it is built.
 * withVisibility adds the names of the permitted groups; withIssueId adds the issue's readable id.
 */
@XmlRootElement(name = "comment")
@XmlType(name = "Comment")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Comment {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "author")
  private String author;
  @XmlAttribute(name = "authorFullName")
  private String authorFullName;
  @XmlAttribute(name = "issueId")
  private String issueId;
  @XmlAttribute(name = "deleted")
  private boolean deleted;
  @XmlAttribute(name = "text")
  private String text;
  @XmlAttribute(name = "created")
  private Long created;
  @XmlAttribute(name = "updated")
  private Long updated;
  @XmlElement(name = "permittedGroup")
  private List<String> permittedGroup;

  public Comment() {
  }

  public Comment(Entity comment, boolean withVisibility, boolean withIssueId) {
    id = comment.toIdString();
    // A comment without an author leaves author and authorFullName null, and the NON_NULL rule
    // then leaves both out of the JSON.
    Entity authorEntity = AssociationSemantics.getToOne(comment, "author");
    if (authorEntity != null) {
      author = (String) PrimitiveAssociationSemantics.get(authorEntity, "login", String.class, null);
      authorFullName = (String) PrimitiveAssociationSemantics.get(authorEntity, "fullName", String.class, null);
    }
    // Boolean.TRUE.equals turns a missing or null flag into false instead of failing on unboxing.
    deleted = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false));
    text = RestUtil.removeInvalidXmlChars((String) PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    created = (Long) PrimitiveAssociationSemantics.get(comment, "created", Long.class, null);
    updated = (Long) PrimitiveAssociationSemantics.get(comment, "updated", Long.class, null);
    if (withIssueId) {
      Entity issue = AssociationSemantics.getToOne(comment, "issue");
      // The readable id comes from the issue's persistent class. A comment without an issue keeps
      // issueId null.
      issueId = issue == null ? null : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    }
    if (withVisibility) {
      // With visibility the list exists even when no group is permitted, so it is written as an
      // empty list rather than left out. Without visibility it stays null and is omitted.
      permittedGroup = new ArrayList<String>();
      for (Entity group : AssociationSemantics.getToMany(comment, "permittedGroup")) {
        permittedGroup.add((String) PrimitiveAssociationSemantics.get(group, "name", String.class, null));
      }
    }
  }

  public String getId() {
    return id;
  }

  public String getAuthor() {
    return author;
  }

  public String getAuthorFullName() {
    return authorFullName;
  }

  public String getIssueId() {
    return issueId;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public String getText() {
    return text;
  }

  public Long getCreated() {
    return created;
  }

  public Long getUpdated() {
    return updated;
  }

  public List<String> getPermittedGroup() {
    return permittedGroup;
  }
}
