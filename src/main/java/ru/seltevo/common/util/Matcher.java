package ru.seltevo.common.util;

/**
 * Условие отбора объекта.
 */
@FunctionalInterface
public interface Matcher<T>
{
    /**
     * True if the object passes the condition.
     */
    public boolean match( T object );
}
