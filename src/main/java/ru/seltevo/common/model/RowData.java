package ru.seltevo.common.model;

import org.json.JSONObject;

/**
 * Строка таблицы с данными в виде JSON-объекта (ключ - идентификатор колонки).
 */
public class RowData
{
    private JSONObject json;

    public RowData()
    {
        this( new JSONObject() );
    }

    public RowData( JSONObject json )
    {
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject getJson()
    {
        return json;
    }

    public void setJson( JSONObject json )
    {
        this.json = json;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
