/*
 * Plain holder for one row of a parameter table, pairing a parameter title with its value as text;
 * both fields stay null when the no-argument constructor is used.
 */
package ru.seltevo.bgbilling.kernel.table.client;

/**
 * Строка таблицы параметров: название и значение параметра.
 */
public class ParamRowData
{
	private String title;
	private String value;

	public ParamRowData()
	{
	}

	public ParamRowData( String title, String value )
	{
		this.title = title;
		this.value = value;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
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
