package ru.seltevo.common.util;

/**
 * Границы диапазона значений объекта (например, период действия).
 */
public interface Ranger<R, V>
{
    /**
     * The lower bound of the object's range, e.g. a period start.
     */
    public V getMinValue( R object );

    public V getMaxValue( R object );
}
