package ru.seltevo.bgbilling.common.bean.emuns;

/**
 * Вид сущности, к которой относится запись (например, отложенная задача).
 */
public enum BGEntityType
{
    /**
     * Renaming a constant changes the name valueOf accepts for it.
     */
    CONTRACT,
    CONTRACT_OBJECT
}
