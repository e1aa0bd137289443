package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для пометки методов-операций сервиса.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BGServiceOperation
{
    /**
     * Наименование операции.
     */
    public String title() default "";
    /**
     * Группа операции.
     */
    public String group() default "";

}
