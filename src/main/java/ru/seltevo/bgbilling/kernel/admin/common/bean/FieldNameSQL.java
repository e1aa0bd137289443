package ru.seltevo.bgbilling.kernel.admin.common.bean;

/**
 * Колонка результата SQL-запроса, из которой берутся договоры: код или номер договора.
 */
public enum FieldNameSQL
{
    /**
     * Sent as a web service parameter, so values travel by constant name.
     */
    ID,
    TITLE
}
