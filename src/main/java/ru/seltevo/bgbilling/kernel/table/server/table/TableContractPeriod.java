/*
 * Builds the contract period table by calling ContractPeriodService for one contract with the
 * requested sort and page. Each period becomes one row: the user name and both period bounds are
 * added explicitly, and the remaining fields are appended from toValueList. The search result's
 * page is kept in the page field, where the caller reads it after getRows.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

public class TableContractPeriod
    extends BGTableInfoBase
{
    public TableContractPeriod()
    {
        columns = new BGUTableColumn[]
        {
            BGUTableColumn.buildColumnId(),
            BGUTableColumn.buildColumnDateTime( "Начало", "periodFrom" ),
            BGUTableColumn.buildColumnDateTime( "Окончание", "periodTo" ),
            BGUTableColumn.buildColumnBoolean( "Событие закрытия", "generateCloseEvent", 150 ),
            BGUTableColumn.buildColumnBoolean( "Событие отправлено", "sentCloseEvent", 150 ),
            BGUTableColumn.buildColumnUserName().setMaxWidth( -1 ),
            BGUTableColumn.buildColumnLastUpdate()
        };
    }

    /**
     * moduleId chooses which module's ContractPeriodService instance performs the search.
     */
    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        SearchResult<ContractPeriod> searchResult= getContext().newService( ContractPeriodService.class, moduleId ).contractPeriodSearch( tableParams.getContractId(), tableParams.getSort(), tableParams.getPage() );

        // Stores paging info returned by the search so the data source can report it.
        page = searchResult.getPage();

        List<BGUTableRowData> rowDatas = new ArrayList<>();

        for( ContractPeriod contractPeriod : searchResult.getList() )
        {
            // A period that is null gives null for both dates instead of failing, so such a row
            // still gets both date cells.
            BGUTableRowData rowData = new BGUTableRowData()
                .addValue( getUserName( getUserInfoDirectory(), contractPeriod.getUserId() ) )
                .addValue( getDateTime( "periodFrom", Optional.ofNullable( contractPeriod.getPeriod() ).map(period->period.getDateFrom() ).orElse( null ) ) )
                .addValue( getDateTime( "periodTo", Optional.ofNullable( contractPeriod.getPeriod() ).map(period->period.getDateTo() ).orElse( null ) ) );

            // Values from toValueList come after the three explicit values in the row.
            rowData.getValues().addAll( toValueList( contractPeriod ) );

            rowDatas.add( rowData );
        }

        return rowDatas;
    }
}
