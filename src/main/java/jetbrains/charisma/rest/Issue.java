/*
 * Turns an issue entity into the old REST issue shape. The constructor walks, in order, the
 * built-in properties, the user links, the tags, a count of live comments, the issue links and the
 * project's custom fields. Each candidate goes through addField or addValues, which drop empty
 * values and ask the shouldInclude filter by field name. Fields are appended in that order, so the
 * output order follows the constructor. Comments are built as Comment objects without visibility
 * or issue id.
 */
package jetbrains.charisma.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue in the old REST format: its readable id and its fields (name plus values as text,
 * issue links as link values; custom fields under their names), copied from the issue when it is built, so later changes of the
 * entity do not show. Only the fields whose name the filter accepts are written. withComments adds
 * the issue's comments; withDeletedComments also keeps the deleted ones among them.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "Issue")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Issue {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "entityId")
  private String entityId;
  @XmlElement(name = "field")
  private List<Field> field;
  @XmlElement(name = "comment")
  private List<Comment> comment;

  public Issue() {
  }

  /**
   * shouldInclude is called once for each candidate field that has a value; for links it is called
   * before any link is read. Only a result equal to Boolean.TRUE keeps the field, so a null answer
   * drops it.
   */
  public Issue(Entity issue, boolean withComments, boolean withDeletedComments, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldInclude) {
    // id is the readable issue id from the issue's persistent class, while entityId below is the
    // store's own id string.
    id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    entityId = issue.toIdString();
    field = new ArrayList<Field>();
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // An issue without a project gets no projectShortName and, further down, no custom fields.
    addField(shouldInclude, "projectShortName", project == null ? null : PrimitiveAssociationSemantics.get(project, "shortName", String.class, null));
    addField(shouldInclude, "numberInProject", property(issue, "numberInProject"));
    addField(shouldInclude, "summary", property(issue, "summary"));
    // The description is read as a blob string straight from the entity rather than through
    // property.
    addField(shouldInclude, "description", issue.getBlobString("description"));
    addField(shouldInclude, "created", property(issue, "created"));
    addField(shouldInclude, "updated", property(issue, "updated"));
    addField(shouldInclude, "resolved", property(issue, "resolved"));
    addField(shouldInclude, "votes", property(issue, "votes"));
    addUserField(shouldInclude, issue, "reporter");
    addUserField(shouldInclude, issue, "updatedBy");
    Entity group = AssociationSemantics.getToOne(issue, "permittedGroup");
    addField(shouldInclude, "permittedGroup", group == null ? null : PrimitiveAssociationSemantics.get(group, "name", String.class, null));
    // Each tag name is passed through text. All tags become one field with one value per tag,
    // written only when the issue has at least one tag.
    List<String> tags = new ArrayList<String>();
    for (Entity tag : AssociationSemantics.getToMany(issue, "tags")) {
      tags.add(text(PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
    }
    addValues(shouldInclude, "tags", tags);
    // Deleted comments are not counted. With three comments, one of them deleted, commentsCount is
    // "2". With none it is "0", because the Integer 0 is not null and so still passes addField.
    int comments = 0;
    for (Entity it : AssociationSemantics.getToMany(issue, "comments")) {
      if (!isDeletedComment(it)) {
        comments++;
      }
    }
    addField(shouldInclude, "commentsCount", comments);
    addLinks(shouldInclude, issue);
    addCustomFields(shouldInclude, issue, project);
    // Without withComments the list stays null and NON_EMPTY leaves it out. withDeletedComments
    // matters only when withComments is set.
    if (withComments) {
      comment = new ArrayList<Comment>();
      for (Entity it : AssociationSemantics.getToMany(issue, "comments")) {
        if (withDeletedComments || !isDeletedComment(it)) {
          comment.add(new Comment(it, false, false));
        }
      }
    }
  }

  public String getId() {
    return id;
  }

  public String getEntityId() {
    return entityId;
  }

  public List<Field> getField() {
    return field;
  }

  public List<Comment> getComment() {
    return comment;
  }

  /**
   * Reads a property with no expected type, so the caller gets whatever object the store holds.
   * text later writes that object through its toString.
   */
  private static Object property(Entity entity, String name) {
    return PrimitiveAssociationSemantics.get(entity, name, null);
  }

  /**
   * Null stays null. Any other value becomes its toString with the characters XML 1.0 forbids
   * removed.
   */
  private static String text(Object value) {
    return value == null ? null : RestUtil.removeInvalidXmlChars(value.toString());
  }

  /**
   * A comment with no deleted flag counts as not deleted.
   */
  private static boolean isDeletedComment(Entity comment) {
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false));
  }

  /**
   * Null values are dropped before the filter is asked, so the filter never sees the names of
   * absent fields. A kept value is stored as text in a one-value Field.
   */
  private void addField(_FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldInclude, String name, Object value) {
    if (value != null && Boolean.TRUE.equals(shouldInclude.invoke(name))) {
      Field f = new Field(name);
      f.value.add(text(value));
      field.add(f);
    }
  }

  /**
   * The empty check comes first, so an empty list neither reaches the filter nor adds a field. The
   * values are added as given, already converted by the caller.
   */
  private void addValues(_FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldInclude, String name, List<String> values) {
    if (!values.isEmpty() && Boolean.TRUE.equals(shouldInclude.invoke(name))) {
      Field f = new Field(name);
      f.value.addAll(values);
      field.add(f);
    }
  }

  // The user's login as "<link>Name" and full name as "<link>FullName", e.g. reporterName.
  private void addUserField(_FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldInclude, Entity issue, String link) {
    Entity user = AssociationSemantics.getToOne(issue, link);
    // updatedBy maps to the prefix updater, giving updaterName and updaterFullName. Any other link
    // name is used as is, e.g. reporter. Without a linked user, neither field is added.
    String prefix = "updatedBy".equals(link) ? "updater" : link;
    if (user != null) {
      addField(shouldInclude, prefix + "Name", PrimitiveAssociationSemantics.get(user, "login", String.class, null));
      addField(shouldInclude, prefix + "FullName", PrimitiveAssociationSemantics.get(user, "fullName", String.class, null));
    }
  }

  // One "links" field holding every issue link of every link type and direction.
  private void addLinks(_FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldInclude, Entity issue) {
    // Checking the filter first keeps the link cache and the link lookups from being read when
    // links are not wanted.
    if (!Boolean.TRUE.equals(shouldInclude.invoke("links"))) {
      return;
    }
    Field f = new Field("links");
    // The map keys are association names to follow from the issue. Each value gives the link type
    // prototype and the outward flag that are passed on to LinkImpl.
    Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    for (Map.Entry<String, Link_Direction> association : associations.entrySet()) {
      Link_Direction direction = association.getValue();
      for (Entity other : AssociationSemantics.getToMany(issue, association.getKey())) {
        f.link.add(new LinkFieldValue(new LinkImpl(direction.linkPrototype(), issue, other, direction.outward())));
      }
    }
    // The links field is added only when at least one link exists, so an issue without links gets
    // no empty links field.
    if (!f.link.isEmpty()) {
      field.add(f);
    }
  }

  // The custom fields of the issue's project, named by their prototypes: the property value of a
  // simple field, the display names of the linked values of the others; fields without value are
  // left out.
  private void addCustomFields(_FunctionTypes._return_P1_E0<? extends Boolean, ? super String> shouldInclude, Entity issue, Entity project) {
    if (project == null) {
      return;
    }
    // The prototype's id names the issue property or to-many link that holds the value. Its name
    // presentation becomes the field name that is written out.
    for (Entity projectField : AssociationSemantics.getToMany(project, "fields")) {
      Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
      AbstractCustomFieldPrototypeImpl prototypeImpl = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
      String member = prototypeImpl.getId(prototype);
      String name = prototypeImpl.getNamePresentation(prototype);
      // A simple field holds one property value. Any other field is read as linked entities, each
      // shown by the display name of its own persistent class, giving one value per linked entity.
      // When there are none, the field is skipped.
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).isSimple(projectField)) {
        addField(shouldInclude, name, property(issue, member));
      } else {
        List<String> values = new ArrayList<String>();
        for (Entity value : AssociationSemantics.getToMany(issue, member)) {
          values.add(text(((BasePersistentClassImpl) DnqUtils.getPersistentClassInstance(value, value.getType())).getDisplayName(value)));
        }
        addValues(shouldInclude, name, values);
      }
    }
  }

  /**
   * One field: its name and its values (text values, or link values for the "links" field).
   */
  @XmlType(name = "IssueField")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public static class Field {
    @XmlAttribute(name = "name")
    private String name;
    /**
     * Both lists start empty, so addField, addValues and addLinks fill them directly. NON_EMPTY
     * leaves the unused one out of the JSON.
     */
    @XmlElement(name = "value")
    private List<String> value = new ArrayList<String>();
    @XmlElement(name = "link")
    private List<LinkFieldValue> link = new ArrayList<LinkFieldValue>();

    public Field() {
    }

    Field(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public List<String> getValue() {
      return value;
    }

    public List<LinkFieldValue> getLink() {
      return link;
    }
  }
}
