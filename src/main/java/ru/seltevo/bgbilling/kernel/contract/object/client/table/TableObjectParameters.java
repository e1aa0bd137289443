/*
 * Displays object parameters in three columns and lets the user edit only the value cell, and only
 * for text and boolean parameter types. Each row keeps its ObjectParameterTableRow in column 0;
 * the model, the renderer and the editor lookups read it there to learn the type. Boolean rows get
 * the Boolean renderer and editor, so they show as check boxes. setRowsData replaces all rows and
 * turns boolean values into Boolean.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client.table;

import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import ru.seltevo.common.model.RowData;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Таблица параметров объекта: столбец 0 - строка параметра ({@link ObjectParameterTableRow}),
 * 1 - значение (текст и флаг правятся в ячейке), 2 - история (щелчок открывает историю).
 */
public class TableObjectParameters
	extends JTable
{
	public TableObjectParameters()
	{
		super( new DefaultTableModel( new Object[] { "Параметр", "Значение", "История" }, 0 )
		{
			@Override
			public boolean isCellEditable( int row, int column )
			{
				if( column != 1 )
				{
					return false;
				}
				// The type comes from the row object in column 0, so each row has to hold an
				// ObjectParameterTableRow there, as setRowsData ensures.
				int type = ((ObjectParameterTableRow)getValueAt( row, 0 )).getParameterType();
				return type == EntitySpecAttrType.TEXT.getCode() || type == EntitySpecAttrType.BOOLEAN.getCode();
			}
		} );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		setRowHeight( 22 );
		getColumnModel().getColumn( 0 ).setPreferredWidth( 250 );
		getColumnModel().getColumn( 1 ).setPreferredWidth( 400 );
		getColumnModel().getColumn( 2 ).setPreferredWidth( 70 );
		getColumnModel().getColumn( 2 ).setMaxWidth( 90 );
	}

	private boolean isFlagRow( int row )
	{
		return ((ObjectParameterTableRow)getValueAt( row, 0 )).getParameterType() == EntitySpecAttrType.BOOLEAN.getCode();
	}

	@Override
	public TableCellRenderer getCellRenderer( int row, int column )
	{
		if( column == 1 && isFlagRow( row ) )
		{
			return getDefaultRenderer( Boolean.class );
		}
		return super.getCellRenderer( row, column );
	}

	@Override
	public TableCellEditor getCellEditor( int row, int column )
	{
		if( column == 1 && isFlagRow( row ) )
		{
			return getDefaultEditor( Boolean.class );
		}
		return super.getCellEditor( row, column );
	}

	/**
	 * Замена строк таблицы параметрами объекта.
	 */
	public void setRowsData( List<RowData> rows )
	{
		DefaultTableModel model = (DefaultTableModel)getModel();
		model.setRowCount( 0 );
		for( RowData rowData : rows )
		{
			ObjectParameterTableRow row = new ObjectParameterTableRow( rowData );
			// For boolean rows only "Да", "1" or "true" become TRUE; anything else, such as "yes",
			// "false" or an empty value, becomes FALSE.
			Object value = row.getParameterType() == EntitySpecAttrType.BOOLEAN.getCode()
				? Boolean.valueOf( "Да".equals( row.getValue() ) || "1".equals( row.getValue() ) || "true".equals( row.getValue() ) )
				: row.getValue();
			// The history column holds the marker text only when the parameter keeps history;
			// otherwise it holds an empty string.
			model.addRow( new Object[] { row, value, row.isHistory() ? "история" : "" } );
		}
	}
}
