package ru.seltevo.bgbilling.server.api.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Метод REST API: имя в пути запроса и HTTP-метод (GET, POST...).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomApiMethod
{
    /**
     * Matched against the {method} segment of the request path.
     */
    String name();

    /**
     * HTTP method the handler answers to; a handler that leaves this unset takes POST.
     */
    String method() default "POST";
}
