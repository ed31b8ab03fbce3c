/*
 * Stand-in for the maker's web framework (webr): thrown while building a page or handling an
 * action to send the browser to another address.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class RedirectException extends RuntimeException {
  private final String uri;

  public RedirectException(String uri) {
    super("redirect to " + uri, null, false, false);
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
