/*
 * Reads the script log entries of the current contract for the period from "start" to "end", one
 * page at a time. It writes them as rows under a "table" element together with the page counters.
 * The log table is chosen by the month of the start date, and the read goes through a connection
 * taken from the trash-or-slave pool for that table name.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptLogDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Класс для получения записей журнала работы скриптов для договора за период,
 * заданный параметрами запроса "start" и "end".
 * В XML в секцию rootNode добавляются записи журнала работы скриптов для договора.
 * Запись имеет атрибуты: "cid", "time", "title" и "data".
 */
@Deprecated
public class ActionContractScriptLog extends ActionBase
{
    /**
     * Matches each line feed in a log entry's text.
     */
    private Pattern line = Pattern.compile( "\n", Pattern.MULTILINE );
    
    @Override
    public void doAction()
        throws Exception
    {
        Date end = getDateParameter( "end" );
        Date start = getDateParameter( "start" );
        Page page = getPage();
        List<ContractScriptLog> scriptLogList = new ArrayList<>();
        // Without a start date no table can be named, so the list stays empty and only the page
        // counters are written.
        if( start != null )
        {
            // Only the table for the start date's month is queried, whatever the end date is.
            final String tableName = ServerUtils.getMonthTableName( "log_function_process", start );
            try( Connection con = setup.getDBTrashOrSlaveConnectionFromPool( tableName ) )
            {
                scriptLogList = new ContractScriptLogDao( con, tableName )
                        .getScriptLogList( getContractId(), new Period( start, end ), null, page );
            }
            catch( Exception ex )
            {
                // A failed read is logged and not rethrown, so the reply then carries an empty
                // table.
                logError( ex );
            }
        }

        Element table = createElement( rootNode, "table" );
        // The page counters are written even when nothing was read.
        table.setAttribute( "pageCount", String.valueOf( page.getPageCount() ) );
        table.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
        table.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
        Element data = createElement( table, "data" );
        for( ContractScriptLog scriptLog : scriptLogList )
        {
            Element row = createElement( data, "row" );
            row.setAttribute( "cid", String.valueOf( scriptLog.getContractId() ) );
            // Times carry day, month, year, hours, minutes and seconds.
            row.setAttribute( "time", TimeUtils.format( scriptLog.getDate(), "dd.MM.yyyy HH:mm:ss" ) );
            row.setAttribute( "title", scriptLog.getTitle() );
            row.setAttribute( "data", line.matcher( scriptLog.getData() ).replaceAll( "u000A" ) );
        }
    }
}
