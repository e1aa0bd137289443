/*
 * Reads HTTP request parameters and converts them to int, BigDecimal, boolean and Date. The typed
 * getters return the caller's default when the parameter is missing or cannot be parsed, instead
 * of throwing.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Параметры HTTP-запроса веб-действия с преобразованием типов.
 */
public class ActionRequest
{
    private final HttpServletRequest request;

    public ActionRequest(HttpServletRequest request)
    {
        this.request = request;
    }

    /**
     * Returns null when the parameter is absent.
     */
    public String get(String name)
    {
        return request.getParameter(name);
    }

    public String get(String name, String def)
    {
        String value = request.getParameter(name);
        return value != null ? value : def;
    }

    public int getInt(String name, int def)
    {
        try
        {
            // A missing parameter throws NullPointerException, which is caught like a parse error.
            // Surrounding spaces are trimmed, so " 12 " gives 12, while "1.5" gives def.
            return Integer.parseInt(request.getParameter(name).trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }

    public BigDecimal getBigDecimal(String name, BigDecimal def)
    {
        try
        {
            // A comma is accepted as the decimal separator, so "10,50" becomes 10.50; a value like
            // "1 000" still fails and returns def.
            return new BigDecimal(request.getParameter(name).trim().replace(',', '.'));
        }
        catch (Exception e)
        {
            return def;
        }
    }

    /**
     * 1/true/yes - истина, 0/false/no - ложь, иначе def.
     */
    public boolean getBoolean(String name, boolean def)
    {
        String value = request.getParameter(name);
        if (value == null)
        {
            return def;
        }
        // Case and surrounding spaces are ignored, so " YES " is true; any other text such as "on"
        // falls back to def.
        switch (value.trim().toLowerCase())
        {
            case "1":
            case "true":
            case "yes":
                return true;
            case "0":
            case "false":
            case "no":
                return false;
            default:
                return def;
        }
    }

    /**
     * Дата в формате dd.MM.yyyy.
     */
    public Date getDate(String name, Date def)
    {
        try
        {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe. It
            // is lenient by default, so out-of-range days roll over instead of failing, and
            // parse(String) ignores trailing text after a valid date.
            return new SimpleDateFormat("dd.MM.yyyy").parse(request.getParameter(name).trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }
}
