package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Действие личного кабинета; title - название в настройке меню.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebAction
{
    /**
     * Read by reflection at runtime; an empty title is the default.
     */
    public String title() default "";
}
