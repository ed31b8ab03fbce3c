/*
 * Stand-in for the maker's web framework (webr): on a resource method parameter, names the
 * transformer (see webr.framework.http.Transformers) that turns the path string into the value.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface Transformer {
  String value();
}
