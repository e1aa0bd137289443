/*
 * Runtime-retained method annotation naming a personal-account operation; its title defaults to an
 * empty string.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Операция действия личного кабинета; title - название операции.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebOperation
{
    public String title() default "";
}
