package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.seltevo.common.model.Id;

/**
 * Помечает класс элемента справочника: событие изменения и сервис, через который справочник доступен клиенту.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DirectoryItem
{
    /**
     * Справочник без событий изменения.
     */
    public static final class NO_EVENT
        extends DirectoryItemModifiedEvent<Id>
    {
        public NO_EVENT()
        {
        }
    }

    /**
     * Runtime retention lets both classes be read by reflection. The default NO_EVENT means no
     * change events.
     */
    public Class<? extends DirectoryItemModifiedEvent<?>> eventClass() default NO_EVENT.class;

    public Class<?> serviceClass() default Object.class;
}
