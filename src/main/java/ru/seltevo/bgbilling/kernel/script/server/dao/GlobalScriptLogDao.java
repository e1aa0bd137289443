/*
 * Stores and reads the logs of global script runs, one table per month, whose name must contain
 * the log_gscript_process prefix. writeLog builds a text report from the script's output, error
 * text and exception text. It raises an alarm when either of the last two is not blank, creates
 * the table if it is absent, then inserts one row of time, title and report. getScriptLogTitleList
 * and getScriptLogList read that same table filtered by a range of days. Both return an empty list
 * when the table does not exist, so reading a month with no runs is not an error.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class GlobalScriptLogDao
	extends AbstractDao<GlobalScriptLog>
{
	/**
	 *  Префикс таблицы базы данных, в которой хранятся логи
	 */
	public static final String prefixNameTable = "log_gscript_process";
	
	/**
	 * The full monthly table name passed here is stored by the superclass, and every query below
	 * reads it back as tableName.
	 */
	public GlobalScriptLogDao(Connection con, String tableName)
	{
		super(con, tableName);
	}

	/**
	 * Получить список заголовков записей за указанный период
	 * @param period период
	 * @return возвращает список названий логов
	 * @throws SQLException 
	 */
	public List<String> getScriptLogTitleList(Period period) throws SQLException
	{
		List<String> result = new ArrayList<String>();
		
		// A missing month table yields an empty list instead of an SQL error.
		if(ServerUtils.tableExists(con, tableName))
		{
			// TO_DAYS on both sides drops the time of day, so both bounds are whole days and
			// inclusive. The quote and parenthesis that close this first bound are appended by one
			// of the next two lines.
			String lsql = "SELECT title FROM " + tableName + " WHERE TO_DAYS(time)>=TO_DAYS('"+TimeUtils.formatSQLDate(period.getDateFrom());
			lsql += (period.getDateTo() != null ? "') AND TO_DAYS(time)<=TO_DAYS('"+TimeUtils.formatSQLDate(period.getDateTo()) : "");
			// Grouping returns each title once, and ordering by MIN(time) lists the titles by
			// their first run in the period.
			lsql += "') GROUP BY title ORDER BY MIN(time) ";
			
			try(PreparedStatement ps = con.prepareStatement(lsql); ResultSet rs = ps.executeQuery();)
			{
				while(rs.next())
					result.add(rs.getString(1));
			}
		}
		
		return result;
	}
	
	
	/**
	 * Получить список логов по периоду и по имени
	 * @param period период
	 * @param title название
	 * @param page страница
	 * @return возвращает список логов
	 * @throws SQLException 
	 */
	public List<GlobalScriptLog> getScriptLogList(Period period, String title, Page page) throws SQLException
	{
		List<GlobalScriptLog> result = new ArrayList<GlobalScriptLog>();
		
		// Without a start date there is no lower bound to query, so an empty list is returned.
		if(period == null || period.getDateFrom() == null)
			return result;
		
		if(ServerUtils.tableExists(con, tableName))
		{
			// SQL_CALC_FOUND_ROWS makes the server count all matching rows despite the LIMIT, so
			// the page total can be read afterwards.
			String lsql = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE TO_DAYS(time)>=TO_DAYS('"+TimeUtils.formatSQLDate(period.getDateFrom())+"')";
			
			if(period.getDateTo() != null)
				lsql += " AND TO_DAYS(time)<=TO_DAYS('"+TimeUtils.formatSQLDate(period.getDateTo()) + "')";
				
			// A null title means all scripts. When a title is given it is the only bound
			// parameter, hence index 1 below.
			if(title != null)
				lsql += " AND title=?";
				
			// Newest runs come first, and the LIMIT for the requested page is appended after the
			// ordering.
			lsql += " ORDER BY time DESC ";
			lsql += Page.toSqlLimit( page );
			
			try(PreparedStatement statement = con.prepareStatement(lsql, Statement.RETURN_GENERATED_KEYS);)
			{
				if(title != null)
					statement.setString(1, title);
				
				try(ResultSet rs = statement.executeQuery();)
				{
					while(rs.next())
					{
						result.add(getFromRS(rs));
					}
				}
			}
			
			// FOUND_ROWS must be read on the same connection right after the select, so that it
			// counts that select's matches.
			Page.setRecordCount(page, ServerUtils.foundRows(con));
		}
		
		return result;
	}
	
	
	
	/**
	 * Записать результат выполнения глобального скрипта в БД и при ошибках отправить оповещение.
	 * @param functionName имя скрипта
	 * @param out вывод скрипта
	 * @param err вывод ошибок скрипта
	 * @param ex сведения по всем исключениям
	 * @param finishTime время начала работы скрипта
	 * @return возвращает строку, содержащую результат работы выполнения глобального скрипта.
	 * @throws SQLException 
	 */
	public String writeLog(String functionName, String out, String err, String ex, Calendar finishTime) throws SQLException
	{
		// Any table name without the log prefix is rejected before a report is built or anything
		// is written.
		checkTable(tableName);
		
		// This is the stop time. Since finishTime is taken before the script runs, PROCESS_TIME is
		// the run length in milliseconds: a start at 10:00:00.000 and a stop at 10:00:02.500 give
		// 2500.
		Calendar now = new GregorianCalendar();
		
		// The capacity is the three texts plus room for the headers, so out, err and ex must all
		// be non-null here.
		StringBuilder report = new StringBuilder( out.length() + err.length() + ex.length() + 200 );
		report.append("GENERATE_TIME: "+TimeUtils.format(finishTime, "dd.MM.yy HH:mm:ss"));
		report.append("\nEXECUTION_STOP_TIME: "+TimeUtils.format(now, "dd.MM.yy HH:mm:ss"));
		report.append("\nPROCESS_TIME: "+ (now.getTimeInMillis() - finishTime.getTimeInMillis()));
		report.append("\n\nOUT:\n"+out);
		
		if(Utils.notBlankString(err))
			report.append("\n\nERROR:\n"+err);
		
		if(Utils.notBlankString(ex))
			report.append("\n\nEXCEPTIONS:\n"+ex);

		// The alarm carries the whole report. It is sent before the table check and the insert, so
		// it goes out even if storing the log then fails.
		if(Utils.notBlankString(ex) || Utils.notBlankString(err))
		{
			String key = "bgbs.global.script.error";
			AlarmSender.sendAlarm(key,0L,"Ошибка работы глобального BGBS скрипта",report.toString());
		}
		
		// The table is created on the first write in a month, and the DDL is handed to
		// checkAndCreatePeriodicTableName.
		if(ServerUtils.tableExists(con, tableName) == false)
		{
			String createLogsTable = "CREATE TABLE "+tableName+"( " +
					"`id` int(11) NOT NULL AUTO_INCREMENT, "+
					"time DATETIME NOT NULL, "+
					" title VARCHAR(250) NOT NULL, "+
					" data LONGTEXT NOT NULL, "+
					" PRIMARY KEY (`id`) " +
					")";
			
			
			ServerUtils.checkAndCreatePeriodicTableName(con, tableName, createLogsTable);
		}
		
		try(PreparedStatement ps = con.prepareStatement("INSERT INTO "+tableName+" SET time=?, " +
				"title=?, "+
				"data=?");)
		{

			// The row time is the stop time, not the finishTime passed in.
			ps.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(now));
			ps.setString(2, functionName);
			ps.setString(3, report.toString());
			ps.executeUpdate();
		}
		
		// The same report that was stored is returned to the caller.
		return report.toString();
	}


	@Override
	protected GlobalScriptLog getFromRS(ResultSet rs) throws SQLException
	{
		// The id column is not mapped; only time, title and data reach the bean.
		return new GlobalScriptLog().
		setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp("time"))).
		setTitle(rs.getString("title")).
		setData(rs.getString("data"));
		
	}

	@Override
	protected void updateImpl(GlobalScriptLog b) throws SQLException
	{
	}
	
	private void checkTable(String nt) throws SQLException
	{
		// The check only requires the prefix to occur somewhere in the name, not at its start.
		if(nt.indexOf(prefixNameTable) == -1)
			throw new SQLException("Не верное имя таблицы!");
		
	}
}
