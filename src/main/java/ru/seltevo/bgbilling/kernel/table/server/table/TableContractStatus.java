/*
 * Builds the contract status table: statuses of one contract are fetched page by page from
 * ContractStatusService, and each one becomes a row with id, comment, period, raw status id and
 * readable status title. Titles come from the status list in StatusCache, read once per call. The
 * search page is kept in the page field for the caller.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Статусы договоров.
 * Contract status.
 *
 */
public class TableContractStatus
    extends BGTableInfoBase
{
    public TableContractStatus()
    {
        columns = new BGUTableColumn[] {
                BGUTableColumn.buildColumnPeriod(),
                BGUTableColumn.buildColumnTextCenter( "Статус", "status" ),
                BGUTableColumn.buildColumnComment(),
                BGUTableColumn.buildColumnId().setWidth( 90 )
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        // The service is always requested with module id 0, and a fixed 0 is passed as the second
        // search argument, whatever moduleId the caller gave.
        SearchResult<ContractStatus> searchResult =
            getContext().newService( ContractStatusService.class, 0 ).contractStatusSearch( tableParams.getContractId(), 0, tableParams.getPage());

        // список статусов
        List<Status> statusList = StatusCache.getInstance().getStatusList();

        // Keeps the search paging so the data source can report it.
        page = searchResult.getPage();

        List<BGUTableRowData> rowDatas = new ArrayList<>();

        for( ContractStatus contractStatus : searchResult.getList() )
        {
            // The raw id goes into "statusId" and the title into "status". If the id is not in the
            // cached list, the title falls back to "#" plus the id, e.g. status 7 becomes "#7".
            BGUTableRowData rowData = new BGUTableRowData()
                .addValue( getId( contractStatus.getId() ) )
                .addValue( getComment( contractStatus.getComment() ) )
                .addValue( getPeriod( new Period( contractStatus.getDateFrom(), contractStatus.getDateTo() ) ) )
                .addValue( "statusId", contractStatus.getStatus() )
                .addValue( new BGUTableRowValue( "status", statusList.stream().filter( status -> status.getId() == contractStatus.getStatus() ).map( status -> status.getGuiTitle() ).findFirst().orElse( "#" + contractStatus.getStatus() ) ) );

            rowDatas.add( rowData );
        }

        return rowDatas;
    }
}
