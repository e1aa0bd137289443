/*
 * Table model over JSON rows with columns bound to the keys "key", "title" and "value"; each cell
 * is the row's string under that column's identifier.
 */
package ru.seltevo.bgbilling.client.common.table.model;

import org.json.JSONObject;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Параметры (JSON-объекты key, title, value, type): значение редактируется в таблице.
 */
public class ParameterTableModel
	extends BGTableModel<JSONObject>
{
	public ParameterTableModel()
	{
		super( ParameterTableModel.class.getName() );
	}

	@Override
	protected void initColumns()
	{
		addColumn( "Параметр", String.class, 100, 250, -1, "key", true, false, null );
		addColumn( "Описание", String.class, 100, 350, -1, "title", true, false, null );
		addColumn( "Значение", String.class, 100, 300, -1, "value", true, true, null );
	}

	@Override
	public Object getValue( JSONObject row, int column )
		throws Exception
	{
		// optString gives an empty string when the key is absent.
		return row.optString( getIdentifier( column ) );
	}
}
