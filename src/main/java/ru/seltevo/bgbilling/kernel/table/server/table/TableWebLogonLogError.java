/*
 * Lists failed web logon attempts for a period and a set of contracts. LogonDao fills a
 * SearchResult that was created with the requested period and page, and each entry becomes a row
 * with contract, formatted time, IP address, login and a combined error text. The resulting page
 * is kept in the page field for the caller.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.dao.LogonDao;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;

public class TableWebLogonLogError
    extends BGTableInfoBase
{
    public TableWebLogonLogError()
    {
        columns = new BGUTableColumn[] 
        {
            BGUTableColumn.buildColumnTextCenter( "Дата и время", "date" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextCenter( "Договор", "contractTitle" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextCenter( "IP адрес", "ip" ).setWidth( 300 ),
            BGUTableColumn.buildColumnTextCenter( "Логин", "login" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextLeft( "Ошибка", "errorCode" ).setWidth( -1 ),
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId ) throws Exception
    {
        // The raw "contracts" parameter is passed to the DAO as it is, with no parsing here.
        String contracts = tableParams.get( "contracts" );

        LogonDao logonManager = new LogonDao( getContext().getConnection() );

        // The search result carries the period and page into the DAO, which fills in the list and
        // the paging.
        SearchResult<ContractLogonBase> searchResult = new SearchResult<>( tableParams.getPeriod(), tableParams.getPage() );
        logonManager.searchLogonError( contracts, searchResult );

        page = searchResult.getPage();

        // Times are shown with seconds, day first, e.g. "05.03.2024 14:07:09".
        DateFormat dateFormat = TimeUtils.getDateFormat( "dd.MM.yyyy HH:mm:ss" );

        List<BGUTableRowData> rowDatas = new ArrayList<>();

        for( ContractLogonBase item : searchResult.getList() )
        {
            // Every item from searchLogonError is expected to be a ContractLogonError; any other
            // subtype would throw ClassCastException.
            ContractLogonError contractLogonError = (ContractLogonError) item;
            // The error column joins the code and the request data, e.g. code 3 with data
            // "login=x" gives "[3] login=x".
            StringBuilder builder = new StringBuilder()
                .append( "[" )
                .append( contractLogonError.getErrorCode() )
                .append( "] " )
                .append( contractLogonError.getRequestData() );

            BGUTableRowData rowData = new BGUTableRowData()
                .addValue( "contractTitle", contractLogonError.getContractTitle() )
                .addValue( "date", dateFormat.format( contractLogonError.getDateTime() ) )
                .addValue( "ip", contractLogonError.getRemoteIP() )
                .addValue( "login", contractLogonError.getLogin() )
                .addValue( "errorCode", builder.toString() );

            rowDatas.add( rowData );
        }

        return rowDatas;
    }
}
