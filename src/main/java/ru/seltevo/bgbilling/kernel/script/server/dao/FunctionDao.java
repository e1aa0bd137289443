/*
 * Stores script functions in script_function, together with their event links in
 * script_function_event_type. It also writes each function run's report to a per-period log table.
 * Each function read through getFromRS triggers a second query that loads its links as
 * "mid_eventId" strings, and updateImpl rewrites those links after saving the row. The first
 * getEventProcessFunctions overload keeps results in a static cache shared by all instances. The
 * shown code empties that cache only in resetFunctionCache, so later changes to functions or links
 * are not seen by that overload until it is called. logFunctionProcess is static and works on the
 * given connection set, not the DAO's connection.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.admin.errorlog.server.AlarmSender;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.Function;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class FunctionDao
	extends AbstractIdDao<Function>
{
	/**
	 * Кеш функций, использующихся для обработки событий. Ключом является сочетание id скрипта, модуля и id события.
	 */
	private static ConcurrentHashMap<String, List<Function>> functionCache = new ConcurrentHashMap<String, List<Function>>();

	public FunctionDao( Connection con )
	{
		super( con, "script_function" );
	}

	/**
	 * Получить все функции скрипта с указанным id.
	 * @param scriptId
	 * @return
	 * @throws SQLException 
	 */
	public List<Function> getScriptFunctions( int scriptId ) throws SQLException
	{
		List<Function> result;

		result = new ArrayList<>();

		final String query = "SELECT * FROM " + tableName + " WHERE script_id=? ORDER BY title";

		try(PreparedStatement ps = con.prepareStatement( query )) {
			ps.setInt( 1, scriptId );

			try(ResultSet rs = ps.executeQuery()) {
				while( rs.next() )
					result.add( getFromRS( rs ) );
			}
		}

		return result;
	}

	/**
	 * Удаление функций, принадлежащих скрипту с указанным id
	 * @param scriptId id скрипта
	 * @throws SQLException
	 */
	public void deleteScriptFunctions( int scriptId ) throws SQLException
	{
		// This statement removes only script_function rows. Rows in script_function_event_type
		// that reference them are not touched here.
		final String query = "DELETE FROM " + tableName + " WHERE script_id=?";
		try(PreparedStatement ps = con.prepareStatement( query )) {
			int index = 1;
			ps.setInt( index++, scriptId );
			ps.executeUpdate();
		}
	}

	/**
	 * Очистить кеш функций.
	 */
	public static void resetFunctionCache()
	{
		functionCache.clear();
	}

	/**
	 * Получить функции скрипта, обрабатывающие указанное событие. Результат кешируется.
	 * @param scriptId id скрипта
	 * @param moduleId id модуля
	 * @param pluginId id плагина, используется при moduleId=0
	 * @param eventId id события
	 * @throws SQLException
	 */
	public List<Function> getEventProcessFunctions( int scriptId, int moduleId, int pluginId, int eventId )
		throws SQLException
	{
		String midString = String.valueOf( moduleId );
		// Example: moduleId 0 with pluginId 3 gives "p3". moduleId 0 with pluginId 0 stays "0".
		// moduleId 5 gives "5" whatever pluginId is.
		if( moduleId == 0 && pluginId > 0 )
			midString = "p" + pluginId;

		// Example: script 12, plugin 3, event 7 gives the key "12_p3_7". An empty result is cached
		// too, so an event with no handlers is not queried again.
		String key = scriptId + "_" + midString + "_" + eventId;
		List<Function> result = functionCache.get( key );
		if( result == null ){
			List<Function> newResult = new ArrayList<>();
			final String query = "SELECT script_function.* FROM script_function, script_function_event_type WHERE script_function.id=script_function_event_type.fid AND script_function.script_id=? AND script_function_event_type.mid=? AND script_function_event_type.event_id=? ORDER BY script_function.id";
			try(PreparedStatement ps = con.prepareStatement( query )){
				int index = 1;
				ps.setInt( index++, scriptId );
				ps.setString( index++, midString );
				ps.setInt( index++, eventId );
				try(ResultSet rs = ps.executeQuery()){
					while( rs.next() )
						newResult.add( getFromRS( rs ) );
				}
			}

			// Two threads can both miss the cache and both query. putIfAbsent keeps whichever list
			// was stored first, and the other thread returns that list instead of its own.
			result = functionCache.putIfAbsent( key, newResult );
			if( result == null )
				result = newResult;
		}

		return result;
	}

	/**
	 * Получить функции, обрабатывающие события с нечисловым id.
	 * @throws SQLException
	 */
	public List<Function> getEventProcessFunctions() throws SQLException
	{
		List<Function> result = new ArrayList<>();
		// Under MySQL cast rules, an id like "abc" is not all digits and casts to 0, so it
		// matches. "12abc" casts to 12 and is excluded. This query is neither cached nor ordered,
		// and it is not limited to one script.
		final String query = "SELECT script_function.* FROM script_function, script_function_event_type WHERE script_function.id=script_function_event_type.fid AND script_function_event_type.event_id NOT REGEXP '^[0-9]+$' AND CAST(script_function_event_type.event_id AS SIGNED INTEGER)=0";
		try(PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery()){
			while( rs.next() )
				result.add( getFromRS( rs ) );
		}
		return result;
	}

	/**
	 * Получить список типов событий, на которые реагирует функция, из БД.
	 * @param function функция, для которой загружаются типы событий
	 * @throws SQLException
	 */
	private void loadEventTypes( Function function ) throws SQLException
	{
		final String query = "SELECT mid, event_id FROM script_function_event_type WHERE fid=?";
		try(PreparedStatement ps = con.prepareStatement( query )){
			ps.setInt( 1, function.getId() );
			List<String> eventTypes = new ArrayList<>();
			try(ResultSet rs = ps.executeQuery()){
				while (rs.next()){
					// Example: mid "p3" and event_id "7" become "p3_7", the same form that
					// updateEventTypes splits when writing links back.
					eventTypes.add( rs.getString( 1 ) + "_" + rs.getString( 2 ) );
				}
			}
			function.setEventTypeIdList( eventTypes );
		}
	}

	/**
	 * Записать список типов событий, на которые реагирует функция, в БД.
	 * @param function функция, для которой записываются типы событий
	 * @throws SQLException
	 */
	private void updateEventTypes( Function function ) throws SQLException
	{
		// Deleting first and then inserting replaces the whole link set. An empty list leaves the
		// function with no links.
		String query = "DELETE FROM script_function_event_type WHERE fid=?";
		try(PreparedStatement ps = con.prepareStatement( query )){
			ps.setInt( 1, function.getId() );
			ps.executeUpdate();
		}

		query = "INSERT INTO script_function_event_type (fid, mid, event_id) VALUES (?,?,?)";
		try(PreparedStatement ps = con.prepareStatement( query )){
			// fid is bound once and reused for every insert; only parameters 2 and 3 change per
			// item.
			ps.setInt( 1, function.getId() );
			String[] mid_event;
			for( String eventTypeId : function.getEventTypeIdList() ){
				// Items are split at the first underscore only; items without one are skipped
				// silently.
				mid_event = eventTypeId.split( "_", 2 );
				if( mid_event.length == 2 ){
					ps.setString( 2, mid_event[0] );
					ps.setString( 3, mid_event[1] );
					ps.executeUpdate();
				}
			}
		}
	}

	public Revision getRevisionProperties( int id ) throws SQLException
	{
		// Stays null when no row has this id.
		Revision revision = null;

		String query = "SELECT id, user_id, change_time FROM " + tableName + " WHERE id=?";
		try(PreparedStatement ps = con.prepareStatement( query)){
			ps.setInt( 1, id );
			try(ResultSet rs = ps.executeQuery()){
				if( rs.next() ){
					int userId = rs.getInt( "user_id" );
					revision = new Revision()
						.setId( rs.getInt( "id" ) )
						.setUserId( userId )
						.setUserName( UserMap.getUser( userId ).getName() )
						.setTimeRevision( rs.getTimestamp( "change_time" ) )
					;
				}
			}
		}
		return revision;
	}

	/**
	 * Запись отчёта о выполнении скрипта в БД и генерация алармов, если необходимо.
	 * @param connectionSet набор соединений с БД
	 * @param time время начала вызова скрипта
	 * @param contractId id договора
	 * @param functionName имя процедуры
	 * @param out стандартный вывод скрпта
	 * @param error вывод с ошибками
	 * @param ex исключения
	 * @param processTime время выполнения скрипта
	 */
	public static void logFunctionProcess( final DefaultServerSetup setup, final ConnectionSet connectionSet, final Calendar time, final int contractId, final String functionName, final String out, final String error, final String ex, final String warnings, final long processTime, final Logger logger )
	{
		// The initial capacity is the combined length of out and error plus 700 for headers and
		// the other sections. Because length() is called on out and error, neither may be null.
		final StringBuffer report = new StringBuffer( out.length() + error.length() + 700 );

		report.append( "GENERATE_TIME: " );
		report.append( TimeUtils.format( time, "dd.MM.yy HH:mm:ss" ) );
		report.append( "\nEXECUTION_STOP_TIME: " );
		report.append( TimeUtils.format( new GregorianCalendar(), "dd.MM.yy HH:mm:ss" ) );
		report.append( "\nPROCESS_TIME: " );
		report.append( processTime );
		report.append( "\n\nOUT:\n" );
		report.append( out );
		if( Utils.notBlankString( error ) ){
			report.append( "\n\nERROR:\n" );
			report.append( error );
		}
		if( Utils.notBlankString( ex ) ){
			report.append( "\n\nEXCEPTIONS:\n" );
			report.append( ex );
		}
		if( Utils.notBlankString( warnings ) ){
			report.append( "\n\nWARNINGS:\n" );
			report.append( warnings );
		}

		// The table name comes from ServerUtils, built from the base name and the call start time.
		// The same time therefore picks both the table and the stored timestamp.
		final String tableName = ServerUtils.getMonthTableName( "log_function_process", time.getTime() );
		final Connection trashCon = connectionSet.getTrashConnection( tableName, 1 );

		try{
			// если таблица не существует, то необходимо её создать
			if( !ServerUtils.tableExists( trashCon, tableName ) ){
				String	query	= "CREATE TABLE IF NOT EXISTS " + tableName +
									" ( id INT AUTO_INCREMENT NOT NULL, cid INT NOT NULL, "
									+ " time DATETIME NOT NULL, title VARCHAR(250) NOT NULL, "
									+ " data TEXT NOT NULL, PRIMARY KEY id(id), KEY cid (cid) )";

				ServerUtils.checkAndCreatePeriodicTableName( trashCon, tableName, query );
			}

			// The stored time is the call start time. The stop time appears only inside the report
			// text.
			final String query = "INSERT INTO " + tableName + " (cid, time, title, data) VALUES (?, ?, ?, ?)";
			try(PreparedStatement ps = trashCon.prepareStatement( query )){
				ps.setInt( 1, contractId );
				ps.setTimestamp( 2, TimeUtils.convertCalendarToTimestamp( time ) );
				ps.setString( 3, functionName );
				ps.setString( 4, report.toString() );

				ps.executeUpdate();
			}

			// если при выполнении была обнаружена ошибка, то генерируем аларм
			if( Utils.notBlankString( ex ) || Utils.notBlankString( warnings ) ){

				// The contract header is inserted after the report has been saved, so only the
				// alarm text carries it.
				if( contractId > 0 ){
					Contract contract = ContractDao.getContract( connectionSet.getConnection(), contractId );
					if( contract != null )
						report.insert( 0, "Contract " + contract.getTitle() + "\n" );
					else
						report.insert( 0, "Contract id " + contractId + "\n" );
				}

				final String key = "bgbs.contract.script.error";
				AlarmSender.sendAlarm( key, 0L, "Ошибка работы BGBS скрипта", report.toString() );
			}

		} catch( Exception exc ) {
			logger.error( exc.getMessage(), exc );
		}
	}

	@Override
	protected Function getFromRS( ResultSet rs )
		throws SQLException
	{
		Function function = new Function()
			.setId( rs.getInt( "id" ) )
			.setTitle( rs.getString( "title" ) )
			.setScript( rs.getString( "code" ) )
			.setScriptId( rs.getInt( "script_id" ) )
			.setUserId( rs.getInt( "user_id" ) )
			.setTimeRevision( rs.getTimestamp( "change_time" ) );
		// This costs one extra query per loaded function, which also applies to every list query.
		loadEventTypes( function );
		return function;
	}

	@Override
	protected void updateImpl( Function function )
		throws SQLException
	{
		// The order of these column names must match the order of the setX calls below.
		List<String> fields = Arrays.asList( "script_id", "title", "code", "user_id" );
		try (PreparedStatement ps = prepareStatement( function, fields )){
			int index = 1;

			ps.setInt( index++, function.getScriptId() );
			ps.setString( index++, function.getTitle() );
			ps.setString( index++, function.getScript() );
			ps.setInt( index++, function.getUserId() );

			executeUpdate( function, index, ps );

			// The saved row is re-read so the bean carries the stored change_time. The links are
			// then rewritten using function.getId() as fid.
			function.setTimeRevision( get( function.getId() ).getTimeRevision() );
			updateEventTypes( function );
		}
	}
}
