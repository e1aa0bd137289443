/*
 * A two-column, read-only table of parameter rows: a title column and a value column. The value
 * column is drawn with the renderer given to the constructor, or as left-aligned text when there
 * is none. isCellEditable returns false for every cell, so the editable flag passed for the value
 * column never allows editing. The getValue, setValue and setValueAt overrides only delegate to
 * the base model.
 */
package ru.seltevo.bgbilling.kernel.table.client;

import java.util.Optional;

import javax.swing.table.TableCellRenderer;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public class BGParamTableModel extends BGTableModel<ParamRowData>
{
    private TableCellRenderer valueTableCellRenderer;

    public BGParamTableModel( String name ) {
        super( name, ParamRowData.class );
    }

    /**
     * A null renderer here leaves the value column with the left-aligned default.
     */
    public BGParamTableModel( String name, TableCellRenderer valueTableCellRenderer ) {
        super( name, ParamRowData.class );
        this.valueTableCellRenderer = valueTableCellRenderer;
    }

    @Override
    protected void initColumns() {
        addColumn( "Параметр", 100, 300, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "Значение", String.class, 100, 200, -1, "value", true, true, Optional.ofNullable( valueTableCellRenderer ).orElse( HorizontalAlignmentTableCellRenderer.LEFT() ) );
    }

    @Override
    public Object getValue( ParamRowData val, int col ) throws Exception {
        return super.getValue( val, col );
    }

    @Override
    protected void setValue( ParamRowData object, int column, Object value ) {
        super.setValue( object, column, value );
    }

    @Override
    public void setValueAt( Object value, int rowIndex, int columnIndex ) {
        super.setValueAt( value, rowIndex, columnIndex );
    }

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex ) {
        return false;
    }
}
