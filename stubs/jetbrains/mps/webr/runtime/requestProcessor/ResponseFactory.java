/*
 * Stand-in for the maker's web framework (webr): makes script answers to page actions.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

public final class ResponseFactory {
  private static final JsResponseFactory JS = new JsResponseFactory();

  private ResponseFactory() {
  }

  public static JsResponseFactory getJsResponseFactory() {
    return JS;
  }

  public static class JsResponseFactory {
    /** The browser evaluates the script. */
    public CommandResponse getEvalResponse(String script) {
      return new CommandResponse(CommandResponse.EVAL, script, null);
    }
  }
}
