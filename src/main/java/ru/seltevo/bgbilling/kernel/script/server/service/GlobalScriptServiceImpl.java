/*
 * Web service that manages global script links and runs the linked scripts on demand, logging each
 * run. executeGlobalScriptParams loads the link and runs its class through GlobalScriptInvoker,
 * with the script's output and error streams captured in memory. It then writes a report into the
 * current month's log table through GlobalScriptLogDao and returns that report. The log queries
 * pick the monthly table from the period's start date and open a separate pooled connection for
 * that table. Link operations go through getLinkDao().
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptInvoker;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptLogDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService")
public class GlobalScriptServiceImpl
	extends AbstractService
	implements GlobalScriptService
{
	private GlobalScriptLinkDao linkDao = null;
	private GlobalScriptLinkDao getLinkDao()
	{
		return Optional.ofNullable( this.linkDao ).orElse( this.linkDao = new GlobalScriptLinkDao( getConnection() ) );
	}
	
	
	@Override
	public void updateGlobalScriptLink(GlobalScriptLink gsl) throws BGException
	{
		tryCall(() -> getLinkDao().update( gsl ) );
	}
	@Override
	public GlobalScriptLink getGlobalScriptLink(int id) throws BGException
	{
		return tryReturn( () -> getLinkDao().get(id) );
	}
	
	@Override
	public List<GlobalScriptLink> getGlobalScriptLinkList() throws BGException
	{
		return tryReturn( () -> getLinkDao().getList() );
	}
	
	@Override
	public void deleteGlobalScriptLink(int id) throws BGException
	{
		tryCall(() -> getLinkDao().delete( id ));
	}
	
	
	@Override
	public String executeGlobalScript(int id) throws BGException
	{
		// This is the parameterised call with a null parameter map.
		return executeGlobalScriptParams( id, null );
	}
	


	@Override
	public String executeGlobalScriptParams(int id, ParameterMap params)
			throws BGException
	{
		return tryReturn( () -> {
			GlobalScriptLink gsl = getLinkDao().get( id );
		
			// An unknown link id is rejected before any output is captured.
			if( gsl == null )
				throw new BGIllegalArgumentException();
		
			// out and err are handed to the script, while ex collects the stack trace of anything
			// it throws.
			ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(outBaos);
			ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
			PrintStream err = new PrintStream(errBaos);
			ByteArrayOutputStream exBaos = new ByteArrayOutputStream();
			PrintStream ex = new PrintStream(exBaos);
				
			// Taken before the run and passed to writeLog as finishTime, so the logged process
			// time spans from here until the log is written.
			Calendar now = new GregorianCalendar();
			// Any Throwable is caught, so a failing script still produces a stored report and a
			// returned result. The trace also goes to the server's standard error.
			try
			{
				GlobalScriptInvoker.invoke( gsl.getClassName(), getConnectionSet(), out, err, params );
			}
			catch( Throwable e )
			{
				e.printStackTrace(ex);
				e.printStackTrace();
			}
			
			// The table is chosen by the date when logging starts, not by the start time in now.
			String tableName = ServerUtils.getMonthTableName( GlobalScriptLogDao.prefixNameTable, new GregorianCalendar().getTime() );
			// The connection comes from the pool chosen for this table name and is closed once the
			// log is written.
			try( Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName); )
			{
				GlobalScriptLogDao logDao = new GlobalScriptLogDao( trashCon, tableName );
				return logDao.writeLog( gsl.getTitle(), outBaos.toString(), errBaos.toString(), exBaos.toString(), now );
			}
		});
	}
	
	@Override
	public String getInterfaceName()
	{
		return GlobalScript.class.getName();
	}

	
	@Override
	public String getSuperclassName()
	{
		return GlobalScriptBase.class.getName();
	}

	/**
	 * Получить список логов выполнения скриптов за указанный период
	 * @param period период
	 * @param scriptName имя скрипта
	 * @param pageHolder настройка страницы (можно передать NULL)
	 * @return возвращает список логов
	 * @throws BGException 
	 */
	@Override
	public List<GlobalScriptLog> getGlobalScriptLogList(Period period, String scriptName, Holder<Page> pageHolder) throws BGException
	{
		return tryReturn( () -> {
			// Only the month of the start date selects the table, so rows from other months in a
			// longer period are not read.
			String tableName = ServerUtils.getMonthTableName( GlobalScriptLogDao.prefixNameTable, period.getDateFrom() );
			
			try(Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName))
			{
				GlobalScriptLogDao logDao = new GlobalScriptLogDao( trashCon, tableName );
				// A null holder passes a null page on to the DAO.
				return logDao.getScriptLogList( period, scriptName, pageHolder != null ? pageHolder.value : null );
			}
		});
	}
	
	
	/**
	 * Получить все названия скриптов.
	 * @param period период
	 * @return возвращает список названий скриптов
	 * @throws BGException
	 */
	@Override
	public List<String> getScriptLogTitleList(Period period) throws BGException
	{
		return tryReturn( () -> {
			// Here a missing start date is an error, while the DAO's log list returns an empty
			// list for it.
			if(period == null || period.getDateFrom() == null)
				throw new BGIllegalArgumentException();
			 
			String tableName = ServerUtils.getMonthTableName( GlobalScriptLogDao.prefixNameTable, period.getDateFrom() );
			
			// Title reading uses the trash-or-slave pool, whereas the log list and log writing use
			// trash-or-master.
			try(Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool(tableName))
			{
				GlobalScriptLogDao logDao = new GlobalScriptLogDao( con, tableName );
				return logDao.getScriptLogTitleList( period );
			}
		});
	}

}
