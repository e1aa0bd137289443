package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

import javax.xml.stream.XMLStreamWriter;

/**
 * Точка вызова плагина: выгрузка данных договора (архив договора, карточка).
 */
public interface SerializeContract
{
    /**
     * @param onlyCurrent только текущие (действующие) данные
     */
    void serializeContract(Connection con, int contractId, XMLStreamWriter writer, boolean onlyCurrent)
        throws Exception;
}
