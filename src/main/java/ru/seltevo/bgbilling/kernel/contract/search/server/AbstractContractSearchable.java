package ru.seltevo.bgbilling.kernel.contract.search.server;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable;

/**
 * Основа реализаций поиска договоров: описания столбцов результата для метаданных. Столбец - JSON
 * {"key": поле строки результата, "title": заголовок}; общие поля - cid, contractTitle, balance.
 */
public abstract class AbstractContractSearchable
    extends BGLogger
    implements ContractSearchable
{
    /**
     * The key must equal a field name in the result rows, or that column stays empty.
     */
    protected JSONObject getTitle( String key, String title )
    {
        return new JSONObject().put( "key", key ).put( "title", title );
    }

    /**
     * The fixed keys cid, contractTitle and balance must match the field names the implementations
     * put into their rows.
     */
    protected JSONObject getTitleContractId( String title )
    {
        return getTitle( "cid", title );
    }

    protected JSONObject getTitleContractTitle( String title )
    {
        return getTitle( "contractTitle", title );
    }

    protected JSONObject getTitleContractBalance( String title )
    {
        return getTitle( "balance", title );
    }
}
