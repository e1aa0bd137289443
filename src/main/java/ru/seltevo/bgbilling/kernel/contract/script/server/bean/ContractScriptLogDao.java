/*
 * Reads contract script run records over JDBC from a single table whose name is given at
 * construction. Both queries filter by contract id and a day-aligned period. setParams binds these
 * values, and its placeholder order must match the order in which each query appends its
 * conditions. Each method returns an empty list when the table does not exist. The log list query
 * uses SQL_CALC_FOUND_ROWS and then reads the found-row count, so that read has to follow on the
 * same connection.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Журнал выполнения скриптов договоров; один экземпляр читает одну месячную таблицу
 * log_function_process_ГГГГММ (cid, time, title, data).
 */
public class ContractScriptLogDao
{
    /**
     * The connection comes from the caller and is never closed here.
     */
    private final Connection con;
    /**
     * The table name is placed directly in the SQL text, because a table name cannot be bound as a
     * parameter.
     */
    private final String tableName;

    public ContractScriptLogDao( Connection con, String tableName )
    {
        this.con = con;
        this.tableName = tableName;
    }

    /**
     * Названия записей договора за период; нет таблицы месяца - пустой список.
     */
    public List<String> getScriptLogTitleList( int contractId, Period period )
        throws SQLException
    {
        List<String> result = new ArrayList<>();
        // Checks that the table exists before querying it, so a month without a table gives an
        // empty list rather than an SQL error.
        if( !ServerUtils.tableExists( con, tableName ) )
        {
            return result;
        }
        // Unlike getScriptLogList, this method requires period and its start date to be non-null.
        // When there is no end date, only the lower bound applies.
        String query = "SELECT DISTINCT title FROM " + tableName + " WHERE cid=? AND time>=?"
            + ( period.getDateTo() != null ? " AND time<?" : "" ) + " ORDER BY title";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Passing a null title binds only the contract id and the dates, matching this query's
            // placeholders.
            setParams( ps, contractId, period, null );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getString( 1 ) );
                }
            }
        }
        return result;
    }

    /**
     * Записи договора за период (title = null - все), новые первыми; page может быть null.
     */
    public List<ContractScriptLog> getScriptLogList( int contractId, Period period, String title, Page page )
        throws SQLException
    {
        List<ContractScriptLog> result = new ArrayList<>();
        // Returns an empty list without querying when the period or its start date is missing.
        if( period == null || period.getDateFrom() == null || !ServerUtils.tableExists( con, tableName ) )
        {
            return result;
        }
        // The conditions are appended in the order contract, start, end, title, which is the order
        // setParams binds them.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE cid=? AND time>=?"
            + ( period.getDateTo() != null ? " AND time<?" : "" ) + ( title != null ? " AND title=?" : "" )
            + " ORDER BY time DESC" + Page.toSqlLimit( page );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            setParams( ps, contractId, period, title );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( new ContractScriptLog()
                        .setContractId( rs.getInt( "cid" ) )
                        .setDate( rs.getTimestamp( "time" ) )
                        .setTitle( rs.getString( "title" ) )
                        .setData( rs.getString( "data" ) ) );
                }
            }
        }
        // Reads FOUND_ROWS immediately after the paged query, so the page gets the total count
        // without the LIMIT applied.
        Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        return result;
    }

    /**
     * Период по дням: с начала первого дня до конца последнего.
     */
    private static void setParams( PreparedStatement ps, int contractId, Period period, String title )
        throws SQLException
    {
        // Example: a period from 5 March 14:30 to 7 March 09:00 binds time >= 5 March 00:00 and
        // time < 8 March 00:00, so the whole last day is included.
        int index = 1;
        ps.setInt( index++, contractId );
        ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( TimeUtils.clear_HOUR_MIN_MIL_SEC( period.getDateFrom() ) ) );
        if( period.getDateTo() != null )
        {
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( TimeUtils.getNextDay( TimeUtils.clear_HOUR_MIN_MIL_SEC( period.getDateTo() ) ) ) );
        }
        if( title != null )
        {
            ps.setString( index++, title );
        }
    }
}
