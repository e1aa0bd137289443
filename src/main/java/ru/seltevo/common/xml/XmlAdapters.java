/*
 * JAXB adapters that map LocalDateTime, LocalDate, JSONObject and JSONArray to and from text. Each
 * `unmarshal` turns null or empty text into null and otherwise parses the text. Each `marshal`
 * returns null for null and otherwise the value's `toString`, which the matching `unmarshal` can
 * parse back.
 */
package ru.seltevo.common.xml;

import java.time.LocalDate;
import java.time.LocalDateTime;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Адаптеры JAXB для типов, которые JAXB не знает.
 */
public class XmlAdapters
{
    /**
     * LocalDateTime в ISO-запись (2024-01-31T10:15:30).
     */
    public static class LocalDateTimeAdapter
        extends XmlAdapter<String, LocalDateTime>
    {
        @Override
        public LocalDateTime unmarshal( String value )
        {
            // `LocalDateTime.parse` accepts only ISO text and throws DateTimeParseException for
            // input such as "31.01.2024 10:15".
            return value == null || value.isEmpty() ? null : LocalDateTime.parse( value );
        }

        @Override
        public String marshal( LocalDateTime value )
        {
            // `toString` drops zero seconds, so 10:15:00 on 2024-01-31 is written as
            // "2024-01-31T10:15"; `parse` still reads that form back.
            return value == null ? null : value.toString();
        }
    }

    /**
     * LocalDate в ISO-запись (2024-01-31): JAXB не умеет создавать LocalDate.
     */
    public static class LocalDateAdapter
        extends XmlAdapter<String, LocalDate>
    {
        @Override
        public LocalDate unmarshal( String value )
        {
            // Text with a time part, such as "2024-01-31T10:15", fails here with
            // DateTimeParseException.
            return value == null || value.isEmpty() ? null : LocalDate.parse( value );
        }

        @Override
        public String marshal( LocalDate value )
        {
            return value == null ? null : value.toString();
        }
    }

    /**
     * JSON-объект в его текст: JAXB видит в JSONObject бин без свойств и передаёт его пустым.
     */
    public static class JSONObjectAdapter
        extends XmlAdapter<String, JSONObject>
    {
        @Override
        public JSONObject unmarshal( String value )
        {
            // `new JSONObject` throws JSONException when the text is not a JSON object, for
            // example "[1,2]".
            return value == null || value.isEmpty() ? null : new JSONObject( value );
        }

        @Override
        public String marshal( JSONObject value )
        {
            return value == null ? null : value.toString();
        }
    }

    /**
     * JSON-массив в его текст, как JSON-объект.
     */
    public static class JSONArrayAdapter
        extends XmlAdapter<String, JSONArray>
    {
        @Override
        public JSONArray unmarshal( String value )
        {
            // `new JSONArray` throws JSONException when the text is not a JSON array, for example
            // "{}".
            return value == null || value.isEmpty() ? null : new JSONArray( value );
        }

        @Override
        public String marshal( JSONArray value )
        {
            return value == null ? null : value.toString();
        }
    }
}
