/*
 * Stand-in for the maker's web framework (webr): addresses of pages served by
 * webr.framework.http.PageResource: <base>page/<template>[/<id>][?name=value&...].
 */
package webr.framework.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jetbrains.mps.webr.runtime.uri.QueryParameter;
import webr.framework.controller.BaseApplication;
import webr.framework.controller.WebRequest;

public final class UrlUtil {
  private UrlUtil() {
  }

  /** The path the application is served under (from the current request), ending with "/". */
  public static String getBasePath() {
    WebRequest request = BaseApplication.getRequest();
    return request == null ? "/" : request.getBasePath();
  }

  /** The page's address; the parameter named idParameterName goes into the path, the others (null values left out) into the query. */
  public static String getHtmlTemplateUri(String templateName, String idParameterName, QueryParameter[] parameters) {
    StringBuilder uri = new StringBuilder(getBasePath()).append("page/").append(encode(templateName));
    StringBuilder query = new StringBuilder();
    if (parameters != null) {
      for (QueryParameter p : parameters) {
        if (p.getValue() == null) {
          continue;
        }
        if (p.getName().equals(idParameterName)) {
          uri.append('/').append(encode(p.getValue()).replace("+", "%20"));
        } else {
          query.append(query.length() == 0 ? '?' : '&').append(encode(p.getName())).append('=').append(encode(p.getValue()));
        }
      }
    }
    return uri.append(query).toString();
  }

  public static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
