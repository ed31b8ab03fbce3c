/*
 * Stand-in for the maker's web framework (webr): the page action being handled on this thread
 * (its posted parameters and the answers that handlers ask for).
 */
package webr.framework.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;

public final class ActionContext {
  private static final ThreadLocal<ActionContext> CURRENT = new ThreadLocal<>();

  private final Map<String, String> parameters;
  private final List<CommandResponse> responses = new ArrayList<>();
  private final Map<String, String> positional = new HashMap<>();

  public ActionContext(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public static ActionContext current() {
    return CURRENT.get();
  }

  public static void set(ActionContext context) {
    if (context == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(context);
    }
  }

  /**
   * A posted parameter. A "__param__x" name missing from the request takes the element's next
   * positional value: the first such name read gets "p0", the next "p1", and so on.
   */
  public String getParameter(String name) {
    String value = parameters.get(name);
    if (value == null && name.startsWith("__param__")) {
      String p = positional.get(name);
      if (p == null) {
        p = "p" + positional.size();
        positional.put(name, p);
      }
      value = parameters.get(p);
    }
    return value;
  }

  /** The cn (widget id) of the element that sent the action. */
  public String getSourceId() {
    return parameters.get("cn");
  }

  public void addResponse(CommandResponse response) {
    responses.add(response);
  }

  public List<CommandResponse> getResponses() {
    return responses;
  }
}
