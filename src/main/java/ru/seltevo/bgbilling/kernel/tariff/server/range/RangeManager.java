/*
 * Keeps an in-memory cache of traffic range counters for each contract, loads missing ranges from
 * the module's range table and adds consumed amounts against an optional upper limit. Each
 * contract has one TrafficRangeEntry, and its lock must be held while its map of node/key ranges
 * is read or changed; addRangedTraffic, notify and updateCache all take it. In realtime mode the
 * manager also listens for TrafficRangeEvent of its module, so that changes made elsewhere are
 * merged into the cache, and it trims older cached ranges. Subclasses supply the table name and
 * the DAO used by updateCache.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class RangeManager
	extends BGLogger
	implements EventListener<TrafficRangeEvent>, TrafficRangeLoader
{
	protected final int moduleId;
	/**
	 * Maps a contract id to that contract's cached ranges. Entries are created on demand and
	 * removed only by removeRangedTrafficEntry or by updateCache with canClear.
	 */
	private final ConcurrentMap<Integer, TrafficRangeEntry> rangedTrafficMap = new ConcurrentHashMap<Integer, TrafficRangeEntry>( 256 );
	protected String tablename;

	/**
	 * Turns on event listening and the trimming of cached ranges in addRangedTraffic.
	 */
	private final boolean realtime;

	public RangeManager(int moduleId, boolean realtime)
		throws BGException
	{
		this.moduleId = moduleId;

		this.realtime = realtime;
		// Only realtime managers receive TrafficRangeEvent for this module; otherwise events never
		// refresh this cache.
		if( realtime )
		{
			EventProcessor.getInstance().addListener( this, TrafficRangeEvent.class, moduleId, null );
		}
	}

	public TrafficRangeEntry getRangedTrafficEntry( int contractId )
	{
		TrafficRangeEntry entry = rangedTrafficMap.get( contractId );
		if( entry == null )
		{
			TrafficRangeEntry newEntry = new TrafficRangeEntry();
			// putIfAbsent makes concurrent callers for the same contract end up with the same
			// entry: the caller that loses the race discards its new object and uses the one
			// already stored.
			entry = rangedTrafficMap.putIfAbsent( contractId, newEntry );
			if( entry == null )
			{
				entry = newEntry;
			}
		}
		return entry;
	}

	public void removeRangedTrafficEntry( int contractId )
	{
		// Amounts accumulated in the removed entry are no longer reachable through this manager.
		rangedTrafficMap.remove( contractId );
	}

    /**
     * Используйте {@link #getRangedTraffic(TariffWorkerContext, int, long, long)}
     */
	@Deprecated
	protected TrafficRange getRangedTraffica( final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key )
		throws BGException
	{
	    return getRangedTraffic( workerContext, contractId, treeNodeId, key );
	}

	/**
	 * Получение {@link TrafficRange} из БД.
	 * Никакие проверки и манипуляции с ними не выполняются.
	 */
	@Override
    public TrafficRange getRangedTraffic( final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key )
		throws BGException
	{
		return getCurrentRangedTraffic( workerContext, contractId, treeNodeId, key );
	}

	protected final TrafficRange getCurrentRangedTraffic( final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key )
		throws BGException
	{
		// Takes the newest row for the contract, node and key, ordered by year and then month,
		// with no date limit. When there is no row a zero range is returned, so callers never get
		// null.
		final String query = "SELECT counter, amount, maxAmount "
		+ " FROM " + tablename
		+ " WHERE contractId=? AND treeNodeId=? AND rangeKey=? ORDER BY yy DESC, mm DESC LIMIT 1";
		try (ResultSet rs = workerContext.getPSCache().execute(query, contractId, treeNodeId, key))
		{
			if (rs.next())
				return new TrafficRange(rs.getInt(1), rs.getLong(2), rs.getLong(3));
			else
				return new TrafficRange(0, 0, 0);
		}
		catch (SQLException e)
		{
			// SQL errors are wrapped in BGException, the only checked exception callers have to
			// handle.
			throw new BGException(e);
		}
	}


	public TrafficRange getPrevMonthTraffic( Date month, final TariffWorkerContext workerContext, final int contractId, final long treeNodeId, final long key )
		throws BGException
	{
		// Calendar months are 0-based, so one is added: for March mm becomes 3, and the query
		// accepts rows from any earlier year or from the same year with a month below 3.
		int yy = TimeUtils.convertDateToCalendar( month ).get(Calendar.YEAR);
		int mm = TimeUtils.convertDateToCalendar( month ).get(Calendar.MONTH) + 1;

		final String query = "SELECT counter, amount, maxAmount "
		+ " FROM " + tablename
		+ " WHERE contractId=? AND treeNodeId=? AND rangeKey=? "
		+ " AND ( (yy < ? ) or ( yy = ? AND mm < ? ) )"
		+ " ORDER BY yy DESC, mm DESC LIMIT 1";
		try (ResultSet rs = workerContext.getPSCache().execute(query, contractId, treeNodeId, key, yy, yy, mm))
		{
			// Returns the latest range strictly before the given month, or a zero range when there
			// is none.
			if (rs.next())
				return new TrafficRange(rs.getInt(1), rs.getLong(2), rs.getLong(3));
			else
				return new TrafficRange(0, 0, 0);
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}
	}

	protected long addRangedTraffic(final TrafficRangeEntry rangedTrafficEntry, final TariffWorkerContext workerContext, final int contractId, final long treeNodeId,
		final long rangeKey, final long maxAmount, final long amount, final TrafficRangeLoader trafficRangeLoader )
	    throws BGException
	{
	    getLogger().debug("addRangedTraffic(RangeManager:1)");
		// All reads and writes of the entry's map happen under its lock; the finally block
		// releases it even when loading from the database throws.
		rangedTrafficEntry.lock();
		try
		{
			// searchKey is a reusable key owned by the entry and valid only under the lock. It is
			// used only for the lookup, and a new TrafficRangeKey is stored in the map, so later
			// calls that change searchKey do not change stored keys.
			final TrafficRangeKey key = rangedTrafficEntry.searchKey;
			key.setKey(treeNodeId, rangeKey);
			getLogger().debug("key = {}; treeNodeId = {}; rangeKey = {}", key, treeNodeId, rangeKey);
			TrafficRange rangedTraffic = rangedTrafficEntry.map.get(key);
			getLogger().debug("rangedTraffic = {}", rangedTraffic);
			if (rangedTraffic == null)
			{
				getLogger().debug("realtime = {}", realtime);
				// In realtime mode, once more than 8 ranges are cached, older ranges of the same
				// node are trimmed before a new one is loaded.
				if (realtime && rangedTrafficEntry.map.size() > 8)
				{
					// minKey becomes the largest key of this node below the new key; with cached
					// keys 3, 5 and 7 and a new key 9, it is 7.
					long minKey = 0;
					for (Iterator<Map.Entry<TrafficRangeKey, TrafficRange>> iter = rangedTrafficEntry.map.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry<TrafficRangeKey, TrafficRange> e = iter.next();
						TrafficRangeKey oldKey = e.getKey();
						if (oldKey.treeNodeId == key.treeNodeId && oldKey.key < key.key)
						{
							if (oldKey.key > minKey)
								minKey = oldKey.key;
						}
					}

					for (Iterator<Map.Entry<TrafficRangeKey, TrafficRange>> iter = rangedTrafficEntry.map.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry<TrafficRangeKey, TrafficRange> e = iter.next();
						TrafficRangeKey oldKey = e.getKey();
						TrafficRange oldValue = e.getValue();
						// Removes ranges of this node below minKey that carry no unsaved delta. In
						// the example above 3 and 5 are removed and 7 stays; if no smaller key
						// exists, minKey stays 0 and no range with a non-negative key is removed.
						if (oldKey.treeNodeId == key.treeNodeId && oldValue.delta == 0 && oldKey.key < minKey)
						{
							getLogger().debug("Remove old TrafficRange from cache {}", key);
							iter.remove();
						}
					}
				}
				// The loaded value takes the caller's maxAmount in place of the stored one.
				rangedTraffic = trafficRangeLoader.getRangedTraffic( workerContext, contractId, treeNodeId, key.key);
				rangedTraffic.maxAmount = maxAmount;
				rangedTrafficEntry.map.put(new TrafficRangeKey(key.treeNodeId, key.key), rangedTraffic);
			}

			if (getLogger().isDebugEnabled())
				getLogger().debug("addRangedTraffic(RangeManager:2) rangedTraffic = {}", rangedTraffic);
			getLogger().debug("addRangedTraffic(RangeManager:2) amount = {}; maxAmount = {}; rangedTraffic.amount = {}", amount, maxAmount, rangedTraffic.amount);
			long delta;
			// A maxAmount of 0 means no limit. Otherwise only the room left is added: with
			// maxAmount 100, a stored amount of 80 and an amount of 50, delta is 20 and the amount
			// becomes 100. A full or overfull range returns -1 and changes nothing.
			if (maxAmount != 0)
			{
			    delta = maxAmount - rangedTraffic.amount;
			    if (delta == 0)
			    {
			        return -1;
			    }
			    else if (delta < 0)
			    {
			        getLogger().debug("addRangedTraffic(RangeManager:2) перебор на delta = {}", delta);
			        return -1;
			    }
			    else
			    {
			        delta = Math.min(amount, delta);
			    }
			}
			else
			{
				delta = amount;
			}
			if (getLogger().isDebugEnabled())
				getLogger().debug("addRangedTraffic(RangeManager:2) delta: = {}", delta);
			rangedTraffic.amount += delta;
			rangedTraffic.delta += delta;
			rangedTraffic.maxAmount = maxAmount;
			// This entry-level flag marks unsaved changes; notify reads it to choose between
			// adding an event's delta and overwriting the cached values.
			if (delta != 0 || amount != 0)
			{
				rangedTrafficEntry.delta = true;
			}
			if (getLogger().isDebugEnabled())
				getLogger().debug("Add to " + key + " delta=" + delta + " (amount=" + rangedTraffic.amount + ", maxAmount=" + maxAmount + ")");
			// A negative delta comes only from a negative amount and is returned shifted down by
			// one (-5 returns -6), so -1 is left to mean that the limit was reached.
			if (delta < 0)
			{
				return delta - 1;
			}
			return delta;
		}
		finally
		{
			rangedTrafficEntry.unlock();
		}
	}

	public long addRangedTraffic(final TariffWorkerContext workerContext, final int contractId, final int accountingPeriodId, final int contractTariffOptionId,
		final long treeNodeId, final int mode, final int type, final Calendar time, final long maxAmount, final long amount, final TrafficRangeLoader trafficRangeLoader,
		final Date dateFrom, final Date dateTo )
	    throws BGException
	{
	    getLogger().debug("addRangedTraffic(RangeManager:2)");
		TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry(contractId);
		// Builds the numeric range key from mode, type, period, option and time, then delegates to
		// the locked update.
		long key = TrafficRangeKey.getKey(mode, type, accountingPeriodId, contractTariffOptionId, time);
		return addRangedTraffic(rangedTrafficEntry, workerContext, contractId, treeNodeId, key, maxAmount, amount, trafficRangeLoader);
	}

	public long addRangedTraffic(final TariffWorkerContext workerContext, final int contractId, final long treeNodeId,
		final long rangeKey, final long maxAmount, final long amount,  final TrafficRangeLoader trafficRangeLoader,
		final Date dateFrom, final Date dateTo )
	    throws BGException
	{
	    getLogger().debug("addRangedTraffic(RangeManager:3)");
		TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry(contractId);
		return addRangedTraffic(rangedTrafficEntry, workerContext, contractId, treeNodeId, rangeKey, maxAmount, amount, trafficRangeLoader );
	}

	@Override
	public void notify( TrafficRangeEvent e, EventListenerContext ctx )
	    throws BGException
	{
		// Events for contracts that are not cached are ignored; such ranges are loaded through the
		// loader on first use.
		TrafficRangeEntry rangedTrafficEntry = rangedTrafficMap.get(e.getContractId());
		if (rangedTrafficEntry != null)
		{
			rangedTrafficEntry.lock();
			try
			{
				TrafficRangeKey key = rangedTrafficEntry.searchKey;
				key.setKey(e.getTreeNodeId(), e.getKey());
				TrafficRange rangedTraffic = rangedTrafficEntry.map.get(key);
				if (rangedTraffic == null)
				{
					// A range missing from the cache is taken directly from the event's values.
					rangedTrafficEntry.map.put(new TrafficRangeKey(key.treeNodeId, key.key),
							rangedTraffic = new TrafficRange(e.getCounter(), e.getAmount(), e.getMaxAmount()));
				}
				else
				{
					// Events whose counter is not newer than the cached one are ignored. When the
					// entry has unsaved local changes, only the event's delta is added and the
					// cached counter is kept, so local increments are not overwritten; otherwise
					// counter, amount and maxAmount are replaced.
					if (e.getCounter() > rangedTraffic.counter)
					{
						if (rangedTrafficEntry.delta)
						{ // есть несохранённые изменения, добавляем только дельту
							rangedTraffic.amount += e.getDelta();
							rangedTraffic.maxAmount = e.getMaxAmount();
						}
						else
						{
							rangedTraffic.counter = e.getCounter();
							rangedTraffic.amount = e.getAmount();
							rangedTraffic.maxAmount = e.getMaxAmount();
						}
					}
				}
			}
			finally
			{
				rangedTrafficEntry.unlock();
			}
		}
	}

	public PreparedStatement createUpdatePS( Connection con, int moduleId, Calendar time )
	{
		return null;
	}

	public void updateCache( ConnectionSet connectionSet, boolean canClear )
			throws BGException {
		// canClear drops the whole cache, so ranges are reloaded on demand. Otherwise every cached
		// range is passed to the DAO's get with its contract and key while its entry is locked,
		// and the try block closes the DAO afterwards.
		if (canClear) {
			getLogger().info( "Clear trafficRange cache");
			rangedTrafficMap.clear();
		} else {
			getLogger().info( "Updating trafficRange cache");
			try (TrafficRangeDao rangeDao = getTrafficRangeDao(connectionSet)) {
				for (Map.Entry<Integer, TrafficRangeEntry> e : rangedTrafficMap.entrySet()) {
					final Integer contractId = e.getKey();
					final TrafficRangeEntry rangeEntry = e.getValue();
					rangeEntry.lock();
					try {
						for (Map.Entry<TrafficRangeKey, TrafficRange> ee : rangeEntry.map.entrySet()) {
							final TrafficRangeKey key = ee.getKey();
							final TrafficRange range = ee.getValue();
							rangeDao.get(contractId, key, range);
						}
					} finally {
						rangeEntry.unlock();
					}
				}
			}
			getLogger().info( "TrafficRange cache updated");
		}
	}

	/**
	 * Supplies the DAO that updateCache uses for one pass and then closes.
	 */
	abstract protected TrafficRangeDao getTrafficRangeDao(ConnectionSet connectionSet) throws BGException;

	/**
	 * Неизменяемое представление кэша записей по договорам.
	 */
	public Map<Integer, TrafficRangeEntry> rangedTrafficMap()
	{
		return Collections.unmodifiableMap( rangedTrafficMap );
	}
}
