/*
 * Keeps a contract's limit in contract.closesumma and changes it three ways: updateContractLimit
 * writes an absolute value plus a journal entry, lowLimit records a subscriber's temporary
 * lowering and reduces the limit, and addMoveTask queues a dated delta in contract_limit_period.
 * Every limit change made here passes through updateContractLimit, so each one leaves a log row.
 * Restoring is a two-step run sharing the restoreTasks and restoreMoves fields:
 * initRestoreLimitTask selects what is due, then executeRestoreLimitTask applies it and empties
 * both lists. All SQL runs on the one Connection given to the constructor, and public methods
 * rethrow SQLException wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitManager;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import seltevo.billing.server.contract.bean.LimitChangeTask;

/**
 * Лимит договора (contract.closesumma) и его изменения:
 * contract_limit_period - отложенные задания изменить лимит на deltaSum в день date (id, cid, date, uid, summ, status);
 * contract_limit_manage - понижения лимита абонентом на срок (id, cid, summ, date1, date2, status: 0 - не погашено,
 * 1 - частично погашено, 2 - погашено, 3 - просрочено);
 * contract_limit_manage_mode - режим управления лимитом абонентом (cid, mode, cnt - число просрочек);
 * log_contract_limit - журнал изменений; log_contract_limit_manage_mode - журнал смены режима.
 */
