/*
 * Renders an issue's history as HTML: a wrapper div with one history-item block per visible merged
 * event group, each holding a localized timestamp, a nested UserInfo component for the author, the
 * group's pre-rendered change markup and, when present, its related comments through nested
 * CommentContent components. renderTemplate writes the markup, while doBuildComponentTree
 * registers the same child components without writing output. Both walk
 * getMergedEventsWithRendering and skip groups whose rendering is empty, so the children they
 * create line up. The emptyHistory flag is reset to true by the before-render handler and cleared
 * by render whenever a group yields text. It is read only after the loop, so the "no history"
 * message appears only when no group produced anything.
 */
package jetbrains.youtrack.event.plugin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.event.category.ILegacyCustomFieldCategory;
import jetbrains.youtrack.event.merge.MergeMethods;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EventsList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set to true before each render and flipped to false by render as soon as one merged group
   * produces non-empty text; decides whether the fallback message is printed.
   */
  private boolean emptyHistory;

  public EventsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EventsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EventsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EventsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EventsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EventsList", templateParameters);
  }

  public EventsList_HtmlTemplateComponent() {
    super(null, null, "EventsList");
  }

  /**
   * Registers the before-render hook that resets emptyHistory, so a flag cleared by an earlier
   * render does not hide the fallback message on this one.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        EventsList_HtmlTemplateComponent.this.emptyHistory = true;
      }
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> context, final TBuilderContext builderContext) {
    // The element id comes from this component's labeled "issueHistory" input name plus the issue
    // entity; it is also the refresh target, and if tryRenderHidden returns true for it, nothing
    // more is written.
    String uniqueId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    this.setRefreshElementId(uniqueId);
    if (this.tryRenderHidden(context, builderContext, uniqueId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"" + builderContext.getCurrentTemplateComponent().getRefPath("issueHistory") + "\"");
    // p0 carries the issue converted to text by the typeConvertManager bean, HTML-escaped before
    // it is placed in the attribute.
    builderContext.append(" p0=\"" + HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // checkId gets the same two arguments used to build uniqueId above, so the written id
    // attribute is derived the same way as the refresh element id.
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))})) + "\"");
    builderContext.append(" class=\"issue-history\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A null issue or one that is still new (not yet saved) skips the whole list; emptyHistory
    // then stays true and the fallback message is written instead.
    if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)) && !(EntityOperations.isNew(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      {
        // Each tuple pairs a merged group with its rendered HTML; producing these strings runs
        // render, which is what clears emptyHistory before the check after the loop.
        Iterable<Tuples._2<EventMerge, String>> renderedMergedEvent_it = ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getMergedEventsWithRendering();
        for (Tuples._2<EventMerge, String> renderedMergedEvent : renderedMergedEvent_it) {
          // A group whose rendering is null or empty gets no history-item block at all, so it also
          // gets no author, date or comments.
          if (isNotEmpty_shttm0_a0a0a0a0a0a0a0a0a5a1a1(renderedMergedEvent._1())) {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"history-item\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<h3 class=\"history-item-title\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span class=\"history-item-date\">");
            // The group's last timestamp is converted into the current user's general-profile time
            // zone, printed with the humanDateTime formatter in the localizer's locale, and
            // HTML-escaped.
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(renderedMergedEvent._0().getLastTimestamp(), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("user", renderedMergedEvent._0().getAuthor());
            childTemplateParameters.put("hideOnlineStatus", true);
            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = "UserInfo";
              // A UserInfo child kept from the previous build is reused with fresh parameters;
              // only when none exists is a new one created under the current component.
              TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (oldChildTemplateComponent == null) {
                childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent = oldChildTemplateComponent;
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component the child is created standalone, with no controller or
              // parent.
              childTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("UserInfo");
            TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
              currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // The child writes into the same builderContext, so its markup lands inside the h3
            // after the date span.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</h3>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The rendered change text is appended as is, without the HTML escaping applied to the
            // date, because it is markup built by the category renderers.
            builderContext.append(renderedMergedEvent._1());
            builderContext.appendNewLine();
            // The comment block appears only when the group has related comment events;
            // getRelatedComments is then queried twice, once for the count in the title and once
            // for the loop.
            if (((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasRelatedComments(renderedMergedEvent._0())) {
              builderContext.appendIndent();
              builderContext.append("<div class=\"change-comment\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<div class=\"comment-change-title\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueHistory.{0}", builderContext, new Object[]{QueryOperations.getSize(((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRelatedComments(renderedMergedEvent._0()))});
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<div class=\"change-block\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                Iterable<Entity> comment_it = ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRelatedComments(renderedMergedEvent._0());
                for (Entity comment : comment_it) {
                  builderContext.appendIndent();
                  builderContext.append("<div");
                  builderContext.append(" class=\"comment-content\"");
                  builderContext.append(">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
                  childTemplateParameters1.put("comment", comment);
                  // Each comment is rendered through CommentContent with show set to false.
                  childTemplateParameters1.put("show", false);
                  TemplateComponent childTemplateComponent1 = null;
                  TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent1 != null) {
                    String childTemplateName1 = "CommentContent";
                    TemplateComponent oldChildTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
                    if (oldChildTemplateComponent1 == null) {
                      childTemplateComponent1 = new CommentContent_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
                    } else {
                      childTemplateComponent1 = oldChildTemplateComponent1;
                      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                    }
                  } else {
                    childTemplateComponent1 = new CommentContent_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
                  }
                  childTemplateComponent1.setRefName("CommentContent");
                  TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent2 != null) {
                    currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                  }
                  TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                  builderContext.appendNewLine();
                }
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }
      }
    }
    // Still true here when the issue was null or new, when it had no visible groups, or when every
    // group rendered to an empty string.
    if (emptyHistory) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueHistory.Issue_has_no_history", builderContext, new Object[0]);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> context, final TBuilderContext builderContext) {
    // Applies the same issue guard and empty-rendering filter as renderTemplate, so the UserInfo
    // and CommentContent children registered here match those it renders.
    if (!(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null)) && !(EntityOperations.isNew(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      {
        // This runs render again for every group, so emptyHistory can also be cleared during tree
        // building.
        Iterable<Tuples._2<EventMerge, String>> renderedMergedEvent_it = ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getMergedEventsWithRendering();
        for (Tuples._2<EventMerge, String> renderedMergedEvent : renderedMergedEvent_it) {
          if (isNotEmpty_shttm0_a0a0a0a0c(renderedMergedEvent._1())) {
            Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
            childTemplateParameters.put("user", renderedMergedEvent._0().getAuthor());
            childTemplateParameters.put("hideOnlineStatus", true);
            TemplateComponent childTemplateComponent = null;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = "UserInfo";
              TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (oldChildTemplateComponent != null) {
                childTemplateComponent = oldChildTemplateComponent;
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              // Unlike renderTemplate, this pass sets no ref name on the child; it only registers
              // it with the current component.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
            }
            // Recurses into the child's own tree building, so nested components are prepared
            // without writing any markup.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            if (((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasRelatedComments(renderedMergedEvent._0())) {
              {
                Iterable<Entity> comment_it = ((EventsList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRelatedComments(renderedMergedEvent._0());
                for (Entity comment : comment_it) {
                  Map<String, Object> childTemplateParameters1 = TemplateComponent.newParamsMap();
                  childTemplateParameters1.put("comment", comment);
                  childTemplateParameters1.put("show", false);
                  TemplateComponent childTemplateComponent1 = null;
                  TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                  if (currentTemplateComponent1 != null) {
                    String childTemplateName1 = "CommentContent";
                    TemplateComponent oldChildTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
                    if (oldChildTemplateComponent1 != null) {
                      childTemplateComponent1 = oldChildTemplateComponent1;
                      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                    } else {
                      childTemplateComponent1 = new CommentContent_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
                    }
                    currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                  } else {
                    childTemplateComponent1 = new CommentContent_HtmlTemplateComponent(childTemplateParameters1);
                  }
                  TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Pairs each visible, renderable merged group of the "issue" parameter with the string from
   * render; an empty group sequence yields an empty result.
   */
  private Iterable<Tuples._2<EventMerge, String>> getMergedEventsWithRendering() {
    return Sequence.fromIterable(MergeMethods.getVisibleRenderableMergedEvents((Entity) getTemplateParameters().get("issue"))).select(new ISelector<EventMerge, Tuples._2<EventMerge, String>>() {
      public Tuples._2<EventMerge, String> select(EventMerge me) {
        return MultiTuple.<EventMerge,String>from(me, EventsList_HtmlTemplateComponent.this.render(me));
      }
    });
  }

  /**
   * Keeps only visible events whose category has a renderer for them, then picks the
   * migration-aware path when both legacy and modern custom-field events are present, otherwise
   * plain concatenation.
   */
  private String render(EventMerge mergedEvent) {
    Iterable<Event> events = mergedEvent.getVisibleEvents(new _FunctionTypes._return_P1_E0<Boolean, Event>() {
      public Boolean invoke(Event it) {
        return it.getCategory().getRenderer(it) != null;
      }
    });
    String result = (hasFieldsMigration(events) ? renderChangeWithFieldsMigration(events) : renderCommonChange(events));
    // Only a non-null, non-empty result counts as visible history; an empty rendering leaves the
    // flag as it was.
    if (result != null && result.length() > 0) {
      emptyHistory = false;
    }
    return result;
  }

  /**
   * True when MergeMethods reports at least one related comment event for the group.
   */
  private boolean hasRelatedComments(EventMerge merge) {
    return Sequence.fromIterable(MergeMethods.getRelatedCommentsEvents(merge)).isNotEmpty();
  }

  /**
   * Maps each related comment event to its target entity, which is handed to CommentContent as the
   * comment.
   */
  private Iterable<Entity> getRelatedComments(EventMerge merge) {
    return Sequence.fromIterable(MergeMethods.getRelatedCommentsEvents(merge)).select(new ISelector<Event, Entity>() {
      public Entity select(Event it) {
        return it.getTarget();
      }
    });
  }

  /**
   * Asks the userProfileService bean whether the event author's profile can be read
   * (Operation.READ).
   */
  private boolean canAccessAUthorsProfile(Event event) {
    event.getAuthor();
    return ((UserProfileService) ServiceLocator.getBean("userProfileService")).isProfileAccessible(Operation.READ, event.getAuthor());
  }

  /**
   * True only if at least one event's category is the customFieldCategory bean (reference
   * comparison) and at least one other event's category implements ILegacyCustomFieldCategory; for
   * example one modern and one legacy field change give true, two modern ones give false.
   */
  private boolean hasFieldsMigration(Iterable<Event> events) {
    boolean wasLegacy = false;
    boolean wasModern = false;
    for (Event e : Sequence.fromIterable(events)) {
      EventCategory cat = e.getCategory();
      // The continue means a category that is the modern bean counts only as modern, even if it
      // also implements the legacy interface.
      if (cat == ServiceLocator.getBean("customFieldCategory")) {
        wasModern = true;
        continue;
      }
      if (cat instanceof ILegacyCustomFieldCategory) {
        wasLegacy = true;
      }
    }
    return wasLegacy && wasModern;
  }

  /**
   * Appends each event's rendering in sequence order; render has already dropped events whose
   * category has no renderer.
   */
  private String renderCommonChange(Iterable<Event> events) {
    StringBuilder sb = new StringBuilder();
    for (Event event : Sequence.fromIterable(events)) {
      sb.append(event.getCategory().getRenderer(event).render(event));
    }
    return sb.toString();
  }

  /**
   * Legacy field events are keyed by member name, so a later legacy event with the same member
   * name replaces an earlier one. Modern field events are kept in order. Events of any other
   * category are rendered at once, so they come first in the output.
   */
  private String renderChangeWithFieldsMigration(Iterable<Event> events) {
    StringBuilder sb = new StringBuilder();
    Map<String, Event> legacyFieldEvents = MapSequence.fromMap(new HashMap<String, Event>());
    List<Event> modernFieldEvents = ListSequence.fromList(new ArrayList<Event>());
    for (Event event : Sequence.fromIterable(events)) {
      EventCategory category = event.getCategory();
      if (category instanceof ILegacyCustomFieldCategory) {
        MapSequence.fromMap(legacyFieldEvents).put(event.getMemberName(), event);
        continue;
      }
      if (category == ServiceLocator.getBean("customFieldCategory")) {
        ListSequence.fromList(modernFieldEvents).addElement(event);
        continue;
      }
      sb.append(category.getRenderer(event).render(event));
    }
    // a modern field event matching a legacy one by lowercased name is a migration: neither is rendered
    for (Event mfe : ListSequence.fromList(modernFieldEvents)) {
      // The modern event's member name is used as a prototype id, and the key is that prototype's
      // name presentation in lower case; legacy keys are member names as stored, so only
      // lower-case legacy names can match. For example, legacy "priority" and a prototype named
      // "Priority" both give "priority", and neither event is rendered.
      Entity prototype = AbstractCustomFieldPrototypeImpl.findById(mfe.getMemberName());
      String key = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype).toLowerCase();
      if (MapSequence.fromMap(legacyFieldEvents).containsKey(key)) {
        MapSequence.fromMap(legacyFieldEvents).removeKey(key);
        continue;
      }
      // A modern field change with no legacy counterpart is rendered after all non-field events.
      sb.append(mfe.getCategory().getRenderer(mfe).render(mfe));
    }
    // Legacy events left unmatched are rendered last, in HashMap iteration order, which need not
    // follow the original event order.
    for (Event lfe : Sequence.fromIterable(MapSequence.fromMap(legacyFieldEvents).values())) {
      sb.append(lfe.getCategory().getRenderer(lfe).render(lfe));
    }
    return sb.toString();
  }

  /**
   * Null-or-empty check used by renderTemplate to skip groups with no rendered text.
   */
  public static boolean isNotEmpty_shttm0_a0a0a0a0a0a0a0a0a5a1a1(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same check as above, used by doBuildComponentTree so both passes skip the same groups.
   */
  public static boolean isNotEmpty_shttm0_a0a0a0a0c(String str) {
    return str != null && str.length() > 0;
  }
}
