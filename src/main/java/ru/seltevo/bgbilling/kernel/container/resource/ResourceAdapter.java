package ru.seltevo.bgbilling.kernel.container.resource;

import jakarta.annotation.Resource;

import ru.seltevo.bgbilling.kernel.container.managed.ContainerContext;

/**
 * Источник ресурса, внедряемого в поле с {@link Resource}: выдача, фиксация и освобождение.
 */
public interface ResourceAdapter<T>
{
    /**
     * @param clazz класс объекта, в который внедряется ресурс
     * @param resourceClazz тип ресурса из аннотации
     * @param fieldClass тип поля
     */
    T borrow(ContainerContext ctx, int moduleId, Resource resource, Class<?> clazz, Class<?> resourceClazz, Class<?> fieldClass, Object bean);

    /**
     * T is the resource type that borrow hands out and that commit and recycle take back.
     */
    void commit(T resource);

    void recycle(T resource);
}