public class LimitManager
    extends BGLogger
{
    /**
     * contract_limit_period holds queued limit deltas; status codes come from
     * ContractLimitAvtoStatus.
     */
    private static final String TABLE_TASK = "contract_limit_period";
    /**
     * contract_limit_manage holds the subscriber's temporary lowerings; status codes come from the
     * VPAY_ constants of ContractLimitManager.
     */
    private static final String TABLE_MANAGE = "contract_limit_manage";

    /**
     * Shared by every query; the class never closes it, only its own statements and result sets.
     */
    private final Connection con;

    /**
     * restoreTasks and restoreMoves carry the selection from initRestoreLimitTask to
     * executeRestoreLimitTask, so the two must be called in that order on the same instance; both
     * are empty until init runs.
     */
    private List<LimitChangeTask> restoreTasks = new ArrayList<>();
    private List<UserLimitMove> restoreMoves = new ArrayList<>();

    public LimitManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Понижение лимита абонентом: сумма summ на период date1..date2.
     */
    public static class UserLimitMove
    {
        private final int id;
        private final int contractId;
        /**
         * Kept as the plain string from BigDecimal.toPlainString, so executeRestoreLimitTask can
         * rebuild the exact amount with new BigDecimal.
         */
        private final String summ;
        /**
         * The getters hand out these Calendar objects themselves; changing one changes the move.
         */
        private final Calendar date1;
        private final Calendar date2;
        private final int status;

        public UserLimitMove( int id, int contractId, String summ, Calendar date1, Calendar date2, int status )
        {
            this.id = id;
            this.contractId = contractId;
            this.summ = summ;
            this.date1 = date1;
            this.date2 = date2;
            this.status = status;
        }

        public int getId()
        {
            return id;
        }

        public int getContractId()
        {
            return contractId;
        }

        public String getSumm()
        {
            return summ;
        }

        public Calendar getDate1()
        {
            return date1;
        }

        public Calendar getDate2()
        {
            return date2;
        }

        public int getStatus()
        {
            return status;
        }
    }

    //*********************************** ЛИМИТ ******************************************************//

    private BigDecimal getLimit( int contractId )
        throws SQLException
    {
        // A missing contract row and a NULL closesumma both give ZERO, so callers add to or
        // subtract from zero instead of failing.
        try( PreparedStatement ps = con.prepareStatement( "SELECT closesumma FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() && rs.getBigDecimal( 1 ) != null ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
            }
        }
    }

    /**
     * Устанавливает лимит договора и пишет журнал; period - на сколько дней изменение (0 - бессрочно).
     */
    public void updateContractLimit( int userId, BigDecimal limit, int contractId, String comment, int period )
        throws BGException
    {
        try
        {
            // Writes the absolute new limit; callers that shift it compute the sum first through
            // getLimit.
            try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET closesumma=? WHERE id=?" ) )
            {
                ps.setBigDecimal( 1, limit );
                ps.setInt( 2, contractId );
                ps.executeUpdate();
            }
            // The log row follows the UPDATE whatever its row count; period only lands in the log
            // as days and schedules nothing here.
            new ContractLimitLogManager( con ).addContractLimitLog( new ContractLimitLog()
                .setUserId( userId )
                .setContractId( contractId )
                .setLimitValue( limit )
                .setComment( comment )
                .setDays( period ) );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Понижение лимита абонентом на amount на days дней.
     */
    public void lowLimit( int contractId, BigDecimal amount, int days )
        throws BGException
    {
        try
        {
            // Example: limit 1000, amount 300, days 5 gives a row with summ 300 running from today
            // to today plus 5 and a new limit of 700.
            BigDecimal newLimit = getLimit( contractId ).subtract( amount );
            Calendar date1 = new GregorianCalendar();
            Calendar date2 = (Calendar)date1.clone();
            // Calendar.add on DAY_OF_YEAR carries into the next year, so a range across year end
            // stays correct.
            date2.add( Calendar.DAY_OF_YEAR, days );
            String query = "INSERT INTO " + TABLE_MANAGE + " SET cid=?, summ=?, date1=?, date2=?, status=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                ps.setBigDecimal( 2, amount );
                ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date1 ) );
                ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( date2 ) );
                // New lowerings start as not paid off; initRestoreLimitTask later picks up this
                // status and the partly paid one.
                ps.setInt( 5, ContractLimitManager.VPAY_NOT_PAYOFFED );
                ps.executeUpdate();
            }
            // The row goes in before the limit changes; userId -1 marks the change as the
            // subscriber's own in the log.
            updateContractLimit( -1, newLimit, contractId, "Понижение лимита абонентом", days );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Lists a contract's lowerings of any status, ordered by start date.
     */
    public List<UserLimitMove> getUserLimitMove( int contractId, Calendar date1, Calendar date2 )
        throws BGException
    {
        try
        {
            // Each given bound keeps only moves overlapping it: with bounds 5 and 20, a move from
            // 1 to 10 passes since 10 >= 5 and 1 <= 20. A null bound leaves that side open.
            StringBuilder query = new StringBuilder( "SELECT * FROM " + TABLE_MANAGE + " WHERE cid=?" );
            if( date1 != null )
            {
                query.append( " AND date2>=?" );
            }
            if( date2 != null )
            {
                query.append( " AND date1<=?" );
            }
            query.append( " ORDER BY date1" );
            List<UserLimitMove> result = new ArrayList<>();
            try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
            {
                // index advances only for the conditions actually appended, keeping placeholders
                // and values aligned.
                int index = 1;
                ps.setInt( index++, contractId );
                if( date1 != null )
                {
                    ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
                }
                if( date2 != null )
                {
                    ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );
                }
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        result.add( moveFromRS( rs ) );
                    }
                }
            }
            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    private static UserLimitMove moveFromRS( ResultSet rs )
        throws SQLException
    {
        // Expects a non-NULL summ column; a NULL one makes toPlainString throw
        // NullPointerException.
        return new UserLimitMove( rs.getInt( "id" ), rs.getInt( "cid" ), rs.getBigDecimal( "summ" ).toPlainString(),
                                  TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ),
                                  TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ), rs.getInt( "status" ) );
    }

    //*********************************** ЗАДАНИЯ ****************************************************//

    private static LimitChangeTask taskFromRS( ResultSet rs )
        throws SQLException
    {
        // The stored status is turned into the enum; an unknown code leaves the task's status
        // null.
        return new LimitChangeTask()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setDate( rs.getTimestamp( "date" ) )
            .setUserId( rs.getInt( "uid" ) )
            .setDeltaSum( rs.getBigDecimal( "summ" ) )
            .setStatus( ContractLimitAvtoStatus.ON.getStatusByCode( rs.getInt( "status" ) ) );
    }

    private List<LimitChangeTask> getTasks( String where, Object... params )
        throws SQLException
    {
        List<LimitChangeTask> result = new ArrayList<>();
        // where is pasted into the SQL as given, and params fill its placeholders by position
        // through setObject, so their count and order must match it. Rows come oldest first.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE_TASK + " WHERE " + where + " ORDER BY date" ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( taskFromRS( rs ) );
                }
            }
        }
        return result;
    }

    /**
     * Queues a delta for a date with the task's own status code; once that date is reached,
     * executeRestoreLimitTask subtracts deltaSum from the limit, but only for tasks still waiting.
     */
    public void addMoveTask( LimitChangeTask task )
        throws BGException
    {
        try
        {
            String query = "INSERT INTO " + TABLE_TASK + " SET cid=?, date=?, uid=?, summ=?, status=?";
            // Asks for generated keys so the new row id can be written back into the caller's task
            // object.
            try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
            {
                ps.setInt( 1, task.getContractId() );
                ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( task.getDate() ) );
                ps.setInt( 3, task.getUserId() );
                ps.setBigDecimal( 4, task.getDeltaSum() );
                // task.getStatus() must be set; a null status ends in NullPointerException before
                // the insert.
                ps.setInt( 5, task.getStatus().getCode() );
                ps.executeUpdate();
                // The generated id overwrites whatever id the task had.
                task.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Ожидающие задания договора.
     */
    public List<LimitChangeTask> getContractMoveTasks( int contractId )
        throws BGException
    {
        try
        {
            return getTasks( "cid=? AND status=?", contractId, ContractLimitAvtoStatus.ON.getCode() );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Все ожидающие задания.
     */
    public List<LimitChangeTask> getFullTaskList()
        throws BGException
    {
        try
        {
            return getTasks( "status=?", ContractLimitAvtoStatus.ON.getCode() );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Отмена ожидающих заданий договора.
     */
    public void cancelMoveTask( int contractId, List<Integer> taskIds )
        throws BGException
    {
        try
        {
            // Returns before building the query, since an empty list would leave an empty IN ()
            // clause, which is not valid SQL.
            if( taskIds == null || taskIds.isEmpty() )
            {
                return;
            }
            // Only tasks of this contract that are still waiting change; ids that belong to
            // another contract or are already done or cancelled stay untouched.
            String query = "UPDATE " + TABLE_TASK + " SET status=? WHERE cid=? AND status=? AND id IN (" + Utils.toString( taskIds ) + ")";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, ContractLimitAvtoStatus.CANCEL.getCode() );
                ps.setInt( 2, contractId );
                ps.setInt( 3, ContractLimitAvtoStatus.ON.getCode() );
                ps.executeUpdate();
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Удаляет задание и записи журнала лимита этого пользователя по договору.
     */
    public void deleteMoveTaskAndLog( int taskId, int contractId, int userId )
        throws BGException
    {
        try
        {
            // The task is deleted by id alone, whatever its contract or status; contractId is used
            // only for the log deletion.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE_TASK + " WHERE id=?" ) )
            {
                ps.setInt( 1, taskId );
                ps.executeUpdate();
            }
            new ContractLimitLogManager( con ).deleteContractLimitLog( contractId, userId );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Задания договора для панели; status - фильтр панели: "on" - ожидающие, "off" - выполненные,
     * "cancel" - отменённые, иначе все.
     */
    public void searchContractLimitAvto( SearchResult<ContractLimitAvto> searchResult, int contractId, String status )
        throws BGException
    {
        try
        {
            // Utils.maskNull comes first because switching on a null String throws
            // NullPointerException. Example: "off" gives code 1 and adds status=?, while any other
            // text gives -1 and no status condition.
            int statusCode = switch( Utils.maskNull( status ) )
            {
                case "on" -> ContractLimitAvtoStatus.ON.getCode();
                case "off" -> ContractLimitAvtoStatus.DONE.getCode();
                case "cancel" -> ContractLimitAvtoStatus.CANCEL.getCode();
                default -> ContractLimitAvtoStatus.ALL.getCode();
            };
            // SQL_CALC_FOUND_ROWS lets ServerUtils.foundRows on the same connection report the
            // total before the page limit; newest tasks come first.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE_TASK + " WHERE cid=?"
                + ( statusCode >= 0 ? " AND status=?" : "" ) + " ORDER BY date DESC" + Page.toSqlLimit( searchResult.getPage() );
            List<ContractLimitAvto> list = new ArrayList<>();
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                if( statusCode >= 0 )
                {
                    // The second placeholder exists only when a status filter was added.
                    ps.setInt( 2, statusCode );
                }
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        list.add( new ContractLimitAvto()
                            .setId( rs.getInt( "id" ) )
                            .setContractId( rs.getInt( "cid" ) )
                            .setDate( rs.getTimestamp( "date" ) )
                            .setValue( rs.getBigDecimal( "summ" ) )
                            .setStatus( rs.getInt( "status" ) )
                            .setUserId( rs.getInt( "uid" ) ) );
                    }
                }
            }
            // The total comes from the SQL_CALC_FOUND_ROWS query above, so the count is read right
            // after it on the same connection.
            Page.setRecordCount( searchResult.getPage(), ServerUtils.foundRows( con ) );
            searchResult.setList( list );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    //*********************************** РЕЖИМ **************************************************//

    /**
     * Режим управления лимитом абонентом; без записи - 0.
     */
    public int getLimitMode( int contractId )
        throws BGException
    {
        try
        {
            try( PreparedStatement ps = con.prepareStatement( "SELECT mode FROM contract_limit_manage_mode WHERE cid=?" ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    return rs.next() ? rs.getInt( 1 ) : 0;
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Delegates to ContractLimitManager on the same connection; nothing here caches the mode.
     */
    public void setLimitManageMode( int userId, int contractId, int mode )
        throws BGException
    {
        new ContractLimitManager( con ).setLimitManageMode( userId, contractId, mode );
    }

    /**
     * Журнал смены режима управления лимитом договора.
     */
    public List<ContractSubPanelManage> getContractManage( SearchResult<ContractSubPanelManage> searchResult, int contractId )
        throws BGException
    {
        try
        {
            // Newest entries first, paged; the record count goes into searchResult's page, but the
            // list is returned, not put into searchResult.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM log_contract_limit_manage_mode WHERE cid=? ORDER BY dt DESC"
                + Page.toSqlLimit( searchResult.getPage() );
            List<ContractSubPanelManage> result = new ArrayList<>();
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        result.add( new ContractSubPanelManage()
                            .setContractId( contractId )
                            .setDate( rs.getTimestamp( "dt" ) )
                            .setUserId( rs.getInt( "uid" ) )
                            .setMode( rs.getInt( "mode" ) ) );
                    }
                }
            }
            Page.setRecordCount( searchResult.getPage(), ServerUtils.foundRows( con ) );
            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    //*********************************** ВОССТАНОВЛЕНИЕ ******************************************//

    /**
     * Отбирает задания и понижения, срок которых наступил к моменту time.
     */
    public void initRestoreLimitTask( Calendar time )
        throws BGException
    {
        try
        {
            // Tasks are due when date <= time, that moment included; the list is replaced, not
            // added to.
            restoreTasks = getTasks( "status=? AND date<=?", ContractLimitAvtoStatus.ON.getCode(), TimeUtils.convertCalendarToTimestamp( time ) );
            restoreMoves = new ArrayList<>();
            // Moves are due only when date2 is strictly before the day of time, so one ending
            // today is picked up on the next day's run; both unpaid and partly paid moves qualify.
            String query = "SELECT * FROM " + TABLE_MANAGE + " WHERE status IN (?, ?) AND date2<?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, ContractLimitManager.VPAY_NOT_PAYOFFED );
                ps.setInt( 2, ContractLimitManager.VPAY_PARTIAL_PAYOFFED );
                ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( time ) );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        restoreMoves.add( moveFromRS( rs ) );
                    }
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Исполняет отобранное: задание снимает своё изменение лимита (лимит - deltaSum); по истёкшему
     * понижению лимит возвращается, а понижение помечается погашенным, если баланс не отрицательный,
     * иначе просроченным (с увеличением счётчика просрочек договора).
     */
    public void executeRestoreLimitTask( Calendar time, String description )
        throws BGException
    {
        try
        {
            for( LimitChangeTask task : restoreTasks )
            {
                // Reads the current limit each time, so several tasks on one contract add up:
                // limit 1500 with deltas 200 and 300 becomes 1300, then 1000.
                BigDecimal limit = getLimit( task.getContractId() ).subtract( task.getDeltaSum() );
                // userId 0 and period 0 go into the log; description becomes the comment.
                updateContractLimit( 0, limit, task.getContractId(), description, 0 );
                try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE_TASK + " SET status=? WHERE id=?" ) )
                {
                    // Marked done after the limit change, so a failure in between leaves the
                    // task's stored status waiting.
                    ps.setInt( 1, ContractLimitAvtoStatus.DONE.getCode() );
                    ps.setInt( 2, task.getId() );
                    ps.executeUpdate();
                }
            }

            // BalanceUtils is opened once for all moves and closed by try-with-resources
            // afterwards.
            try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
            {
                // time is reduced to a LocalDate, so every move in one run is judged by the
                // balance on the same day.
                LocalDate date = TimeUtils.convertDateToLocalDate( time.getTime() );
                for( UserLimitMove move : restoreMoves )
                {
                    // The whole summ is added back, even for a partly paid move. Example: lowered
                    // from 1000 to 700 by 300, the limit returns to 1000.
                    BigDecimal limit = getLimit( move.getContractId() ).add( new BigDecimal( move.getSumm() ) );
                    updateContractLimit( 0, limit, move.getContractId(), description, 0 );
                    // A zero balance counts as paid off. Example: a balance of -50 gives expired
                    // and one more overdue count.
                    boolean paid = balanceUtils.getBalance( date, move.getContractId() ).signum() >= 0;
                    try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE_MANAGE + " SET status=? WHERE id=?" ) )
                    {
                        ps.setInt( 1, paid ? ContractLimitManager.VPAY_PAYOFFED : ContractLimitManager.VPAY_EXPIRED );
                        ps.setInt( 2, move.getId() );
                        ps.executeUpdate();
                    }
                    if( !paid )
                    {
                        // Counts the overdue in contract_limit_manage_mode; if the contract has no
                        // row there, nothing is counted.
                        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_limit_manage_mode SET cnt=cnt+1 WHERE cid=?" ) )
                        {
                            ps.setInt( 1, move.getContractId() );
                            ps.executeUpdate();
                        }
                    }
                }
            }
            // Cleared only after every entry went through; an exception leaves both lists as
            // selected.
            restoreTasks = new ArrayList<>();
            restoreMoves = new ArrayList<>();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
