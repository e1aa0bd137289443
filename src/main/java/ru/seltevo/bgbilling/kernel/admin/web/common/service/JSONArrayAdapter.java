package ru.seltevo.bgbilling.kernel.admin.web.common.service;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.json.JSONArray;

/**
 * JSON-массив в его текст: JAXB видит в JSONArray бин без свойств и передаёт его пустым.
 */
public class JSONArrayAdapter
    extends XmlAdapter<String, JSONArray>
{
    @Override
    public JSONArray unmarshal( String value )
    {
        return value == null || value.isEmpty() ? null : new JSONArray( value );
    }

    @Override
    public String marshal( JSONArray value )
    {
        return value == null ? null : value.toString();
    }
}
