package jetbrains.charisma.main;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;

/**
 * Marks a bean that lives in the program's local (per application instance) scope. This program runs
 * one application instance in one Spring context, so the local scope is the singleton scope: the
 * annotation is a composed alias of {@code @Scope("singleton")}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Scope(ConfigurableBeanFactory.SCOPE_SINGLETON)
public @interface LocalScoped {
}
