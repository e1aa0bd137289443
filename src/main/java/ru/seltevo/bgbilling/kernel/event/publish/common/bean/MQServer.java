/*
 * IdTitle bean that holds connection settings as a JSON string and parses them on demand.
 */
package ru.seltevo.bgbilling.kernel.event.publish.common.bean;

import org.json.JSONObject;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Сервер очередей сообщений для публикации событий; data - параметры подключения в JSON
 */
public class MQServer
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    private String data = "{}";

    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }

    public JSONObject toJson()
    {
        // A null or blank data yields an empty JSONObject. Malformed text makes the JSONObject
        // constructor throw JSONException.
        return new JSONObject( Utils.isBlankString( data ) ? "{}" : data );
    }
}
