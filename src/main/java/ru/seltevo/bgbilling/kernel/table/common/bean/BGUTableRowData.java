/*
 * Row of a server table held as an ordered list of named cell values; addValue appends in call
 * order and optValue reads back the first cell with a given name.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Строка серверной таблицы: значения по именам колонок.
 */
public class BGUTableRowData
{
    private List<BGUTableRowValue> values = new ArrayList<>();

    public List<BGUTableRowValue> getValues()
    {
        return values;
    }

    public void setValues( List<BGUTableRowValue> values )
    {
        this.values = values;
    }

    public BGUTableRowData addValue( BGUTableRowValue value )
    {
        values.add( value );
        return this;
    }

    /**
     * Значение null хранится как null.
     */
    public BGUTableRowData addValue( String name, Object value )
    {
        // Converts with String.valueOf, so an int 7 becomes "7" and true becomes "true"; nothing
        // stops the same name from being added twice.
        values.add( new BGUTableRowValue( name, value != null ? String.valueOf( value ) : null ) );
        return this;
    }

    /**
     * Значение первой ячейки с этим именем.
     */
    public Optional<String> optValue( String name )
    {
        // Empty both when no cell has the name and when that cell's value is null, since map drops
        // null results.
        return values.stream().filter( value -> name.equals( value.getName() ) ).findFirst().map( BGUTableRowValue::getValue );
    }
}
