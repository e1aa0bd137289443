/*
 * Single named cell of a table row; both the column name and the value are plain strings, and the
 * no-argument constructor leaves them null until the setters are called.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

/**
 * Значение ячейки строки: имя колонки и текст значения.
 */
public class BGUTableRowValue
{
    private String name;
    private String value;

    public BGUTableRowValue()
    {
    }

    public BGUTableRowValue( String name, String value )
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
