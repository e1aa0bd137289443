/*
 * Caches one info object per class, created lazily by the subclass's newManagedBeanInfo.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Кэш описаний управляемых объектов по их классу.
 */
public abstract class AbstractManagedBeanInfoManager<I extends ManagedBeanInfo<? super T>, T>
{
    private final Map<Class<? extends T>, I> infoMap = new ConcurrentHashMap<Class<? extends T>, I>();

    protected abstract I newManagedBeanInfo(Class<? extends T> clazz);

    public I getManagedBeanInfo(Class<? extends T> clazz)
    {
        // computeIfAbsent on the ConcurrentHashMap builds each entry at most once per class, even
        // under concurrent calls. A null from newManagedBeanInfo stores nothing, and a null clazz
        // throws NullPointerException.
        return infoMap.computeIfAbsent(clazz, this::newManagedBeanInfo);
    }
}
