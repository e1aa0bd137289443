package ru.seltevo.bgbilling.server.api.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имя класса REST API в пути запроса: /*&#47;{module_id}/{name}/{method}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomApiClass
{
    /**
     * Matched against the {name} segment of the request path; the Java class name plays no part.
     */
    String name();
}
