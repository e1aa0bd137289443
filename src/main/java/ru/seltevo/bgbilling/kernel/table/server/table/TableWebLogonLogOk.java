/*
 * Builds the rows of a table of successful logons for the contracts given in the request's
 * contracts parameter. The constructor fixes five columns. getRows runs a search through LogonDao
 * bounded by the request's period and page, and copies the resulting page into the inherited page
 * field. It then turns each record found into one row whose keys match the column ids, formatting
 * the date to text itself rather than through a base-class helper.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.dao.LogonDao;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonOk;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;

/**
 * Обработчик таблицы логов входа пользователей, для успешных запросов на вход
 */
public class TableWebLogonLogOk
        extends BGTableInfoBase {

    public TableWebLogonLogOk() {
        // Column ids date, contractTitle, ip, passwordType and sessionId are the keys getRows
        // writes, so renaming one side means renaming the other.
        columns = new BGUTableColumn[]
                {
                        BGUTableColumn.buildColumnTextCenter("Дата и время", "date").setWidth(150),
                        BGUTableColumn.buildColumnTextCenter("Договор", "contractTitle").setWidth(150),
                        BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(300),
                        BGUTableColumn.buildColumnTextCenter("По паролю", "passwordType").setWidth(150),
                        BGUTableColumn.buildColumnTextLeft("Код сессии", "sessionId").setWidth(-1)
                };
    }

    @Override
    public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId)
            throws Exception {
        final String contracts = tableParams.get("contracts");

        //инициализация конектору в БД через менеджер
        LogonDao logonManager = new LogonDao(getContext().getConnection());

        // The search window is the request's period and page. The DAO call returns nothing and
        // delivers its matches through this object, which is read afterwards.
        SearchResult<ContractLogonBase> searchResult = new SearchResult<>(tableParams.getPeriod(),
                tableParams.getPage());
        logonManager.searchLogonOk(contracts, searchResult);

        // Taken from searchResult after the search, so it reflects whatever the DAO left there.
        page = searchResult.getPage();

        // перевод значений параметров таблицы Web
        DateFormat dateFormat = TimeUtils.getDateFormat("dd.MM.yyyy HH:mm:ss");

        List<BGUTableRowData> rowDatas = new ArrayList<BGUTableRowData>();

        for (ContractLogonBase item : searchResult.getList()) {
            // This cast is unchecked: a record that is not a ContractLogonOk throws
            // ClassCastException and aborts the whole call, unlike the instanceof filtering in the
            // other logon tables.
            ContractLogonOk contractLogonOk = (ContractLogonOk) item;

            // Заполнение строк таблицы параметрами для отображения
            BGUTableRowData rowData = new BGUTableRowData()
                    .addValue("contractTitle", contractLogonOk.getContractTitle())
                    .addValue("date", dateFormat.format(contractLogonOk.getDateTime()))
                    .addValue("ip", contractLogonOk.getRemoteIP())
                    .addValue("passwordType", contractLogonOk.getPasswordType())
                    .addValue("sessionId", contractLogonOk.getSessionId());

            rowDatas.add(rowData);
        }

        return rowDatas;
    }
}
