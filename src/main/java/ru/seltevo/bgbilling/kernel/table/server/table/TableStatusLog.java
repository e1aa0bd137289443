/*
 * Builds the status change log of a contract. Statuses and users are loaded once per call, then
 * each log entry from ContractStatusService becomes a row with period, status title, user name,
 * comment and formatted date. An optional objectId parameter narrows the search, and the search
 * page is stored in the page field for the caller.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Лог изменений статусов договоров.
 * Contract status.
 *
 */
public class TableStatusLog
    extends BGTableInfoBase
{
    public TableStatusLog()
    {
        columns = new BGUTableColumn[] {
                BGUTableColumn.buildColumnPeriod(),
                BGUTableColumn.buildColumnDateTime( "Дата", "date" ).setWidth( 180 ),
                BGUTableColumn.buildColumnTextCenter( "Статус", "status" ).setWidth( 200 ),
                BGUTableColumn.buildColumnTextCenter( "Пользователь", "user" ).setWidth( 200 ),
                BGUTableColumn.buildColumnComment(),
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        // The service comes from the static ServerContext, with module id 0, not from
        // getContext().
        ServerContext serverContext = (ServerContext) ServerContext.get();
        ContractStatusService contractStatusService = serverContext.getService( ContractStatusService.class, 0 );

        // The status list is read once so every row's title lookup is done in memory.
        List<Status> statusList = contractStatusService.getStatusList( false );
        Map<Integer, User> userMap = UserMap.getMap();

        // A missing "objectId" parameter defaults to "0", which is then passed to the log search.
        int objectId = Utils.parseInt( tableParams.get( "objectId", "0" ) );

        SearchResult<ContractStatusLog> searchResult = contractStatusService.contractStatusLogSearch( tableParams.getContractId(), objectId, tableParams.getPage() );

        page = searchResult.getPage();

        // Status id -1 is shown as "Статус договора"; any other id missing from the list shows as
        // "??? #" plus the id, e.g. "??? #9". A user missing from the map shows as "??? [ID#12]"
        // for user id 12.
        return searchResult.getList().stream().map( statusLog -> new BGUTableRowData()
            .addValue( getPeriod( new Period( statusLog.getDate1(), statusLog.getDate2() ) ) )
            .addValue( "status", statusList.stream().filter( s -> s.getId() == statusLog.getStatus() ).findFirst().map( s -> s.getGuiTitle() ).orElseGet( () -> statusLog.getStatus() == -1 ? "Статус договора" : "??? #" + statusLog.getStatus() ) )
            .addValue( "user", Optional.ofNullable(userMap.get( statusLog.getUserId() )).map( u -> u.getName() ).orElse( "??? [ID#"+statusLog.getUserId()+"]" ) )
            .addValue( getComment( statusLog.getComment() ) )
            .addValue( "date", TimeUtils.formatFullDate( statusLog.getDate() ) )
        ).toList();
    }
}
