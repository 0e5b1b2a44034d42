package ca.syberia.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a servlet class with what its web application deployment entry
 * (servlet and servlet-mapping) holds.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Servlet
{
    /**
     * The servlet name.
     */
    String name();

    /**
     * The name shown to people.
     */
    String displayName() default "";

    /**
     * The load-on-startup order; empty to load on first request.
     */
    String loadOnStartup() default "";

    /**
     * The URL pattern the servlet is mapped to, e.g. "/bootstrap/*".
     */
    String servletMappingUrlPattern();
}
