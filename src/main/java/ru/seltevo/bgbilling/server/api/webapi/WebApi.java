/*
 * Holds the result of one web API operation in an ordered map that prints as JSON. An operation
 * method either adds a status and its data, or calls setError, which replaces the whole map with
 * status, code and message. The caller creates one instance per request, calls an operation and
 * then reads getDataMap; toString of that map gives the JSON text.
 */
package ru.seltevo.bgbilling.server.api.webapi;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.common.VersionInfo;

/**
 * Операции веб-API ядра (параметр operation - имя открытого метода без параметров); результат - в {@link #getDataMap()}.
 * Работает, если web.api.enable=true.
 */
public class WebApi
{
    private final HttpServletRequest request;
    /**
     * Insertion order is kept, so the JSON text starts with status, followed by the data or by
     * code and message.
     */
    private final Map<String, Object> dataMap = new LinkedHashMap<String, Object>()
    {
        @Override
        public String toString()
        {
            return new JSONObject(this).toString();
        }
    };

    public WebApi(HttpServletRequest request)
    {
        this.request = request;
    }

    public Map<String, Object> getDataMap()
    {
        return dataMap;
    }

    public void setError(int code, String message)
    {
        // Clearing first removes anything the operation already added, so an error response holds
        // only its three fields.
        dataMap.clear();
        dataMap.put("status", "error");
        dataMap.put("code", code);
        dataMap.put("message", message);
    }

    /**
     * Версия сервера.
     */
    public void version()
    {
        // The switch is read from Setup on every call, so changing it takes effect without
        // creating a new instance.
        if (!Setup.getSetup().getBoolean("web.api.enable", false))
        {
            setError(1, "Веб-API отключено (web.api.enable=false)");
            return;
        }
        VersionInfo versionInfo = VersionInfo.getVersionInfo("kernel");
        dataMap.put("status", "ok");
        dataMap.put("version", versionInfo.getVersionString());
    }
}
