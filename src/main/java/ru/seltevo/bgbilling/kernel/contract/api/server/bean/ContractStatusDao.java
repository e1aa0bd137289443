/*
 * Stores and queries dated status periods for a contract (object id 0) or for one of its objects
 * in contract_status, and keeps the periods of one contract/object from overlapping. Reads run
 * SELECTs that map each row through getFromRS. changeStatus reads the existing periods through
 * list, then trims, splits or deletes the overlapping ones with updatePeriod, insert and delete
 * before inserting the new period. It then writes a log entry, updates the contract row when the
 * period covers today, and can hand an event to EventProcessor. Every statement runs on the one
 * connection passed in, so the caller decides transaction boundaries.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractStatusLogDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Периоды статусов договора и его объектов (таблица contract_status: cid, object_id, status,
 * date1, date2, comment; date2 = null - без окончания). Периоды одного договора/объекта не
 * пересекаются: новый период вытесняет пересекающиеся с ним части старых.
 */
public class ContractStatusDao
{
    private static final String TABLE = "contract_status";

    /**
     * The DAO never closes this connection; the caller owns it.
     */
    private final Connection con;

    public ContractStatusDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Maps the current row by column name, turning the SQL date columns into java.util.Date
     * through TimeUtils.
     */
    private static ContractStatus getFromRS( ResultSet rs )
        throws SQLException
    {
        return new ContractStatus()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setObjectId( rs.getInt( "object_id" ) )
            .setStatus( rs.getInt( "status" ) )
            .setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) )
            .setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) )
            .setComment( rs.getString( "comment" ) );
    }

    /**
     * Периоды статусов договора (без объектов), по возрастанию даты.
     */
    public List<ContractStatus> getStatusList( int contractId )
        throws SQLException
    {
        return list( contractId, 0, null );
    }

    public List<ContractStatus> list( int contractId, LocalDate date )
        throws SQLException
    {
        return list( contractId, 0, date );
    }

    /**
     * Периоды статусов договора или объекта; если date задана - только действующие на эту дату.
     */
    public List<ContractStatus> list( int contractId, int objectId, LocalDate date )
        throws SQLException
    {
        // With a date, both bounds are inclusive and an open period (date2 NULL) matches every
        // date from date1 on. Ordering by date1 is what getStatus relies on.
        String query = "SELECT * FROM " + TABLE + " WHERE cid=? AND object_id=?"
            + ( date != null ? " AND date1<=? AND (date2 IS NULL OR date2>=?)" : "" ) + " ORDER BY date1";
        List<ContractStatus> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, objectId );
            if( date != null )
            {
                // The same LocalDate fills both placeholders, passed through setObject.
                ps.setObject( 3, date );
                ps.setObject( 4, date );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        return result;
    }

    /**
     * Периоды статусов договора (без объектов), начинающиеся позже даты date.
     */
    public List<ContractStatus> getStatusListAfterDate( int contractId, Calendar date )
        throws SQLException
    {
        // The time of day is dropped and the comparison is strict, so a period starting on the
        // same day as date is excluded and only later start days pass.
        Date day = TimeUtils.clear_HOUR_MIN_MIL_SEC( date.getTime() );
        List<ContractStatus> result = new ArrayList<>();
        // Filtering happens in memory over all contract-level periods and keeps their date1 order.
        for( ContractStatus status : list( contractId, 0, null ) )
        {
            if( status.getDateFrom().after( day ) )
            {
                result.add( status );
            }
        }
        return result;
    }

    /**
     * Статус договора (объекта) на дату или null, если на эту дату статус не задан.
     */
    public ContractStatus getStatus( int contractId, int objectId, LocalDate date )
        throws SQLException
    {
        List<ContractStatus> list = list( contractId, objectId, date );
        // The list is ordered by date1, so when several periods match, the one with the latest
        // start is returned.
        return list.isEmpty() ? null : list.get( list.size() - 1 );
    }

    public void searchContractStatus( SearchResult<ContractStatus> searchResult, int contractId, int objectId )
        throws SQLException
    {
        Page page = searchResult.getPage();
        // Newest first. SQL_CALC_FOUND_ROWS lets foundRows, read next on the same connection,
        // return the total match count ignoring the page limit.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE + " WHERE cid=? AND object_id=? ORDER BY date1 DESC"
            + Page.toSqlLimit( page );
        List<ContractStatus> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, objectId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }
        // This must follow the SELECT on the same connection, with no other query between them, or
        // the count would not belong to this search.
        Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        searchResult.setList( result );
    }

    /**
     * Периоды, когда договор (объект) был в одном из статусов statuses, обрезанные по [dateFrom, dateTo].
     */
    public List<Period> getPeriodList( int contractId, int objectId, Set<Integer> statuses, Date dateFrom, Date dateTo )
        throws SQLException
    {
        List<Period> result = new ArrayList<>();
        // An empty set returns at once, which also keeps an empty IN () out of the SQL.
        if( statuses == null || statuses.isEmpty() )
        {
            return result;
        }
        // Status ids are joined into the query text, not bound as parameters.
        String query = "SELECT * FROM " + TABLE + " WHERE cid=? AND object_id=? AND status IN (" + Utils.toString( statuses )
            + ") AND (date2 IS NULL OR date2>=?) AND date1<=? ORDER BY date1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, objectId );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( dateFrom ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( dateTo ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ContractStatus status = getFromRS( rs );
                    // Each period is clipped to the window: a period from day 5 with no end, asked
                    // for days 10 to 20, yields 10 to 20.
                    Date from = status.getDateFrom().before( dateFrom ) ? dateFrom : status.getDateFrom();
                    Date to = status.getDateTo() == null || status.getDateTo().after( dateTo ) ? dateTo : status.getDateTo();
                    result.add( new Period( from, to ) );
                }
            }
        }
        return result;
    }

    public void changeStatus( ContractStatus status, int userId )
        throws SQLException, BGException
    {
        // Publishes ContractStatusChangedEvent by default.
        changeStatus( status, userId, true );
    }

    /**
     * Устанавливает статус на период status.dateFrom..status.dateTo: пересекающиеся периоды
     * обрезаются или делятся, новый период записывается, смена заносится в журнал. Если период
     * покрывает сегодняшний день, обновляется текущий статус договора. processEvent - публиковать
     * ли ContractStatusChangedEvent.
     */
    public void changeStatus( ContractStatus status, int userId, boolean processEvent )
        throws SQLException, BGException
    {
        // Truncating to midnight makes every comparison below work by whole days.
        Date dateFrom = TimeUtils.clear_HOUR_MIN_MIL_SEC( status.getDateFrom() );
        Date dateTo = status.getDateTo() == null ? null : TimeUtils.clear_HOUR_MIN_MIL_SEC( status.getDateTo() );

        for( ContractStatus old : list( status.getContractId(), status.getObjectId(), null ) )
        {
            // Old periods wholly before or wholly after the new one stay as they are. An old
            // period ending on dateFrom itself still overlaps.
            boolean endsBefore = old.getDateTo() != null && old.getDateTo().before( dateFrom );
            boolean startsAfter = dateTo != null && old.getDateFrom().after( dateTo );
            if( endsBefore || startsAfter )
            {
                continue;
            }

            // hasHead: part of the old period lies before the new one. hasTail: the new period has
            // an end and the old one runs past it or is open.
            boolean hasHead = old.getDateFrom().before( dateFrom );
            boolean hasTail = dateTo != null && ( old.getDateTo() == null || old.getDateTo().after( dateTo ) );

            // Example: old is day 1 with no end and new is days 10 to 20. The old row becomes days
            // 1 to 9, and a copy from day 21 with no end is inserted. If the new period is open,
            // hasTail is false and the old row is only trimmed.
            if( hasHead )
            {
                updatePeriod( old.getId(), old.getDateFrom(), addDays( dateFrom, -1 ) );
                if( hasTail )
                {
                    // The copy keeps the old status and comment; insert gives it a new id.
                    insert( old.clone().setDateFrom( addDays( dateTo, 1 ) ) );
                }
            }
            else if( hasTail )
            {
                // The old period starts inside the new range and runs beyond it, so its start
                // moves to the day after dateTo.
                updatePeriod( old.getId(), addDays( dateTo, 1 ), old.getDateTo() );
            }
            else
            {
                // The old period lies wholly inside the new range, so it is removed.
                delete( old.getId() );
            }
        }

        // The caller's object is changed: its dates are truncated, and insert sets its id.
        status.setDateFrom( dateFrom ).setDateTo( dateTo );
        insert( status );

        // The log records the change time as now; a null comment is stored as an empty string.
        new ContractStatusLogDao( con ).update( new ContractStatusLog()
            .setDate( new Date() )
            .setUserId( userId )
            .setContractId( status.getContractId() )
            .setObjectId( status.getObjectId() )
            .setStatus( status.getStatus() )
            .setDate1( dateFrom )
            .setDate2( dateTo )
            .setComment( status.getComment() == null ? "" : status.getComment() ) );

        Date today = TimeUtils.clear_HOUR_MIN_MIL_SEC( new Date() );
        // The period is current when today falls within [dateFrom, dateTo], both inclusive. Only
        // contract-level statuses (object 0) update the contract row, and status_date gets the new
        // period's start.
        boolean current = !dateFrom.after( today ) && ( dateTo == null || !dateTo.before( today ) );
        if( current && status.getObjectId() == 0 )
        {
            try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET status=?, status_date=? WHERE id=?" ) )
            {
                ps.setInt( 1, status.getStatus() );
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( dateFrom ) );
                ps.setInt( 3, status.getContractId() );
                ps.executeUpdate();
            }
        }

        if( processEvent )
        {
            // The event is given to publishAfterCommit rather than published immediately.
            EventProcessor.getInstance().publishAfterCommit( new ContractStatusChangedEvent( status, userId ) );
        }
    }

    private void insert( ContractStatus status )
        throws SQLException
    {
        String query = "INSERT INTO " + TABLE + " SET cid=?, object_id=?, status=?, date1=?, date2=?, comment=?";
        // Generated keys are requested so lastInsertId can read the new row id.
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, status.getContractId() );
            ps.setInt( 2, status.getObjectId() );
            ps.setInt( 3, status.getStatus() );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( status.getDateFrom() ) );
            ps.setDate( 5, TimeUtils.convertDateToSqlDate( status.getDateTo() ) );
            // A null comment is stored as an empty string, as in the log.
            ps.setString( 6, status.getComment() == null ? "" : status.getComment() );
            ps.executeUpdate();
            status.setId( ServerUtils.lastInsertId( ps ) );
        }
    }

    /**
     * Rewrites only the bounds of a row; its status and comment stay.
     */
    private void updatePeriod( int id, Date dateFrom, Date dateTo )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE + " SET date1=?, date2=? WHERE id=?" ) )
        {
            ps.setDate( 1, TimeUtils.convertDateToSqlDate( dateFrom ) );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( dateTo ) );
            ps.setInt( 3, id );
            ps.executeUpdate();
        }
    }

    private void delete( int id )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * Uses a calendar in the default time zone. Adding to DAY_OF_YEAR rolls over months and years,
     * so -1 from the first day of a year gives the last day of the previous year.
     */
    private static Date addDays( Date date, int days )
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime( date );
        calendar.add( Calendar.DAY_OF_YEAR, days );
        return calendar.getTime();
    }
}
