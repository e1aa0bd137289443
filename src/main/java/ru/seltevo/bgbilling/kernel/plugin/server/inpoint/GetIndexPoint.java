package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Точка вызова плагина: почтовый индекс дома.
 */
public interface GetIndexPoint
{
    /**
     * @return индекс или пустая строка/null, если плагин его не знает
     */
    String getIndex(Connection con, int streetId, int house, String frac)
        throws BGException;
}
