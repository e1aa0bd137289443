/*
 * Supplies the table model for a contract's phone list: two editable columns whose identifiers
 * "phone" and "comment" route edited values into the matching ParamPhoneData setters. Reading
 * values is left to the base model.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamPhoneTableModel
    extends BGTableModel<ParamPhoneData>
{
    public ParamPhoneTableModel()
    {
        super( ParamPhoneTableModel.class.getName() );
    }

    @Override
    protected void initColumns()
    {
        // The identifiers "phone" and "comment" must match the strings tested in setValueAt,
        // otherwise edits to that column are silently dropped.
        addColumn( "Телефон", 200, 300, 400, "phone", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "Имя", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
    }

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex )
    {
        // Every cell of every row is editable.
        return true;
    }

    @Override
    public void setValueAt( Object val, int rowIndex, int columnIndex )
    {
        // The column identifier, not its index, picks the setter. The value is cast to String, so
        // the editor must supply strings.
        ParamPhoneData phoneData = getRows().get( rowIndex );
        String identifier = getIdentifier( columnIndex );
        if( "phone".equals( identifier ) )
        {
            phoneData.setPhone( ( String )val );
        }
        else if( "comment".equals( identifier ) )
        {
            phoneData.setComment( (String)val );
        }
    }

    @Override
    public Object getValueAt( ParamPhoneData val, int column )
        throws Exception
    {
        return super.getValueAt( val, column );
    }
}
