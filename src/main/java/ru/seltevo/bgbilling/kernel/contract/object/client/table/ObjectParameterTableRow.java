/*
 * A read-only row built from the JSON of a RowData: parameter id, type, title, history flag and
 * value text. Missing keys give 0 for the id, -1 for the type, empty strings and false. toString
 * returns the title, which is what a table cell shows for this row. The value is typed as Object
 * but always holds the string read from "value".
 */
package ru.seltevo.bgbilling.kernel.contract.object.client.table;

import org.json.JSONObject;

import ru.seltevo.common.model.RowData;

/**
 * Строка таблицы параметров объекта: параметр, его тип и значение в виде текста.
 */
public class ObjectParameterTableRow
{
	private final int parameterId;
	private final int parameterType;
	private final String title;
	private final boolean history;
	private final Object value;

	public ObjectParameterTableRow( RowData rowData )
	{
		JSONObject json = rowData.getJson();
		this.parameterId = json.optInt( "pid" );
		this.parameterType = json.optInt( "type", -1 );
		this.title = json.optString( "title" );
		this.history = json.optBoolean( "history" );
		this.value = json.optString( "value" );
	}

	public int getParameterId()
	{
		return parameterId;
	}

	public int getParameterType()
	{
		return parameterType;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isHistory()
	{
		return history;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
