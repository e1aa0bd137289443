/*
 * Keeps each contract's traffic totals per range key for a month in one table, and per-day amounts
 * in a separate detail table for each month, then reads them back for reports and lists.
 * setCurrentMonth must run before add, because it fixes the year and month and prepares the
 * statements that add and addDetail reuse; calling it again closes those statements and prepares
 * them for the new month. add and addDetail each update first and insert only when no row matched,
 * retrying when a concurrent insert causes an integrity violation. get, report, listDetail and the
 * two list methods prepare their own queries, and close releases the shared statements.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.inet.common.bean.TrafficRangeDetail;
import ru.seltevo.bgbilling.modules.inet.common.bean.TrafficRangeDetailReport;
import ru.seltevo.bgbilling.modules.inet.common.bean.TrafficRangeDetailValue;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Declares no abstract method; subclasses supply the two protected table-name fields. close
 * releases statements only, never the connection.
 */
public abstract class TrafficRangeDao
	implements AutoCloseable
{
	/** Соединение с БД */
	private final Connection con;

	/** ID модуля */
	private final int moduleId;
	/** Имя таблицы диапазонов */
	protected String tableName;
	/** Префикс имени таблиц с детализацией */
	protected String detailTableNamePrefix;

	/**
	 * Prepared by setCurrentMonth and reused by add on every call; null until setCurrentMonth
	 * first runs.
	 */
	private PreparedStatement selectCounterAndAmountPS;
	private PreparedStatement updateAndSelectAmountPS;
	private PreparedStatement insertPS;
	/**
	 * Prepared lazily by get on first use; its SQL does not depend on the month.
	 */
	private PreparedStatement selectAmountPS;

	/**
	 * Bound to the detail table of the month passed to setCurrentMonth and reused by addDetail.
	 */
	private PreparedStatement updateDetailPS;
	private PreparedStatement insertDetailPS;

	/**
	 * yy and mm are the calendar year and 1-based month (Calendar.MONTH is 0-based, so March gives
	 * mm=3).
	 */
	private Date month;
	private int yy;
	private int mm;
	/**
	 * The second year/month pair, which the select and update accept as an alternative match; the
	 * insert writes only yy and mm.
	 */
	private int nextYy;
	private int nextMm;

	/**
	 * Only stores the arguments. No statement exists until setCurrentMonth runs, so calling add
	 * earlier throws NullPointerException.
	 */
	public TrafficRangeDao(Connection con, int moduleId)
		throws BGException
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	public void setCurrentMonth(Date month)
		throws BGException
	{
		this.month = month;

		Calendar calendar = TimeUtils.convertDateToCalendar(this.month);

		this.yy = calendar.get(Calendar.YEAR);
		this.mm = calendar.get(Calendar.MONTH) + 1;

		TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		this.nextYy = calendar.get(Calendar.YEAR);
		this.nextMm = calendar.get(Calendar.MONTH) + 1;

		try
		{
			// Statements from a previous month are closed before being replaced, because their SQL
			// embeds the old detail table name.
			if (this.insertPS != null)
			{
				this.insertPS.close();
			}

			if (this.updateDetailPS != null)
			{
				this.updateDetailPS.close();
			}

			if (this.insertDetailPS != null)
			{
				this.insertDetailPS.close();
			}

			if (this.updateAndSelectAmountPS != null)
			{
				this.updateAndSelectAmountPS.close();
			}

			if (this.selectCounterAndAmountPS != null)
			{
				this.selectCounterAndAmountPS.close();
			}

			String query;

			// Matches a row for either year/month pair; add reads only the first result row.
			query = "SELECT counter, amount " + "FROM "
					+ this.tableName
					+ " "
					+ "WHERE contractId=? AND treeNodeId=? AND rangeKey=? AND ((yy=? AND mm=?) OR (yy=? AND mm=?))";
			this.selectCounterAndAmountPS = this.con.prepareStatement(query);

			// Raises counter by one and adds delta to amount in a single statement. ORDER BY in a
			// single-table UPDATE is MySQL syntax.
			query = "UPDATE "
					+ this.tableName
					+ " "
					+ "SET counter=counter+1, amount=amount+?, maxAmount=? "
					+ "WHERE contractId=? AND treeNodeId=? AND rangeKey=? AND ((yy=? AND mm=?) OR (yy=? AND mm=?)) ORDER BY yy, mm";
			this.updateAndSelectAmountPS = this.con.prepareStatement(query);

			query = "INSERT INTO "
					+ this.tableName
					+ " ( contractId, treeNodeId, rangeKey, counter, amount, maxAmount, yy, mm ) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
			this.insertPS = this.con.prepareStatement(query);

			// The detail statements target the table for the given month, so checkTables must have
			// created it or executing them fails.
			String detailTableName = ServerUtils.getModuleMonthTableName(this.detailTableNamePrefix, month, this.moduleId);

			query = "UPDATE " + detailTableName + " "
					+ "SET amount=amount+? "
					+ "WHERE contractId=? AND treeNodeId=? AND rangeKey=? AND day=?";
			this.updateDetailPS = this.con.prepareStatement(query);

			query = "INSERT INTO " +
					detailTableName + " (contractId, treeNodeId, rangeKey, day, amount) VALUES (?, ?, ?, ?, ?)";
			this.insertDetailPS = this.con.prepareStatement(query);
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}
	}

	/**
	 * Учесть использование.
	 * @param contractId ID контракта
	 * @param rangeKey ключ диапазона
	 * @param day день месяца
	 * @param delta кол-во трафика за день
	 * @param amountRef массив для получения общего значения использования за месяц
	 * @param amount значение использования для новой записи
	 * @param counter кол-во в диапазоне
	 * @param maxAmount максимальное значение использования
	 * @return кол-во в диапазоне
	 * @throws BGException
	 */
	public int add(final int contractId, final TrafficRangeKey rangeKey,
			final int day, final long delta, final long amountRef[],
			final long amount, int counter, final long maxAmount)
		throws BGException
	{
		// Update first, then re-read counter and amount; a new row is inserted only when nothing
		// matched. Example: a stored row with counter 3, amount 1000 and delta 200 becomes counter
		// 4, amount 1200, so add returns 4 and sets amountRef[0] to 1200. amountRef must have at
		// least one element.
		try
		{
			{
				final PreparedStatement updatePS = this.updateAndSelectAmountPS;

				updatePS.setLong(1, delta);
				updatePS.setLong(2, maxAmount);
				updatePS.setInt(3, contractId);
				updatePS.setLong(4, rangeKey.treeNodeId);
				updatePS.setLong(5, rangeKey.key);
				updatePS.setInt(6, this.yy);
				updatePS.setInt(7, this.mm);
				updatePS.setInt(8, this.nextYy);
				updatePS.setInt(9, this.nextMm);

				// Each pass retries the update first, so a row that another writer inserted
				// concurrently is picked up on the next pass.
				for (int i = 0;; i++)
				{
					if (updatePS.executeUpdate() > 0)
					{
						this.selectCounterAndAmountPS.setInt(1, contractId);
						this.selectCounterAndAmountPS.setLong(2, rangeKey.treeNodeId);
						this.selectCounterAndAmountPS.setLong(3, rangeKey.key);
						this.selectCounterAndAmountPS.setInt(4, this.yy);
						this.selectCounterAndAmountPS.setInt(5, this.mm);
						this.selectCounterAndAmountPS.setInt(6, this.nextYy);
						this.selectCounterAndAmountPS.setInt(7, this.nextMm);

						try (ResultSet rs = this.selectCounterAndAmountPS.executeQuery())
						{
							if (rs.next())
							{
								counter = rs.getInt(1);
								amountRef[0] = rs.getLong(2);
							}
							else
							{
								// The updated row was not found when re-read, so counter is
								// reported as 0 and the month total as just delta.
								counter = 0;
								amountRef[0] = delta;
							}
						}

						break;
					}

					try
					{
						// No row existed, so the caller's counter is incremented and written, and
						// amount (not delta) becomes the stored and returned total.
						counter++;
						amountRef[0] = amount;

						final PreparedStatement insertPS = this.insertPS;

						insertPS.setInt(1, contractId);
						insertPS.setLong(2, rangeKey.treeNodeId);
						insertPS.setLong(3, rangeKey.key);
						insertPS.setLong(4, counter);
						insertPS.setLong(5, amount);
						insertPS.setLong(6, maxAmount);
						insertPS.setInt(7, this.yy);
						insertPS.setInt(8, this.mm);

						insertPS.executeUpdate();
					}
					catch (SQLException e)
					{
						// SQLSTATE class 23 is an integrity constraint violation, such as a
						// duplicate primary key from a concurrent insert. The loop continues while
						// i<=10, so the failed insert at i=11 (the twelfth) is rethrown.
						if (e.getSQLState() != null
								&& e.getSQLState().startsWith("23")
								&& i <= 10)
						{
							continue;
						}

						throw e;
					}

					// The insert succeeded; leave the loop with the incremented counter.
					break;
				}
			}

			// The daily detail is updated on both the update and the insert path, always with
			// delta.
			addDetail(contractId, rangeKey, day, delta);

			return counter;
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}
	}

	/**
	 * Adds amount to the per-day detail row, or inserts the row if absent, with the same
	 * duplicate-key retry as add. Example: an existing day-7 row holding 1000 plus an amount of
	 * 500 becomes 1500; with no row, 500 is inserted.
	 */
	private void addDetail(final int contractId, final TrafficRangeKey key, final int day, final long amount)
		throws SQLException
	{
		final PreparedStatement updatePS = this.updateDetailPS;

		updatePS.setLong(1, amount);
		updatePS.setInt(2, contractId);
		updatePS.setLong(3, key.treeNodeId);
		updatePS.setLong(4, key.key);
		updatePS.setLong(5, day);

		for (int i = 0;; i++)
		{
			if (updatePS.executeUpdate() > 0)
			{
				break;
			}

			try
			{
				final PreparedStatement insertPS = this.insertDetailPS;

				insertPS.setInt(1, contractId);
				insertPS.setLong(2, key.treeNodeId);
				insertPS.setLong(3, key.key);
				insertPS.setLong(4, day);
				insertPS.setLong(5, amount);

				insertPS.executeUpdate();

				break;
			}
			catch (SQLException e)
			{
				if (e.getSQLState() != null
						&& e.getSQLState().startsWith("23") && i <= 10)
				{
					continue;
				}

				throw e;
			}
		}
	}

	/**
	 * Creates the range table, and the detail table for the month of date, when either is missing,
	 * using MySQL DDL. The con and moduleId arguments are used instead of the fields, while both
	 * table-name fields are still read from the instance.
	 */
	public void checkTables(Connection con, Statement stmt, Date date, int moduleId) throws SQLException
	{
		if(!ServerUtils.tableExists(con, tableName))
		{
			// The primary key is contract, tree node, range key, year and month, which is what
			// makes a concurrent duplicate insert in add fail with class 23. The conditional
			// comment adds hash partitioning on contractId into 8 partitions.
			String query = "" +
					"CREATE TABLE `"+tableName+"` ( " +
					"`contractId` INT NOT NULL, " +
					"`treeNodeId` bigint(20) NOT NULL, " +
					"`rangeKey` bigint(20) NOT NULL, " +
					"`amount` bigint(20) NOT NULL, " +
					"`counter` INT NOT NULL, " +
					"`maxAmount` bigint(20) NOT NULL DEFAULT '-1', " +
					"`yy` int(11) NOT NULL, " +
					"`mm` int(11) NOT NULL," +
					"PRIMARY KEY (`contractId`,`treeNodeId`,`rangeKey`,`yy`,`mm`) ) " +
					"/*!50100 PARTITION BY HASH( contractId ) PARTITIONS 8*/";
			stmt.executeUpdate(query);
		}

		String trafficRangeDetailTableName = ServerUtils.getModuleMonthTableName(detailTableNamePrefix, date, moduleId);

		if(!ServerUtils.tableExists(con, trafficRangeDetailTableName))
		{
			// One row per contract, node, range key and day of month, matching the key that
			// addDetail updates.
			String query = "" +
					"CREATE TABLE `"+trafficRangeDetailTableName+"` ( " +
					"`contractId` INT NOT NULL, " +
					"`treeNodeId` bigint(20) NOT NULL, " +
					"`rangeKey` bigint(20) NOT NULL, " +
					"`day` INT NOT NULL, " +
					"`amount` bigint(20) NOT NULL, " +
					"PRIMARY KEY `key`(`contractId`, `treeNodeId`, `rangeKey`, `day`) ) " +
					"/*!50100 PARTITION BY HASH( contractId ) PARTITIONS 8*/";
			stmt.executeUpdate(query);
		}
	}

	/**
	 * Both dates are required and must fall in the same month, because only one month's detail
	 * table is addressed; a null contractIds covers every contract.
	 */
	public void clear(Set<Integer> contractIds, Date dateFrom, Date dateTo)
			throws BGException
	{
		if (dateFrom == null || dateTo == null)
		{
			throw new BGIllegalArgumentException();
		}

		Calendar calendarFrom = new GregorianCalendar();
		calendarFrom.setTime(dateFrom);

		TimeUtils.clear_HOUR_MIN_MIL_SEC(calendarFrom);

		Calendar calendarTo = new GregorianCalendar();
		calendarTo.setTime(dateTo);

		TimeUtils.clear_HOUR_MIN_MIL_SEC(calendarTo);

		if (TimeUtils.compare(calendarFrom, calendarTo, Calendar.MONTH) != 0)
		{
			throw new BGIllegalArgumentException();
		}

		final String detailTableName = ServerUtils
				.getModuleMonthTableName(this.detailTableNamePrefix,
						calendarFrom.getTime(), moduleId);

		// The table name and WHERE clause are shared by the select text and the delete text, so
		// both cover the same rows.
		final StringBuilder sb = new StringBuilder(32);
		sb.append(detailTableName);
		sb.append(" WHERE");

		if (contractIds != null)
		{
			sb.append(" contractId IN (").append(Utils.toString(contractIds))
							.append(") AND");
		}

		// Day-of-month bounds are inclusive: from the 5th to the 20th binds day>=5 AND day<=20.
		sb.append(" day>=? AND day<=?");

		final String querySelect = "SELECT contractId, treeNodeId, rangeKey, SUM(amount) FROM "
				+ sb.toString();
		final String queryDelete = "DELETE FROM " + sb.toString();

		try (PreparedStatement psSelect = this.con
				.prepareStatement(querySelect);
				PreparedStatement psDelete = this.con
						.prepareStatement(queryDelete);)
		{

			psSelect.setInt(1, calendarFrom.get(Calendar.DAY_OF_MONTH));
			psSelect.setInt(2, calendarTo.get(Calendar.DAY_OF_MONTH));

			psDelete.setInt(1, calendarFrom.get(Calendar.DAY_OF_MONTH));
			psDelete.setInt(2, calendarTo.get(Calendar.DAY_OF_MONTH));

			try (ResultSet rs = psSelect.executeQuery())
			{
				while (rs.next())
				{
				}
			}
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
	}

	/**
	 * Reads the row with the latest yy and mm for the key, whatever the current month is, and
	 * stores its amount plus the range's existing delta. With no row, counter and amount become 0
	 * and maxAmount keeps its previous value.
	 */
	public void get(final int contractId, final TrafficRangeKey rangeKey,
			final TrafficRange range)
		throws BGException
	{
		try
		{
			PreparedStatement ps = this.selectAmountPS;

			if (ps == null)
			{
				final String query = "SELECT counter, amount, maxAmount FROM "
						+ this.tableName
						+ " WHERE contractId=? AND treeNodeId=? AND rangeKey=? ORDER BY yy DESC, mm DESC LIMIT 1";
				// Prepared once and cached in the field; setCurrentMonth does not prepare it
				// again.
				ps = this.selectAmountPS = this.con.prepareStatement(query);
			}

			ps.setInt(1, contractId);
			ps.setLong(2, rangeKey.treeNodeId);
			ps.setLong(3, rangeKey.key);

			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					range.counter = rs.getInt(1);
					range.amount = rs.getLong(2) + range.delta;
					range.maxAmount = rs.getLong(3);
				}
				else
				{
					range.counter = 0;
					range.amount = 0L;
				}
			}
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
	}

	/**
	 * Loads the month summaries for the year and month of dateFrom into a map keyed by rangeKey,
	 * then has listDetail attach the daily rows from dateFrom's day to dateTo's day of month. The
	 * month of dateTo is ignored.
	 */
	public void report(int contractId, Long treeNodeId, Date dateFrom,
			Date dateTo, TrafficRangeDetailReport report) throws BGException
	{
		// LinkedHashMap keeps the query's ascending rangeKey order in the final report list.
		final LinkedHashMap<Long, TrafficRangeDetailValue> valueMap = new LinkedHashMap<Long, TrafficRangeDetailValue>();

		final String query = "SELECT rangeKey, amount, counter, maxAmount FROM "
				+ this.tableName
				+ " WHERE contractId=? AND treeNodeId=? AND yy=? AND mm=? ORDER BY rangeKey";

		try (
				PreparedStatement ps = this.con.prepareStatement(query);)
		{
			final Calendar calendar = new GregorianCalendar();

			calendar.setTime(dateFrom);

			int yy = calendar.get(Calendar.YEAR);
			int mm = calendar.get(Calendar.MONTH) + 1;
			int dayFrom = calendar.get(Calendar.DAY_OF_MONTH);

			calendar.setTime(dateTo);

			int dayTo = calendar.get(Calendar.DAY_OF_MONTH);

			ps.setInt(1, contractId);
			// treeNodeId is unboxed here, so a null value throws NullPointerException.
			ps.setLong(2, treeNodeId);
			ps.setLong(3, yy);
			ps.setLong(4, mm);

			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					final long rangeKey = rs.getLong(1);

					final TrafficRangeDetailValue detailValue = new TrafficRangeDetailValue()
							.setRangeKey(rangeKey).setAmount(rs.getLong(2))
							.setMaxAmount(rs.getLong(4));

					valueMap.put(rangeKey, detailValue);
				}
			}

			// calendar now holds dateTo and is passed on to TrafficRangeKey.getHourOfDay.
			listDetail(contractId, treeNodeId, dateFrom, dayFrom, dayTo, calendar, valueMap);

			report.setDetailValueList(new ArrayList<>(valueMap.values()));
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
	}

	/**
	 * Rows arrive sorted by rangeKey and day, so each run of equal rangeKey values is collected
	 * into one new list that replaces that value's detail list. If the month's detail table is
	 * missing, no list is set.
	 */
	private void listDetail(final int contractId, final long treeNodeId,
			final Date dateFrom, final int dayFrom, final int dayTo,
			final Calendar calendar,
			final LinkedHashMap<Long, TrafficRangeDetailValue> valueMap)
		throws BGException, SQLException
	{
		final String tableName = ServerUtils.getModuleMonthTableName(
				this.detailTableNamePrefix, dateFrom, moduleId);

		if( !ServerUtils.tableExists( this.con, tableName ))
			return;

		final String query = "SELECT rangeKey, day, amount FROM "
				+ tableName
				+ " WHERE contractId=? AND treeNodeId=? AND day>=? AND day<=? ORDER BY rangeKey, day";

		try (PreparedStatement ps = this.con.prepareStatement(query);)
		{

			ps.setInt(1, contractId);
			ps.setLong(2, treeNodeId);
			ps.setLong(3, dayFrom);
			ps.setLong(4, dayTo);

			// -1 serves as the no-group-yet marker, so the first row always starts a group.
			long currentRangeKey = -1;
			List<TrafficRangeDetail> currentValueList = null;

			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					final long rangeKey = rs.getLong(1);
					final int day = rs.getInt(2);
					final long amount = rs.getLong(3);

					if (currentRangeKey != rangeKey)
					{
						currentValueList = null;

						final TrafficRangeDetailValue currentValue = valueMap
								.get(rangeKey);

						if (currentValue != null)
						{
							currentValueList = new ArrayList<TrafficRangeDetail>();

							currentValue.setDetailList(currentValueList);
						}

						currentRangeKey = rangeKey;
					}

					// Rows for a range key absent from valueMap are dropped.
					if (currentValueList == null)
					{
						continue;
					}

					currentValueList
							.add(new TrafficRangeDetail()
									.setAmount(amount)
									.setDay(day)
									.setHour(TrafficRangeKey.getHourOfDay(
											rangeKey, calendar)));
				}
			}
		}
	}

	/**
	 * Возвращает список трафика по диапазонам за месяц для контракта интернет-услуги.
	 *
	 * @param contractId id контракта
	 * @param date месяц
	 * @return список трафика по диапазонам за месяц для контракта услуги
	 */
	public List<TrafficRangeContract> contractTrafficRangeList( int contractId, LocalDate date ) throws SQLException
	{
		// Only the year and month of date are used; the day is ignored. The range table is queried
		// without checking that it exists.
		Objects.requireNonNull( date, "date must be not null" );

		final List<TrafficRangeContract> trafficRangeContracts = new ArrayList<>();

		final String query = "SELECT * FROM " + tableName
				+ " WHERE contractId=? AND yy=? AND mm=? ORDER BY rangeKey";
		try(PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;

			ps.setInt( index++, contractId );
			ps.setInt( index++, date.getYear() );
			ps.setInt( index++, date.getMonthValue() );

			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					trafficRangeContracts.add( new TrafficRangeContract()
							.setTreeNodeId(rs.getLong( "treeNodeId" ))
							.setRangeKey( rs.getLong( "rangeKey" ) )
							.setCounter( rs.getLong( "counter" ) )
							.setAmount( rs.getLong( "amount" ) )
							.setMaxAmount( rs.getLong( "maxAmount" ) ) );
				}
			}
		}

		return trafficRangeContracts;
	}

	/**
	 * Возвращает список трафика по диапазонам за день для контракта интернет-услуги.
	 *
	 * @param contractId id контракта
	 * @param date месяц
	 * @return список трафика по диапазонам за день для контракта услуги
	 */
	public List<TrafficRangeDayContract> contractTrafficRangeDayList( int contractId, LocalDate date ) throws SQLException
	{
		Objects.requireNonNull( date, "date must be not null" );

		// The month's detail table may not exist yet; in that case an empty list is returned
		// instead of running the query.
		final String tableName = ServerUtils.getModuleMonthTableName( detailTableNamePrefix, date, this.moduleId );
		if( !ServerUtils.tableExists( con, tableName ) )
			return Collections.emptyList();

		final List<TrafficRangeDayContract> trafficRangeDayContracts = new ArrayList<>();

		// Returns every day of the month for the contract, ordered only by rangeKey, so the order
		// of days within a range is left to the database.
		final String query = "SELECT * FROM " + tableName
				+ " WHERE contractId=? ORDER BY rangeKey";
		try(PreparedStatement ps = con.prepareStatement( query ))
		{
			int index = 1;

			ps.setInt( index++, contractId );

			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					trafficRangeDayContracts.add( new TrafficRangeDayContract()
							.setTreeNodeId(rs.getLong( "treeNodeId" ))
							.setRangeKey( rs.getLong( "rangeKey" ) )
							.setDay( rs.getInt( "day" ) )
							.setAmount( rs.getLong( "amount" ) ) );
				}
			}
		}

		return trafficRangeDayContracts;
	}

	/**
	 * Releases the statements prepared by setCurrentMonth through ServerUtils.recycle; the
	 * connection stays open for its owner.
	 */
	@Override
	public void close()
		{
			ServerUtils.recycle(
					this.selectCounterAndAmountPS,
					this.updateAndSelectAmountPS,
					this.insertPS,
					this.updateDetailPS,
					this.insertDetailPS);
		}
}
