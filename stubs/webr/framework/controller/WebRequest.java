/*
 * Stand-in for the maker's web framework (webr): the parts of the current HTTP request that the
 * program reads (as a servlet request would give them).
 */
package webr.framework.controller;

public class WebRequest {
  private final String requestUrl;
  private final String queryString;
  private final String basePath;

  /** requestUrl: scheme, host, port and path without the query; basePath: the path the web application is served under, ending with "/". */
  public WebRequest(String requestUrl, String queryString, String basePath) {
    this.requestUrl = requestUrl;
    this.queryString = queryString;
    this.basePath = basePath;
  }

  public StringBuffer getRequestURL() {
    return new StringBuffer(requestUrl);
  }

  /** The raw query string, or null when the request has none. */
  public String getQueryString() {
    return queryString;
  }

  public String getBasePath() {
    return basePath;
  }
}
