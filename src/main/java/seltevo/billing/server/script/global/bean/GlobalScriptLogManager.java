/*
 * Reads and writes global script process log records, which are kept in monthly tables named from
 * the log_gscript_process base by ServerUtils.getMonthTableName. Each call takes a trash-or-master
 * connection from the pool for that table, wraps it in a GlobalScriptLogDao and closes it when the
 * call ends.
 */
package seltevo.billing.server.script.global.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptLogDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@Deprecated
public class GlobalScriptLogManager extends BGLogger {

    /**
     * Returns the records for the start to end period and the given page; a null start makes the
     * current month's table the source.
     */
    public List<GlobalScriptLog> getScriptLogList(Date start, Date end, Page page) {

        List<GlobalScriptLog> result = new ArrayList<>();

        // The table is chosen by the month of start (the current month when start is absent), so a
        // period is read from its starting month's table.
        String tableName = ServerUtils.getMonthTableName("log_gscript_process", start != null ? start : new GregorianCalendar().getTime());
        try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName)) {
            GlobalScriptLogDao logDao = new GlobalScriptLogDao(trashCon, tableName);
            for(GlobalScriptLog log : logDao.getScriptLogList(new Period(start, end), null, page)){
                // Each DAO record becomes a new GlobalScriptLog with only its data, date and title
                // set.
                result.add(new GlobalScriptLog().setData(log.getData()).setDate(log.getDate()).setTitle(log.getTitle()));
            }
        } catch (Exception ex) {
            // Any exception is logged instead of thrown, so the caller gets only the records added
            // before the failure, often an empty list.
            logError(ex);
        }

        return result;
    }

    public String writeLog(String functionName, String out, String err, String ex, Calendar startTime) throws SQLException {
        // Writes always go to the current month's table, whatever startTime holds; the DAO's
        // returned string is passed back, and SQL errors reach the caller.
        String tableName = ServerUtils.getMonthTableName("log_gscript_process", new GregorianCalendar().getTime());
        try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName)) {
            return new GlobalScriptLogDao(trashCon, tableName).writeLog(functionName, out, err, ex, startTime);
        }
    }
}
