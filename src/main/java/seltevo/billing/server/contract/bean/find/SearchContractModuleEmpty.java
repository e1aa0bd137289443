/*
 * A search module named "empty" that ignores its connection, search, parameter and date, and
 * always finds no contracts.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Пустой поиск (режим 0 или неизвестный режим): договоров не находит.
 */
public class SearchContractModuleEmpty
    extends SearchContractModule
{
    @Override
    public String getName()
    {
        return "empty";
    }

    @Override
    public List<Contract> findContracts( Connection con, SearchContract search, String param, Date date )
    {
        // Collections.emptyList() is immutable, so callers cannot add to this result.
        return Collections.emptyList();
    }
}
