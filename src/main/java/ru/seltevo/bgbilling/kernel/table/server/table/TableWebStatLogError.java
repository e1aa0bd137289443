/*
 * Shows one contract's failed logon attempts for a period, one page at a time. getRows fills a
 * SearchResult through LogonDao and copies its page into the inherited page field. It emits a row
 * for each ContractLogonError found, with date, IP, login and an error text that joins code and
 * request data.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.dao.LogonDao;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

/**
 * Обработчик таблицы логов входа пользователей, для неуспешных запросов на вход
 */
public class TableWebStatLogError
        extends BGTableInfoBase {

    public TableWebStatLogError() {
        columns = new BGUTableColumn[]
                {
                        BGUTableColumn.buildColumnDateTime("Дата и время", "date"),
                        BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(150),
                        BGUTableColumn.buildColumnTextCenter("Логин", "login").setWidth(150),
                        BGUTableColumn.buildColumnTextLeft("Ошибка", "errorCode").setMaxWidth(-1)
                };
    }

    @Override
    public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId)
            throws Exception {
        SearchResult<ContractLogonBase> searchResult = new SearchResult<>(tableParams.getPeriod(),
                tableParams.getPage());
        // A new LogonDao is made on the context connection for each call. The contract id,
        // together with the period and page set on searchResult, bounds the query.
        LogonDao logonManager = new LogonDao(getContext().getConnection());
        logonManager.searchLogonError(tableParams.getContractId(), searchResult);

        page = searchResult.getPage();

        List<BGUTableRowData> rowDatas = new ArrayList<BGUTableRowData>();

        // Entries are walked as Object and filtered with instanceof, so a record of any other type
        // is skipped silently and a page can yield fewer rows than it held.
        for (Object o : searchResult.getList()) {
            if (o instanceof ContractLogonError) {
                ContractLogonError contractLogonError = (ContractLogonError) o;

                // Заполнение строк таблицы параметрами для отображения
                BGUTableRowData rowData = new BGUTableRowData()
                        .addValue(getDateTime("date", contractLogonError.getDateTime()))
                        .addValue("ip", contractLogonError.getRemoteIP())
                        .addValue("login", contractLogonError.getLogin())
                        .addValue("errorCode", "[" + contractLogonError.getErrorCode() + "] "
                                + contractLogonError.getRequestData());

                rowDatas.add(rowData);
            }
        }

        return rowDatas;
    }

}
