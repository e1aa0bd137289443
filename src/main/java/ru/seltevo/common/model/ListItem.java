package ru.seltevo.common.model;

/**
 * Элемент списка: код и название.
 */
public interface ListItem
{
    /**
     * Same signature as Idable.getId, so IdTitle satisfies both with one method.
     */
    public int getId();

    public String getTitle();
}
