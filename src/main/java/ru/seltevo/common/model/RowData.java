/*
 * Table row stored as a JSON object keyed by column id, written to XML through
 * XmlAdapters.JSONObjectAdapter; both constructors replace a null object with an empty one.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.json.JSONObject;

import ru.seltevo.common.xml.XmlAdapters;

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

    @XmlJavaTypeAdapter(XmlAdapters.JSONObjectAdapter.class)
    public JSONObject getJson()
    {
        return json;
    }

    public void setJson( JSONObject json )
    {
        // Unlike the constructors, the setter stores the value as given, including null.
        this.json = json;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
