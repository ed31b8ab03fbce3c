/*
 * Stand-in for the maker's web framework (webr): Jersey converter of resource method parameters
 * marked @Transformer("name"): the named transformer turns the string into the value; a value
 * that it cannot find (null) answers 404 Not Found.
 */
package webr.framework.http;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.function.Function;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.webr.rpc.rest.runtime.Transformer;

@Provider
public class TransformerParamConverterProvider implements ParamConverterProvider {
  @Override
  public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
    if (annotations == null) {
      return null;
    }
    for (Annotation a : annotations) {
      if (a instanceof Transformer) {
        String name = ((Transformer) a).value();
        return new ParamConverter<T>() {
          @Override
          public T fromString(String value) {
            Function<String, ?> transformer = Transformers.get(name);
            if (transformer == null) {
              throw new IllegalStateException("No transformer \"" + name + "\" registered");
            }
            Object result = value == null ? null : transformer.apply(value);
            if (result == null) {
              throw new NotFoundException("Not found: " + value);
            }
            return rawType.cast(result);
          }

          @Override
          public String toString(T value) {
            throw new UnsupportedOperationException();
          }
        };
      }
    }
    return null;
  }
}
