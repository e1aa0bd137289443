/*
 * Server table of the status history of one contract object, with period, status, comment and id
 * columns. getRows reads the object's statuses and the full status list through
 * ContractStatusService, reports all statuses as one page, and resolves each status code to its
 * display title.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Статусы объекта договора (параметр таблицы objectId).
 */
public class TableContractObjectStatus
    extends BGTableInfoBase
{
    public TableContractObjectStatus()
    {
        // The id column from buildColumnId is widened from 60 to 90.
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
        ContractStatusService statusService = getContext().getService( ContractStatusService.class, 0 );
        // A missing objectId parameter falls back to the text "0" before parsing.
        int objectId = Utils.parseInt( tableParams.get( "objectId", "0" ) );

        List<ContractStatus> statuses = statusService.contractObjectStatusList( tableParams.getContractId(), objectId, null );
        // Fetched once before the loop, so each row's title lookup scans this in-memory list
        // instead of calling the service again.
        List<Status> statusList = statusService.getStatusList( false );

        // все статусы объекта на одной странице
        page = tableParams.getPage() != null ? tableParams.getPage() : new Page();
        // The record count is the number of statuses returned, e.g. 3 statuses give a count of 3,
        // set on the request's page or on a new Page when none was sent.
        Page.setRecordCount( page, statuses.size() );

        List<BGUTableRowData> rowDatas = new ArrayList<>();
        for( ContractStatus contractStatus : statuses )
        {
            // Rows hold both the raw statusId and the readable status; a code missing from the
            // status list is shown as # followed by the code, e.g. #12.
            rowDatas.add( new BGUTableRowData()
                .addValue( getId( contractStatus.getId() ) )
                .addValue( getComment( contractStatus.getComment() ) )
                .addValue( getPeriod( new Period( contractStatus.getDateFrom(), contractStatus.getDateTo() ) ) )
                .addValue( "statusId", contractStatus.getStatus() )
                .addValue( new BGUTableRowValue( "status", statusList.stream().filter( status -> status.getId() == contractStatus.getStatus() )
                    .map( Status::getGuiTitle ).findFirst().orElse( "#" + contractStatus.getStatus() ) ) ) );
        }
        return rowDatas;
    }
}
