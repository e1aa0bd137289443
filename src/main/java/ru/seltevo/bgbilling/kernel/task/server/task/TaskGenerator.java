/*
 * Turns source ids and hours into rows of the task_load and task_proccess tables, adding or
 * deleting one row per source and hour. All queries are prepared statements held in fields and
 * bound to one connection, so either the connection constructor or executeTask must prepare them
 * before any public add or delete method runs. The scheduled run in executeTask queues one
 * task_load row per active source for the hour before the operating time. The public loadTask,
 * loadTaskAll and processTask methods take a date and a list of hour strings, set each valid hour
 * in turn and dispatch to the single-row or per-module helpers. Each timestamp is cut to the whole
 * hour before it is written or matched.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class TaskGenerator extends TaskBase
{
	/**
	 * Written to the count column of every task_load row this class inserts.
	 */
	private static final int COUNT = 3;	

	/**
	 * Action codes for the dispatch methods; any other value makes them skip every hour without
	 * touching the database.
	 */
	public static final int ACTION_ADD = 0;
	public static final int ACTION_DEL = 1;	
	
	/**
	 * Prepared by createPreparedStatements on one connection and reused by every method; each new
	 * call to createPreparedStatements replaces all six.
	 */
	private PreparedStatement psSelectSourceList = null;
	private PreparedStatement psSelectSourceListMid = null;	
	private PreparedStatement psInsertTaskLoad = null;
	private PreparedStatement psInsertTaskProccess = null;	
	private PreparedStatement psDeleteTaskProccess = null;	
	private PreparedStatement psDeleteTaskLoad = null;		
	
	/**
	 * Set by initTask; when false, the source list used by the scheduled run is limited to source
	 * types 1 and 2.
	 */
	private boolean generateForAll = false;
	
	@Override
	public String getDescription()
    {
		return defaultDescription + "Задача загрузки логов с источников. Генерировать для всех: "+generateForAll+".";
    }	
	
	public TaskGenerator()
	{
	}
	
	/**
	 * Prepares the statements on the caller's connection so the public methods can run outside
	 * executeTask. A failure is only printed, which leaves the statements null.
	 */
	public TaskGenerator(Connection con)
	{
		
		try
		{
			createPreparedStatements(con);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	protected void executeTask()
	{
		// The pooled connection is closed in finally, so statements prepared on it are usable only
		// during this run.
		Connection con = setup.getDBConnectionFromPool();
		
		try
		{
			createPreparedStatements(con);
			
			Calendar time = getOperatingTime();
			
			// Steps back one hour: an operating time of 10:15 queues a row stamped 09:00 once the
			// minutes are cleared.
			time.add(Calendar.HOUR_OF_DAY, -1);
			

			
			loadTaskAdd(time);
			
		}
		catch(Exception e)
		{
			getLogger().error(e.getMessage(), e);
			return;
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}
	
	private void createPreparedStatements( Connection con ) throws SQLException
	{
		String query;
		
		// A source counts as active on a date when each bound is missing or encloses it; the same
		// date is bound to both placeholders.
		query = "SELECT id FROM source WHERE ( isNull(date1) or date1<=? ) AND ( isNull(date2) or date2>=? ) ";
		
		// The filter is fixed at preparation time, so generateForAll must already be set by
		// initTask when this runs.
		if(!generateForAll)
		{
			query = query + "AND source_type IN ( 1, 2 )";			
		}

		psSelectSourceList = con.prepareStatement(query);		
		
		// Same date window as above but limited to one module and never filtered by source type.
		query = "SELECT id FROM source WHERE ( isNull(date1) or date1<=? ) AND ( isNull(date2) or date2>=? ) and mid=?";
		
		psSelectSourceListMid = con.prepareStatement(query);		
		
		query = "INSERT INTO task_load ( dt, param, count ) VALUES ( ?, ?, ? )";
		
		psInsertTaskLoad = con.prepareStatement(query);
		
		query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )";
		
		psInsertTaskProccess = con.prepareStatement(query);			
		
		query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?";
		
		psDeleteTaskProccess = con.prepareStatement(query);			
		
		query = "DELETE FROM task_load WHERE dt=? AND param=?";				
		
		psDeleteTaskLoad = con.prepareStatement(query);		
	}
	
	/**
	 * Adds or deletes task_load rows for one source at each listed hour of the given date. A null
	 * date or list does nothing.
	 */
	public void loadTask(int action, Date date, int sourceID, List<String> hourss)
	{	
		if (date==null || hourss==null)
        {
            return;
        }
		
		Calendar calendar = new GregorianCalendar();
		
		calendar.setTime(date);
		
        for (int h = 0; h < hourss.size(); h++)
		{
			// Only hours 0 to 23 pass; any value the parse turns into -1, and values such as 24,
			// are skipped without an error.
			int hh = Utils.parseInt(hourss.get(h), -1);
			
			if((hh <= -1) || (hh >= 24))
			{
				continue;
			}
			
			// Only the hour changes; minutes and seconds carried over from the date are cleared
			// later, when the row is written.
			calendar.set(Calendar.HOUR_OF_DAY, hh);					
				
			switch(action)
			{
				case ACTION_ADD:	
					loadTaskAdd(calendar, sourceID);
				break;
				
				case ACTION_DEL:
					loadTaskDelete(calendar, sourceID);				
				break;
				
				default:
			}
		}		
	}	
	
	/**
	 * Same as loadTask, but each hour applies to every source of the module that is active on the
	 * date; hour strings are trimmed before parsing.
	 */
	public void loadTaskAll(int action, Date date, int moduleId, List<String> hours)
	{	
		if (date==null || hours==null)
		{
			return;
		}
		
		Calendar calendar = new GregorianCalendar();
		
		calendar.setTime(date);
		
		for (int h = 0; h < hours.size(); h++)
		{
			String hValue = hours.get(h).trim();
			int hh = Utils.parseInt(hValue, -1);
			
			if((hh <= -1) || (hh >= 24))
			{
				continue;
			}
			
			calendar.set(Calendar.HOUR_OF_DAY, hh);					
				
			switch(action)
			{
				case ACTION_ADD:	
					loadTaskAllAdd(calendar, moduleId);
				break;
				
				case ACTION_DEL:
					loadTaskAllDelete(calendar, moduleId);				
				break;
				
				default:
			}
		}		
	}
	
	/**
	 * Used only by the scheduled run: queues one task_load row for each source returned by the
	 * date-filtered source list.
	 */
	private void loadTaskAdd(Calendar  date)
	{
		if(date == null)
		{
			return;
		}
		
		// A java.sql.Date compares by date only, so the hour plays no part in choosing sources.
		java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );
		
		try
		{	
			psSelectSourceList.setDate(1, sqlDate);
			psSelectSourceList.setDate(2, sqlDate);
			
			try (ResultSet rs = psSelectSourceList.executeQuery())
			{				
				while (rs.next())
				{	
					loadTaskAdd( date, rs.getInt(1) );
				}		
			}
		}
		catch(Exception ex){ ex.printStackTrace(); }
	}
	
	/**
	 * Inserts one task_load row at the whole hour of date, with the source id as param; errors are
	 * printed, not thrown.
	 */
	public void loadTaskAdd( Calendar date, int sourceID )
	{		
		if(date == null)
		{
			return;
		}
		try
		{
			// Works on a clone, so the caller's calendar keeps its minutes for later hours in the
			// loop.
			date = clearMinSecMillisec(date);
			
			psInsertTaskLoad.setTimestamp(1, new Timestamp( date.getTime().getTime() ) );	
			psInsertTaskLoad.setInt(2, sourceID);	
			psInsertTaskLoad.setInt(3, TaskGenerator.COUNT);
			psInsertTaskLoad.executeUpdate();		
		}	
		catch(Exception ex){ ex.printStackTrace(); }
	}
	
	/**
	 * Binds the timestamp and count once, then changes only the source id for each matching
	 * source. JDBC keeps bound parameters across executions, so each insert reuses them.
	 */
	public void loadTaskAllAdd( Calendar date, int moduleId )
	{		
		if(date == null)
		{
			return;
		}
		
		try
		{
			// Taken before the clearing, but only the date part matters to the source query.
			java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );

			date = clearMinSecMillisec(date);			
			
			Timestamp time = new Timestamp( date.getTime().getTime() );
	
			psInsertTaskLoad.setTimestamp(1, time );	
			psInsertTaskLoad.setInt(3, TaskGenerator.COUNT );	

			psSelectSourceListMid.setDate(1, sqlDate);
			psSelectSourceListMid.setDate(2, sqlDate);			
			psSelectSourceListMid.setInt(3, moduleId);			
			
			try (ResultSet rs = psSelectSourceListMid.executeQuery())
			{				
				while (rs.next())
				{	
					psInsertTaskLoad.setInt(2, rs.getInt(1));
					psInsertTaskLoad.executeUpdate();		
				}		
			}
		}
		catch(Exception ex){ ex.printStackTrace(); }
	}
	
	/**
	 * Deletes the task_load row for this source at the whole hour, for example 14:37:12 matches
	 * rows stored at 14:00:00.
	 */
	public void loadTaskDelete(Calendar date, int source_id)
	{
		if(date == null)
		{
			return;
		}
		
		try
		{
			date = clearMinSecMillisec(date);
	
			Timestamp time = new Timestamp( date.getTime().getTime() );
			
			psDeleteTaskLoad.setTimestamp(1, time);
			psDeleteTaskLoad.setInt(2, source_id);
			psDeleteTaskLoad.executeUpdate();	
		}
		catch(Exception ex){ ex.printStackTrace(); }
	}	
	
	/**
	 * Binds the timestamp once and changes only the source id for each source of the module active
	 * on the date, deleting one task_load row per source.
	 */
	public void loadTaskAllDelete(Calendar date, int moduleId)
	{
		if(date == null)
		{
			return;
		}
		
		try
		{
			java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );
					
			date = clearMinSecMillisec(date);

			Timestamp time = new Timestamp( date.getTime().getTime() );
			
			psDeleteTaskLoad.setTimestamp(1, time );		
			
			psSelectSourceListMid.setDate(1, sqlDate);
			psSelectSourceListMid.setDate(2, sqlDate);			
			psSelectSourceListMid.setInt(3, moduleId);		
			
			try (ResultSet rs = psSelectSourceListMid.executeQuery())
			{				
				while (rs.next())
				{	
					psDeleteTaskLoad.setInt(2, rs.getInt(1));
					psDeleteTaskLoad.executeUpdate();			
				}		
			}		
		}
		catch(Exception e){ e.printStackTrace(); }
	}	
	
	/**
	 * Adds or deletes task_proccess rows for one module and one source id at each listed hour.
	 * Invalid hours are skipped as in loadTaskAll.
	 */
	public void processTask(int action, Date date, int moduleId, int sourceID, List<String> hours)
	{	
		if (date==null || hours==null)
        {
            return;
        }
		
		Calendar calendar = new GregorianCalendar();
		
		calendar.setTime(date);
		
        for (int h = 0; h < hours.size(); h++)
		{
			String value = hours.get(h).trim();
			int hh = Utils.parseInt(value, -1);
			
			if((hh <= -1) || (hh >= 24))
			{
				continue;
			}
			
			calendar.set(Calendar.HOUR_OF_DAY, hh);					
				
			switch(action)
			{
				case ACTION_ADD:	
					processTaskAdd(calendar, moduleId, sourceID);
				break;
				
				case ACTION_DEL:
					processTaskDelete(calendar, moduleId, sourceID);				
				break;
				
				default:
			}
		}		
	}		
	
	/**
	 * Like the method above, but each hour applies to every source of the module active on the
	 * date.
	 */
	public void processTask(int action, Date date, int moduleId, List<String> hours)
	{	
        if (date==null || hours==null)
        {
            return;
        }
		
		Calendar calendar = new GregorianCalendar();
		
		calendar.setTime(date);
		
        for (int h = 0; h < hours.size(); h++)
		{
			String value = hours.get(h).trim();
			int hh = Utils.parseInt(value, -1);
			
			if((hh <= -1) || (hh >= 24))
			{
				continue;
			}
			
			calendar.set(Calendar.HOUR_OF_DAY, hh);	
				
			switch(action)
			{
				case ACTION_ADD:	
					processTaskAdd(calendar, moduleId);
				break;
				
				case ACTION_DEL:
					processTaskDelete(calendar, moduleId);				
				break;
				
				default:
			}
		}		
	}
	
	/**
	 * Looks up the module's active sources for the date and inserts one task_proccess row for
	 * each.
	 */
	public void processTaskAdd( Calendar date, int moduleId )
	{
		if(date == null)
		{
			return;
		}
			
		try
		{
			java.sql.Date sqlDate = new java.sql.Date(date.getTime().getTime());
			
			psSelectSourceListMid.setDate(1, sqlDate);
			psSelectSourceListMid.setDate(2, sqlDate);
			psSelectSourceListMid.setInt(3, moduleId);
			
			try (ResultSet rs = psSelectSourceListMid.executeQuery())
			{
				while(rs.next())
				{					
					processTaskAdd( date, moduleId, rs.getInt(1) );
				}
			}
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Inserts one task_proccess row keyed by module, whole-hour timestamp and param; the
	 * per-module callers pass a source id as param.
	 */
	public void processTaskAdd( Calendar date, int moduleId, int param )
	{
		if(date == null)
		{
			return;
		}
		
		try
		{
			date = clearMinSecMillisec(date);
			
			psInsertTaskProccess.setInt(1, moduleId);
			psInsertTaskProccess.setTimestamp(2, new Timestamp( date.getTime().getTime() ) );	
			psInsertTaskProccess.setInt(3, param);	
			psInsertTaskProccess.executeUpdate();	
		}
		catch(Exception ex){ ex.printStackTrace(); }					
	}	
	
	/**
	 * Deletes the task_proccess row for each source of the module that is active on the date.
	 */
	public void processTaskDelete( Calendar date, int moduleId )
	{
		if(date == null)
		{
			return;
		}
		
		try
		{
			java.sql.Date sqlDate = new java.sql.Date(date.getTime().getTime() );
			
			psSelectSourceListMid.setDate(1, sqlDate);
			psSelectSourceListMid.setDate(2, sqlDate);
			psSelectSourceListMid.setInt(3, moduleId);
			
			try (ResultSet rs = psSelectSourceListMid.executeQuery())
			{
				while(rs.next())
				{
					processTaskDelete( date, moduleId, rs.getInt(1) );
				}
			}
		}
		catch(Exception e){ e.printStackTrace(); }		
	}
	
	/**
	 * The delete matches the exact triple, so it removes only rows written with the same
	 * hour-truncated timestamp.
	 */
	public void processTaskDelete( Calendar date, int moduleId, int param )
	{
		if(date == null)
		{
			return;
		}
		
		try
		{
			date = clearMinSecMillisec(date);

			Timestamp time = new Timestamp( date.getTime().getTime() );
			
			psDeleteTaskProccess.setInt(1, moduleId);
			psDeleteTaskProccess.setTimestamp(2, time);
			psDeleteTaskProccess.setInt(3, param);
			psDeleteTaskProccess.executeUpdate();			
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
    /**
     * Returns a clone whose minute, second and millisecond fields are cleared, so it reads as zero
     * on getTime. 14:37:12.500 becomes 14:00:00.000.
     */
    private Calendar clearMinSecMillisec( Calendar time )
    {
		Calendar dateHH = (Calendar)time.clone();
        dateHH.clear(Calendar.MILLISECOND);
        dateHH.clear(Calendar.SECOND);
        dateHH.clear(Calendar.MINUTE);		
		return dateHH;
    }

	@Override
	protected boolean initTask()
	{
        // A missing key falls back to -1, so generation is limited to source types 1 and 2 unless
        // the setting is a positive number.
        generateForAll = taskSetup.getInt("generate.for.all", -1) > 0;
        
		return true;
	}
}
