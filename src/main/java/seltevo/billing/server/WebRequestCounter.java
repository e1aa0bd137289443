/*
 * Tracks how many web-service requests each contract makes per day in the web_request_count table,
 * which holds a date and a count per cid. The daily limit comes from the contract's own limit
 * record when that limit is zero or more, and from the web.max.day.request.count setting
 * otherwise; zero means no limit. checkRequestCount and checkRequestCount2 read the stored row and
 * start the count again when the stored date is not today. They write the new count back only when
 * it stays within the limit. The other database methods each open their own pooled connection,
 * read the count or limit or pass resets to ContractWebRequestCountDao, and log SQL errors instead
 * of throwing them.
 */
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractWebRequestLimit;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractWebRequestCountDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractWebRequestLimitDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * Подсчет числа запросов абонента из web-сервисов.
 *
 */
public final class WebRequestCounter
    extends BGLogger
{
    private static final String TABLE_NAME = "web_request_count";
    /**
     * Returned by getRequestLimit(int) when the contract has no usable limit of its own, telling
     * the caller that the configured maximum applies.
     */
    public static final int LIMIT_BY_CONFIG = -1;
    /**
     * A limit of 0, from the contract record or from the configuration, lets every request through
     * without reading or writing the counter table.
     */
    public static final int LIMIT_UNLIMIT = 0;

    private Setup setup;
    /**
     * Configured daily maximum, read once in the constructor; the default of 0 makes contracts
     * without their own limit unlimited.
     */
    private int maxRequestCount = 0;

    public WebRequestCounter(Setup setup)
    {
        this.setup = setup;
        this.maxRequestCount = setup.getInt("web.max.day.request.count", 0);
    }

    /**
     * Проверяет можно ли еще увеличить число запросов и увеличивает просчитчик.
     *
     * @return true, если возможно еще увеличить число запросов
     */
    public boolean checkRequestCount(int contractId)
    {
        boolean result = true;
        // The instance lock makes the read and the write of the counter one step for all callers
        // that share this object, so two threads cannot both read the same stored count and both
        // pass.
        synchronized(this)
        {
            final String querySelectRequestCount = "SELECT date, count FROM " + TABLE_NAME + " WHERE cid=?";
            final String queryUpdateRequestCount = "UPDATE " + TABLE_NAME + " SET date=?, count=? WHERE cid=?";
            final String queryInsertRequestCount = "INSERT INTO " + TABLE_NAME + " (date, count, cid) VALUES (?, ?, ?)";
            try(   Connection con = setup.getDBConnectionFromPool();
                    PreparedStatement getRequestCountPS = con.prepareStatement(querySelectRequestCount);
                    PreparedStatement updateRequestCountPS = con.prepareStatement(queryUpdateRequestCount);
                    PreparedStatement insertRequestCountPS = con.prepareStatement(queryInsertRequestCount, Statement.NO_GENERATED_KEYS); )
    		{
            	ContractWebRequestLimit contractWebRequestLimit = new ContractWebRequestLimitDao(con).getByContractId(contractId);
            	// The contract limit is used only when it is present and not below zero; a missing
            	// record or a negative value falls back to maxRequestCount. Example: a contract
            	// limit of 0 with 100 configured gives 0, so the contract is unlimited, while a
            	// contract limit of -1 gives 100.
            	int requestLimit = Optional.ofNullable(contractWebRequestLimit)
     					.map(limit -> limit.getLimit())
     		            .filter(limit -> limit > -1)
     		            .orElse(maxRequestCount);
            	// Unlimited contracts return before the counter is read or written, so no count is
            	// kept for them.
            	if(requestLimit == LIMIT_UNLIMIT)
					result = true;
            	else
            	{
            		Calendar date = new GregorianCalendar();
                    boolean recordIs;
                    int count;

                    getRequestCountPS.setInt( 1, contractId );
                    try(ResultSet rs = getRequestCountPS.executeQuery() )
                    {
                        if( rs.next() )
                        {
                            recordIs = true;
                            Calendar lastDate = TimeUtils.convertDateToCalendar( rs.getDate(1) );
                            int lastCount = rs.getInt(2);

                            // A stored date that TimeUtils.dateEqual finds equal to the current
                            // date continues the count; any other date restarts it at 1, which is
                            // how the daily reset happens in this method.
                            if( TimeUtils.dateEqual(date, lastDate) )
                                count = lastCount + 1;
                            else
                                count = 1;
                        }
                        else
                        {
                            // No row exists yet for this contract, so this request is the first
                            // and the row will be inserted rather than updated.
                            recordIs = false;
                            count = 1;
                        }
                    }

					// Example: with limit 3 and a stored count of 3 for today, count becomes 4 and
					// the request is refused; nothing is written, so refused requests do not raise
					// the stored count.
					result = count <= requestLimit;
					if( result )
					{
					
	                    // Both statements bind date, count and cid in the same order, so one block
	                    // can fill whichever was chosen; the date written is always the current
	                    // one, which moves a stale row to today.
	                    try(PreparedStatement ps = recordIs ? updateRequestCountPS : insertRequestCountPS)
	                    {
		                    ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( date ) );
		                    ps.setInt( 2, count );
		                    ps.setInt( 3, contractId );
		
		                    ps.executeUpdate();
	                    }
					}
                }
        	} 
			catch( SQLException ex )
			{
				// The SQL error is logged and not rethrown; if it happens before the limit check,
				// result is still true and the request is allowed.
				logError( ex );
			}
    	}
        return result;
    }

    /**
     * Проверяет можно ли еще увеличить число запросов и увеличивает просчитчик.
     *
     * @return true, если возможно еще увеличить число запросов
     */
    public boolean checkRequestCount2(int contractId)
    {
        // Follows the same counting rules as checkRequestCount, but takes no instance lock and
        // prepares each statement only when it is needed, so the UPDATE or INSERT is prepared only
        // for allowed requests.
        boolean result = true;
        try( Connection con = setup.getDBConnectionFromPool() )
        {
        	ContractWebRequestLimit contractWebRequestLimit = new ContractWebRequestLimitDao(con).getByContractId(contractId);
        	// Same limit rule as checkRequestCount: a missing or negative contract limit falls
        	// back to the configured maximum.
        	int requestLimit = Optional.ofNullable(contractWebRequestLimit)
 							.map(limit -> limit.getLimit())
 				            .filter(limit -> limit > -1)
 				            .orElse(maxRequestCount);
        	if(requestLimit == LIMIT_UNLIMIT)
    			result = true;
        	else
        	{
        		Calendar date = new GregorianCalendar();
                boolean recordIs;
                int count;

             // запросим запимь счетчика пользователя
                String query = "SELECT date, count FROM "+TABLE_NAME+" WHERE cid=?";
                try( PreparedStatement ps = con.prepareStatement( query ) )
                {
                    ps.setInt( 1, contractId );

                    try( ResultSet rs = ps.executeQuery() )
                    {
                        if( rs.next() )
                        {
                            recordIs = true;
                            Calendar lastDate = TimeUtils.convertDateToCalendar( rs.getDate(1) );
                            int lastCount = rs.getInt(2);

                            if( TimeUtils.dateEqual(date,lastDate) )
                                count = lastCount + 1;
                            else
                                count = 1;
                        }
                        else
                        {
                            recordIs = false;
                            count = 1;
                        }
                    }
                }

             // делаем преверку на кол-во запросов
				result = count <= requestLimit;
				if( result )
				{
				
		         // обновим запись в таблице счетчика запросов пользователя
		            String updateQuery;
		            // recordIs picks UPDATE for an existing row and INSERT for a contract counted
		            // for the first time; the INSERT lists its columns so that cid is still the
		            // third parameter.
		            if( recordIs )
		                updateQuery = "UPDATE "+TABLE_NAME+" SET date=?, count=? WHERE cid=?";
		            else
		                updateQuery = "INSERT INTO "+TABLE_NAME+" (date, count, cid) VALUES (?, ?, ?)";

		            try(PreparedStatement ps = con.prepareStatement( updateQuery ))
		            {
		                ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( date ) );
		                ps.setInt( 2, count );
		                ps.setInt( 3, contractId );

		                ps.executeUpdate();
		            }
				}
        	}
    	} 
		catch( SQLException ex )
		{
			// The failure is logged only; if it happens before the limit check, result stays true
			// and the request is allowed.
			logError( ex );
		}

        return result;
    }
    
    /**
     * Возвращает ограничение для пользователя.
     * @param contractId идентификатор контракта
     * @return ограничение контракта или LIMIT_BY_CONFIG
     */
    public int getRequestLimit(int contractId)
    {
        // Unlike the check methods, this does not fall back to maxRequestCount: a missing or
        // negative contract limit yields LIMIT_BY_CONFIG, so the caller can tell a contract
        // setting from the configured one.
        try( Connection con = setup.getDBConnectionFromPool() )
		{
        	ContractWebRequestLimit contractWebRequestLimit = new ContractWebRequestLimitDao(con).getByContractId(contractId);
        	return Optional.ofNullable(contractWebRequestLimit)
			                .map(limit -> limit.getLimit())
			                .filter(limit -> limit > -1)
			                .orElse(LIMIT_BY_CONFIG);
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
    	// Reached only after a logged SQL error, which callers therefore see as LIMIT_BY_CONFIG.
    	return -1;
    }

    /**
     * Сбрасывает блокировку доступа на контракте.
     * @param contractId идентификатор контракта
     */
    public void unblock(int contractId)
    {
        // The reset is left entirely to ContractWebRequestCountDao; failures are only logged, so
        // the caller gets no sign that the reset did not happen.
        try( Connection con = setup.getDBConnectionFromPool() )
		{
        	new ContractWebRequestCountDao(con).unblock(contractId);
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
    }

    /**
     * Возвращяет количество запросов абонента.
     *
     * @return количество запросов абонента за текущий день
     */
    public int getRequestCount(int contractId)
    {
        // Stays 0 when there is no row, when the stored date is not today, or on an SQL error.
        int count = 0;

        String query = "SELECT date, count FROM "+TABLE_NAME+" WHERE cid=?";
        try( Connection con = setup.getDBConnectionFromPool();
                PreparedStatement ps = con.prepareStatement(query);  )
        {
            ps.setInt( 1, contractId );

            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    Calendar lastDate = TimeUtils.convertDateToCalendar( rs.getDate(1) );
                    int lastCount = rs.getInt(2);

                    // Uses the same date comparison as the check methods, so a row last written on
                    // an earlier day counts as 0.
                    if( TimeUtils.dateEqual(new GregorianCalendar(),lastDate) )
                        count = lastCount;
                }
            }
        } catch( SQLException ex )
        {
            logError( ex );
        }

        return count;
    }

    /**
     * Возвращяет ограничения запросов.
     *
     * @return ограничение числа запросов в день из конфигурации
     */
    
	public int getRequestLimit()
    {
        // Configured value only; per-contract limits come from getRequestLimit(int).
        return maxRequestCount;
    }
    
    /**
     * Обнуляет счетчик запросов абонента.
     */
    public void zeroRuestCount(int contractId)
    {
        // Delegates to ContractWebRequestCountDao on its own connection; an SQL error is logged
        // and not passed on.
        try( Connection con = setup.getDBConnectionFromPool() )
		{
        	new ContractWebRequestCountDao(con).zeroRuestCount(contractId);
		}
		catch( SQLException ex )
		{
			logError( ex );
		}
    }
}
