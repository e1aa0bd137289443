package ru.seltevo.common.model;

/**
 * Объект с целочисленным идентификатором.
 */
public interface Idable
{
    /**
     * The integer identifier. Id compares objects of the same class by it.
     */
    public int getId();
}
