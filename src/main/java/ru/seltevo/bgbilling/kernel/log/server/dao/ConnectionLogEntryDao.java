/*
 * Stores and reads connection log entries in tables split by module and month; each table name is
 * derived from an entry's time and the module id. Inserts go through update and updateImpl. These
 * keep one connection and one prepared INSERT statement for as long as consecutive entries map to
 * the same table, and they create or alter the table whenever the target table changes. The read
 * methods and updateResponseCoords take a connection from connectionSet on every call and map rows
 * with getFromRS. close drops the cached insert state, so the next insert prepares it again.
 */
package ru.seltevo.bgbilling.kernel.log.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;

public class ConnectionLogEntryDao extends BGLogger
	implements AutoCloseable
{
	private final ConnectionSet connectionSet;
	private final int moduleId;

	/**
	 * Connection used only by updateImpl: it is taken on the first insert and reused for later
	 * tables even though it was requested with the first table name; close only clears the
	 * reference and does not close it.
	 */
	private Connection con;
	/**
	 * Table name the cached updatePS was prepared for; null means no statement is cached.
	 */
	private String updateLastTableName;
	private PreparedStatement updatePS;

	public ConnectionLogEntryDao(ConnectionSet connectionSet, int moduleId)
	{
		this.connectionSet = connectionSet;
		this.moduleId = moduleId;
	}

	/**
	 * Maps the current row to a bean: the column "type" goes to logType, and every other column
	 * goes to the property of the same name.
	 */
	protected ConnectionLogEntry getFromRS(ResultSet rs) throws SQLException, BGException
	{
		ConnectionLogEntry result = new ConnectionLogEntry();
		result.setId(rs.getInt("id"));
		result.setApplicationId(rs.getInt("applicationId"));
		result.setDeviceId(rs.getInt("deviceId"));
		result.setDevicePort(rs.getInt("devicePort"));
		result.setConnectionId(rs.getInt("connectionId"));
		result.setTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("time")));
		result.setAcctSessId(rs.getString("acctSessId"));
		result.setLogType(rs.getInt("type"));
		result.setRequestDataLogId(rs.getInt("requestDataLogId"));
		result.setRequestChunkId(rs.getInt("requestChunkId"));
		result.setRequestPosition(rs.getInt("requestPosition"));
		result.setResponseDataLogId(rs.getInt("responseDataLogId"));
		result.setResponseChunkId(rs.getInt("responseChunkId"));
		result.setResponsePosition(rs.getInt("responsePosition"));
		result.setIdentifier(rs.getString("identifier"));
		return result;
	}

	/**
	 * Inserts without committing, leaving the transaction to the caller.
	 */
	public void update(ConnectionLogEntry entry) throws BGException
	{
		try
		{
			updateImpl(entry, false);
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
	}

	public void update(ConnectionLogEntry entry, boolean commit) throws BGException
	{
		try
		{
			updateImpl(entry, commit);
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
	}

	/**
	 * Consecutive entries in the same month reuse updatePS without any table checks; an entry from
	 * another month closes the statement, runs the existence and column checks for the new table,
	 * and prepares again, so alternating months re-prepares on every call.
	 */
	protected void updateImpl(ConnectionLogEntry entry, boolean commit) throws BGException, SQLException
	{
		final Date time = entry.getTime();
		final String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", time, moduleId);
		PreparedStatement ps;
		if(tableName.equals(updateLastTableName))
		{
			ps = updatePS;
		}
		else
		{
			if(updatePS != null)
				updatePS.close();

			// Fetched once per DAO lifetime, or again after close has cleared it.
			if(con == null)
				con = connectionSet.getTrashConnection(tableName, 1);

			if(!ServerUtils.tableExists(con, tableName))
			{
				String createQuery = 
					"CREATE TABLE "+tableName+" ( "+
					"`id` int(11) NOT NULL auto_increment, "+

					"`applicationId` INT " +
					" NOT NULL, " +
	
					"`deviceId` INT " +
					" NOT NULL, " +
	
					"`devicePort` INT " +
					" NOT NULL, " +
	
					"`connectionId` BIGINT " +
					" NOT NULL, " +
	
					"`time` DATETIME " +
					" NOT NULL, " +
	
					"`acctSessId` VARCHAR(50) " +
					" NOT NULL, " +
	
					"`type` INT " +
					" NOT NULL, " +
	
					"`requestDataLogId` INT " +
					" NOT NULL, " +
	
					"`requestChunkId` INT " +
					" NOT NULL, " +
	
					"`requestPosition` INT " +
					" NOT NULL, " +
	
					"`responseDataLogId` INT " +
					" NOT NULL, " +
	
					"`responseChunkId` INT " +
					" NOT NULL, " +
	
					"`responsePosition` INT " +
					" NOT NULL, " +

					"`identifier` VARCHAR(50) NULL, " +

					"PRIMARY KEY `id`  (`id`, `deviceId`), KEY `app-dev-con`(`deviceId`, `time`, `connectionId`, `acctSessId`, `identifier`))/*!50100 PARTITION BY HASH( deviceId ) PARTITIONS 8*/";
				try(Statement stmt = con.createStatement())
				{
					stmt.executeUpdate(createQuery);
				}
			}
			else
			{
				// обновляем таблицу если ещё не обновлена
				if(!ServerUtils.columnExist(con, tableName, "identifier"))
				{
					// Brings a table that lacks the identifier column to the layout of CREATE: it
					// adds the column and rebuilds app-dev-con so that the index also covers
					// identifier.
					String alterQuery = "ALTER TABLE " + tableName + " ADD COLUMN `identifier` VARCHAR(50) NULL , DROP INDEX `app-dev-con`, ADD INDEX `app-dev-con` (`deviceId`, `time`, `connectionId`, `acctSessId`, `identifier`)";
					try(Statement stmt = con.createStatement())
					{
						stmt.executeUpdate(alterQuery);
					}
				}
			}

			String insertQuery =
				"INSERT INTO "+tableName+" (applicationId, deviceId, devicePort, connectionId, time, acctSessId, type, requestDataLogId, requestChunkId, requestPosition, responseDataLogId, responseChunkId, responsePosition, identifier) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// RETURN_GENERATED_KEYS lets ServerUtils.lastInsertId read the auto-increment id back
			// after executeUpdate.
			ps = updatePS = con.prepareStatement(insertQuery, Statement.RETURN_GENERATED_KEYS);
			updateLastTableName = tableName;
		}

		ps.setInt(1, entry.getApplicationId());
		ps.setInt(2, entry.getDeviceId());
		ps.setInt(3, entry.getDevicePort());
		ps.setLong(4, entry.getConnectionId());
		ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(entry.getTime()));
		ps.setString(6, entry.getAcctSessId());
		ps.setInt(7, entry.getLogType());
		ps.setInt(8, entry.getRequestDataLogId());
		ps.setInt(9, entry.getRequestChunkId());
		ps.setInt(10, entry.getRequestPosition());
		ps.setInt(11, entry.getResponseDataLogId());
		ps.setInt(12, entry.getResponseChunkId());
		ps.setInt(13, entry.getResponsePosition());
		ps.setString(14, entry.getIdentifier());
		ps.executeUpdate();
		// The caller gets the new row id in the same bean, which updateResponseCoords and get
		// later need together with deviceId.
		entry.setId(ServerUtils.lastInsertId(ps));

		// JDBC throws on commit when the connection is in auto-commit mode, so the commit is
		// skipped there.
		if(commit && !con.getAutoCommit())
		{
			con.commit();
		}
	}

	/**
	 * Overwrites the response coordinates of an inserted row: coords must hold at least three
	 * values, in the order data log id, chunk id, position. time must fall in the same month as
	 * the entry's insert time so the same table is hit. A missing table returns silently, and
	 * SQLException is thrown unwrapped.
	 */
	public void updateResponseCoords(Date time, int deviceId, int id, int[] coords) throws BGException, SQLException
	{
		final String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", time, moduleId);
		final Connection con = connectionSet.getTrashConnection(tableName, 1);
		if(!ServerUtils.tableExists(con, tableName))
		{
			return;
		}
		final String query = "UPDATE "+tableName+" SET responseDataLogId=?, responseChunkId=?, responsePosition=? WHERE deviceId=? AND id=?";

		try(PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, coords[0]);
			ps.setInt(2, coords[1]);
			ps.setInt(3, coords[2]);
			ps.setInt(4, deviceId);
			ps.setInt(5, id);

			ps.executeUpdate();
		}
	}

	/**
	 * Widens the window before querying. For timeFrom 10:00:00 and timeTo 10:05:00, timeTo becomes
	 * 10:05:03, timeToPlus 10:05:18 and timeFromMinus 09:59:57. A null timeTo becomes the current
	 * time without the 3-second pad, and timeFrom must not be null.
	 */
	public List<ConnectionLogEntry> list(Date timeFrom, Date timeTo, int deviceId, int devicePort, String acctSessId, long connectionId, String identifier) throws BGException
	{
		final List<ConnectionLogEntry> result = new ArrayList<>();
		try
		{
			Calendar calendar = new GregorianCalendar();

			if( timeTo == null )
			{
				timeTo = new Date();
			}
			else
			{
				calendar.setTime(timeTo);
				calendar.add(Calendar.SECOND, 3);
				timeTo = calendar.getTime();
			}

			calendar.setTime(timeTo);
			calendar.add(Calendar.SECOND, 15);
			Date timeToPlus = calendar.getTime();

			calendar.setTime(timeFrom);
			calendar.add(Calendar.SECOND, -3);
			Date timeFromMinus = calendar.getTime();

			// Moves the calendar to midnight on the first day of timeFromMinus's month, so the
			// loop visits that month and each following month up to timeTo; a window that crosses
			// a month end reads both tables.
			TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
			calendar.set(Calendar.DAY_OF_MONTH, 1);

			while(!calendar.getTime().after(timeTo))
			{
				final String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", calendar.getTime(), moduleId);
				final Connection con = connectionSet.getTrashConnection(tableName, 2);
				// Months without a table are skipped instead of failing.
				if(ServerUtils.tableExists(con, tableName))
				{
					// The first branch matches type 1 entries in [timeFromMinus, timeFrom] by
					// acctSessId, or by devicePort when the stored acctSessId is empty, or by
					// identifier. The second branch matches any entry with connectionId in
					// [timeFromMinus, timeToPlus].
					final String query = "SELECT * FROM "+tableName+
						" WHERE deviceId=?"+
							" AND ("+
								"(time>=? AND time<=? AND (acctSessId=? OR ((acctSessId IS NULL OR acctSessId='') AND devicePort=?) OR (identifier IS NOT NULL && identifier=?) ) AND type=?)"+
								" OR"+
								" (time>=? AND time<=? AND connectionId=?)"+
							")";

					try(PreparedStatement ps = con.prepareStatement(query))
					{
						ps.setInt(1, deviceId);

						ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(timeFromMinus));
						ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(timeFrom));
						ps.setString(4, acctSessId);
						ps.setInt(5, devicePort);
						ps.setString(6, identifier);
						// Fixes the type of the first OR branch to 1.
						ps.setInt(7, 1);

						ps.setTimestamp(8, TimeUtils.convertDateToTimestamp(timeFromMinus));
						ps.setTimestamp(9, TimeUtils.convertDateToTimestamp(timeToPlus));
						ps.setLong(10, connectionId);

						try(ResultSet rs = ps.executeQuery())
						{
							while(rs.next())
							{
								result.add(getFromRS(rs));
							}
						}
					}
				}
				calendar.add(Calendar.MONTH, 1);
			}
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
		return result;
	}

	/**
	 * Reads only the table of date's month, and unlike list it does not check whether that table
	 * exists, so a missing table surfaces as a BGException. If several rows match, the last one
	 * wins, and null means no row matched.
	 */
	public ConnectionLogEntry get(int deviceId, Date date, int id) throws BGException
	{
		ConnectionLogEntry result = null;
		try
		{
			final String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", date, moduleId);
			final Connection con = connectionSet.getTrashConnection(tableName, 2);

			final String query = "SELECT * FROM "+tableName + " WHERE deviceId=? AND id=?";

			try(PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, deviceId);
				ps.setInt(2, id);

				try(ResultSet rs = ps.executeQuery())
				{
					while(rs.next())
						result = getFromRS(rs);
				}
			}
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
		return result;
	}

	/**
	 * Searches only the table of date's month, across all devices.
	 */
	public List<ConnectionLogEntry> getByConnectionId(Date date, int connectionId) throws BGException
	{
		final List<ConnectionLogEntry> result = new ArrayList<>();
		try
		{
			final String tableName = ServerUtils.getModuleMonthTableName("connection_log_entry", date, moduleId);
			final Connection con = connectionSet.getTrashConnection(tableName, 2);

			final String query = "SELECT * FROM "+tableName + " WHERE connectionId=?";

			try(PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setLong(1, connectionId);

				try(ResultSet rs = ps.executeQuery())
				{
					while(rs.next())
					{
						ConnectionLogEntry entry = getFromRS(rs);
						result.add(entry);
					}
				}
			}
		}
		catch(SQLException e)
		{
			throw new BGException(e);
		}
		return result;
	}

	@Override
	public void close()
	{
		// Clearing the name forces the next insert to re-run the table checks and prepare a new
		// statement.
		updateLastTableName = null;
		if(updatePS != null)
		{
			try
			{
				updatePS.close();
			}
			catch(SQLException e)
			{
				getLogger().error("error close ConnectionLogEntryDao", e);
			}
			updatePS = null;
		}
		con = null;
	}
}
