/*
 * Base for module transaction managers, holding a database connection, a module id and the global
 * and module setup looked up in the constructor. doConnection sends one HTTPS request with
 * optional headers and body, and returns the response or error body as one string, or null when
 * that body is empty. getParameter and setParameter read and edit newline-separated key=value
 * text, and getParamString flattens a JSONObject into that same form.
 */
package ru.seltevo.bgbilling.server.bean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.bean.BGAbstractTransaction;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс содержит основные методы для работы с транзакциями.
 *
 */
public abstract class AbstractTransactionManager
    extends BGLogger
{
    private Connection con;

    private Setup setup = null;

    private ModuleSetup moduleSetup = null;

    private int moduleId;

    public AbstractTransactionManager(Connection con, int moduleid)
    {
        this.con = con;
        this.moduleId = moduleid;

        // Both setups are looked up here once and cached, and the getters return these references
        // without asking Setup again.
        this.setup = Setup.getSetup();
        this.moduleSetup = setup.getModuleSetup(moduleid);
    }

    protected Connection getConnection()
    {
        return con;
    }

    protected Setup getSetup()
    {
        return setup;
    }

    protected ModuleSetup getModuleSetup()
    {
        return moduleSetup;
    }

    protected int getModuleId()
    {
        return moduleId;
    }

    protected StringBuilder doConnection(String url, String requestMethod, boolean doInput, String outputText)
        throws IOException
    {
        return doConnection(url, requestMethod, doInput, outputText, null);
    }

    /**
     * Обмен данными по сети.
     *
     * @param url - ссылка на сервис
     * @param requestMethod - метод запроса
     * @param doInput - читать ли ответ
     * @param outputText - данные для отправки в сервис
     * @param requestProperties - настраиваемые заголовки для запроса
     * @return - возвращает результат запроса или null, если ответ пуст
     * @throws IOException
     */
    protected StringBuilder doConnection(String url, String requestMethod, boolean doInput, String outputText,
        Map<String, String> requestProperties)
        throws IOException
    {
        // The url must use https: the opened connection is cast to HttpsURLConnection, and another
        // scheme makes that cast throw ClassCastException.
        URL serverUrl = URI.create(url).toURL();

        HttpsURLConnection connection = (HttpsURLConnection) serverUrl.openConnection();
        // Timeouts are set before anything opens the connection, so every network step below is
        // bounded.
        setConnectionTimeout(connection);

        // Устанавливаем метод запроса
        connection.setRequestMethod(requestMethod);

        // Устанавливаем заголовки запроса
        if (requestProperties != null && !requestProperties.isEmpty())
        {
            for (Map.Entry<String, String> entry : requestProperties.entrySet())
            {
                if (getLogger().isDebugEnabled())
                {
                    // значения заголовков могут содержать учетные данные, поэтому пишем только имя
                    getLogger().debug("Header: " + entry.getKey());
                }

                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        connection.setDoOutput(outputText != null);

        connection.setDoInput(doInput);

        if (outputText != null)
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Data: {}", outputText);
            }

            // Writing opens the connection, so the method and headers must be set first; closing
            // the writer ends the body before the response is read.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream())))
            {
                bw.write(outputText.toCharArray());
            }
        }

        connection.connect();

        StringBuilder resultJson = null;

        // Only status 200 reads the normal stream; any other code, even 201, reads the error
        // stream, which may be null when the server sent no body.
        InputStream responseStream = connection.getResponseCode() == 200 ? connection.getInputStream()
            : connection.getErrorStream();
        try (BufferedReader bufferedReader = responseStream == null ? null
            : new BufferedReader(new InputStreamReader(responseStream)))
        {
            // Without a response body nothing is read and null is returned.
            if (bufferedReader != null)
            {
                String line = null;
                // Lines are joined without separators, so a body made of the lines { and } gives
                // {}; the builder is created only on the first line, hence null for an empty body.
                while ((line = bufferedReader.readLine()) != null)
                {
                    if (resultJson == null)
                    {
                        resultJson = new StringBuilder();
                    }
                    resultJson.append(line);
                }
            }
        }

        connection.disconnect();

        return resultJson;
    }

    /**
     * Connect timeout is 1000 ms and read timeout is 5000 ms; a subclass can override this to
     * change both for every doConnection call.
     */
    protected void setConnectionTimeout(HttpsURLConnection connection)
    {
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(5000);
    }

    /**
     * Every line starting with key= becomes key=value, and with no match key=value is added as a
     * new last line. The '=' is part of the match, so key a leaves ab=1 alone. Example: a=1, b=2
     * with key b and value 3 gives a=1, b=3, while key c appends c=3. Empty data gives just
     * key=value.
     */
    protected String setParameter(String data, String key, String value)
    {
        String result = "";

        boolean setValue = false;

        for (String line : data.split("\n"))
        {
            boolean startsWith = line.startsWith(key + "=");

            setValue |= startsWith;

            result += (result.length() == 0 ? "" : "\n") +
                (startsWith ? key + "=" + value : line);
        }

        if (!setValue)
        {
            result += (result.length() == 0 ? "" : "\n")
                + key + "=" + value;
        }

        return result;
    }

    /**
     * The last matching line wins, so data a=1, a=2 with key a gives 2. Returns null when nothing
     * matches and an empty string for a bare key= line.
     */
    protected String getParameter(String data, String key)
    {
        String result = null;

        for (String line : data.split("\n"))
        {
            if (line.startsWith(key + "="))
            {
                result = line.substring(key.length() + 1);
            }
        }

        return result;
    }

    protected static String getParamString(JSONObject resultJsonObject)
    {
        StringBuilder builder = new StringBuilder();

        getParamString(resultJsonObject, builder, "");

        return builder.toString();
    }

    /**
     * When params is non-empty the first flattened entry gets a leading newline: params x=1 with
     * the object {y:2} gives x=1 and then y=2 on the next line.
     */
    protected static String getParamString(JSONObject resultJsonObject, String params)
    {
        StringBuilder builder = new StringBuilder(params);

        getParamString(resultJsonObject, builder, "");

        return builder.toString();
    }

    /**
     * Nested objects add no line of their own, only their leaves. Other values, arrays included,
     * are written through toString in keySet order, each preceded by a newline once the builder
     * holds text.
     */
    protected static void getParamString(JSONObject jsonObject, StringBuilder builder, String prefix)
    {
        if (jsonObject != null)
        {
            Iterator<?> iterator = jsonObject.keySet().iterator();
            while (iterator.hasNext())
            {
                String key = String.valueOf(iterator.next());
                Object value = jsonObject.get(key);
                if (key != null && value != null)
                {
                    if (jsonObject.get(key) instanceof JSONObject)
                    {
                        // The prefix is extended, so every level of nesting is kept:
                        // {"a":{"b":{"c":1}}} yields "a.b.c=1".
                        getParamString((JSONObject) value, builder, prefix + key + '.');
                    }
                    else
                    {
                        if (builder.length() > 0)
                        {
                            builder.append("\n");
                        }

                        builder.append(prefix + key).append("=").append(value);
                    }
                }
            }
        }
    }

    /**
     * Возвращает параметры транзакции необходимые для проведения оплаты.
     */
    protected <T extends BGAbstractTransaction> String getPaymentData(T transaction)
    {
        // A subclass that needs payment data must override this.
        return "";
    }
}
