/*
 * Shows one contract's successful logons for a period, page by page. getRows builds a SearchResult
 * from the request's period and page and lets LogonDao fill it for the contract id. It stores the
 * resulting page in the inherited page field and returns one row per ContractLogonOk found. Unlike
 * the multi-contract successful-logon table, it has no contract column and formats the date
 * through the base helper.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.dao.LogonDao;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonOk;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

/**
 * Обработчик таблицы логов входа пользователей, для успешных запросов на вход
 */
public class TableWebStatLogOk
        extends BGTableInfoBase {

    /**
     * Конструктор класса
     */
    public TableWebStatLogOk() {
        // The column ids date, ip, passwordType and sessionId are the keys getRows writes. The
        // addValue calls name keys rather than positions, which is why their order can differ from
        // the column order.
        columns = new BGUTableColumn[]{
                BGUTableColumn.buildColumnDateTime("Дата и время", "date"),
                BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(150),
                BGUTableColumn.buildColumnTextCenter("По паролю", "passwordType").setWidth(150),
                BGUTableColumn.buildColumnTextLeft("Код сессии", "sessionId").setMaxWidth(-1)
        };
    }

    /**
     * Метод получает данные для обновления таблицы
     *
     * @param tableParams - параметры текущей таблицы
     * @param moduleId    - идентификатор модуля
     * @return возвращает данные для таблицы
     * @throws Exception
     */
    @Override
    public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId)
            throws Exception {

        // установка параметров для поиска данных
        SearchResult<ContractLogonBase> searchResult = new SearchResult<>(tableParams.getPeriod(),
                tableParams.getPage());
        LogonDao logonManager = new LogonDao(getContext().getConnection());
        // Results arrive through searchResult, not through a return value, so searchResult must
        // already hold the period and page before this call.
        logonManager.searchLogonOk(tableParams.getContractId(), searchResult);

        page = searchResult.getPage();

        List<BGUTableRowData> rowDatas = new ArrayList<BGUTableRowData>();

        // Only ContractLogonOk entries become rows. Other records are skipped, so the row count
        // can be below the number of records in the page.
        for (Object o : searchResult.getList()) {
            if (o instanceof ContractLogonOk) {
                ContractLogonOk contractLogonOk = (ContractLogonOk) o;

                // Заполнение строк таблицы параметрами для отображения
                BGUTableRowData rowData = new BGUTableRowData()
                        .addValue(getDateTime("date", contractLogonOk.getDateTime()))
                        .addValue("ip", contractLogonOk.getRemoteIP())
                        .addValue("sessionId", contractLogonOk.getSessionId())
                        .addValue("passwordType", contractLogonOk.getPasswordType());

                rowDatas.add(rowData);
            }
        }

        return rowDatas;
    }
}
