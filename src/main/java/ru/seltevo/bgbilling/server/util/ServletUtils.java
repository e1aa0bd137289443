package ru.seltevo.bgbilling.server.util;

import jakarta.servlet.http.HttpServletRequest;

import ru.seltevo.common.ParameterMap;

/**
 * Служебные функции для HTTP-запросов.
 */
public class ServletUtils
{
    /**
     * Адрес клиента: из заголовка, заданного ключом web.ip.header (например X-Forwarded-For, последний адрес списка),
     * иначе адрес соединения.
     */
    public static String getIpFromHeader(HttpServletRequest request, ParameterMap setup)
    {
        String header = setup != null ? setup.get("web.ip.header", null) : null;
        if (header != null && !header.isBlank())
        {
            String value = request.getHeader(header.trim());
            if (value != null && !value.isBlank())
            {
                // Only the last entry of a comma-separated list is used. With no comma,
                // lastIndexOf gives -1 and the whole value is kept, so "a, b" gives "b" and "a"
                // gives "a".
                return value.substring(value.lastIndexOf(',') + 1).trim();
            }
        }
        return request.getRemoteAddr();
    }
}
