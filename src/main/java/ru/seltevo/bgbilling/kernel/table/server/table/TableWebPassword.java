/*
 * Lists a contract's password change log as a paged, sortable table of when each change happened
 * and who made it. getRows asks ContractService for one page of entries for the request's
 * contract, sort and page. It stores the returned page in the inherited page field and turns each
 * entry into a row.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

public class TableWebPassword extends BGTableInfoBase {
    public TableWebPassword() {
        columns = new BGUTableColumn[] {
            BGUTableColumn.buildColumnDateTime("Дата", "datetime").setWidth(300),
            BGUTableColumn.buildColumnTextCenter("Исполнитель", "userName").setSortable(true).setMaxWidth(-1)
        };

    }

    @Override
    public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
        // Sorting is handed to the service with the request's sort, and only the userName column
        // is marked sortable.
        SearchResult<ContractPasswordLogItem> searchResult =  getContext().getService(ContractService.class, 0).contractPasswordLogs(tableParams.getContractId(), tableParams.getSort(), tableParams.getPage());

        page = searchResult.getPage();

        List<BGUTableRowData> rowDatas = new ArrayList<BGUTableRowData>();
        for (ContractPasswordLogItem logItem : searchResult.getList()) {
            BGUTableRowData rowData = new BGUTableRowData()
                .addValue(getDateTime("datetime", logItem.getDatetime()))
                .addValue(getUserName(getUserInfoDirectory(), logItem.getUserId()))
            ;

            rowDatas.add(rowData);
        }

        return rowDatas;
    }
}
