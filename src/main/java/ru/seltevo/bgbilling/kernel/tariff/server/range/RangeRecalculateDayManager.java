/*
 * Rebuilds a contract's range totals from the detail table during a recalculation. It sums detail
 * amounts per node and key, adds the amount carried from months before the start month, writes
 * each result through updateRangeTraffic and then passes the keys and nodes it touched to
 * deleteInvalidRangeTraffs. The summing statement is prepared on first use, reused for later
 * contracts and closed in close.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.common.TimeUtils;

public abstract class RangeRecalculateDayManager
	extends RangeRecalculateManager
{
    /**
     * Подготовленный запрос для запроса суммарных "дневных" трафиков.
     */
	protected PreparedStatement selectSumRangeTraffsPS;

	public RangeRecalculateDayManager( Connection con, Date dateFrom, Date dateTo, int moduleId, RangeManager manager )
		throws SQLException
	{
		super( con, dateFrom, dateTo, moduleId, manager );
	}

	@Override
	public void flushContract( int contractId )
		throws SQLException, BGException
	{
		// The calling thread's server context must be a TariffWorkerContext, or this cast throws
		// ClassCastException.
		final TariffWorkerContext workerContext = (TariffWorkerContext) ServerContext.get();

		if( selectSumRangeTraffsPS == null )
		{
			final String query = "SELECT SUM(amount), treeNodeId, rangeKey "
				+ " FROM " + trafficRangeDetailTableName
				+ " WHERE contractId = ? "
				+ " GROUP BY treeNodeId, rangeKey";
			selectSumRangeTraffsPS = con.prepareStatement( query );
		}

		int idx = 1;
		selectSumRangeTraffsPS.setInt( idx++, contractId );

		// These sets collect every key and node written, so deleteInvalidRangeTraffs can tell them
		// apart from the rest; with no detail rows both stay empty.
		Set<Long> affectedKeys = new HashSet<Long>();
		Set<Long> affectedNodes = new HashSet<Long>();

		try (ResultSet rs = selectSumRangeTraffsPS.executeQuery())
		{
			while( rs.next() )
			{
				final long amount = rs.getLong( 1 );
				final long treeNodeId = rs.getLong( 2 );
				final long rangeKey = rs.getLong( 3 );
				updateRangeFromDetail( contractId, workerContext, affectedKeys, affectedNodes, amount, treeNodeId, rangeKey );
			}
		}

		deleteInvalidRangeTraffs( contractId, affectedKeys, affectedNodes );
	}

	protected void updateRangeFromDetail( int contractId, final TariffWorkerContext workerContext, Set<Long> affectedKeys, Set<Long> affectedNodes,
		long amount, long treeNodeId, long rangeKey )
		throws BGException, SQLException
	{
		TrafficRangeEntry trafficRangeEntry = manager.getRangedTrafficEntry( contractId );
		TrafficRangeKey key = new TrafficRangeKey( treeNodeId, rangeKey );

		// maxAmount is kept from the cache or from the newest stored row, because the summing
		// query returns no limit.
		long maxAmount = getMaxAmount( contractId, workerContext, treeNodeId, trafficRangeEntry, key );

		// Amounts from before the start month are added: a detail sum of 300 with 200 in the
		// previous stored month gives 500. The new value's counter is 0.
		TrafficRange prevRange = manager.getPrevMonthTraffic( TimeUtils.getStartMonth( dateFrom ), workerContext, contractId, treeNodeId, rangeKey );

		amount += prevRange.amount;
		TrafficRange value = new TrafficRange( 0, amount, maxAmount );

		updateRangeTraffic( contractId, key, value );
		affectedKeys.add( key.getKey() );
		affectedNodes.add( key.getTreeNodeId() );
	}

	/**
	 * Returns the maxAmount cached in the contract entry for this key, or the maxAmount from the
	 * database row when the entry is missing or does not yet cache this key.
	 */
	private long getMaxAmount( int contractId, final TariffWorkerContext workerContext, long treeNodeId, TrafficRangeEntry trafficRangeEntry, TrafficRangeKey key )
		throws BGException
	{
		long maxAmount = 0;
		TrafficRange monthValue = null;
		if( trafficRangeEntry != null )
		{
			monthValue = trafficRangeEntry.getTarfficRange( key );
		}
		if( monthValue == null )
		{
			monthValue = manager.getCurrentRangedTraffic( workerContext, contractId, treeNodeId, key.getKey() );
		}
		maxAmount = monthValue.maxAmount;
		return maxAmount;
	}

	@Override
	public void close()
		throws SQLException
	{
		// The parent is closed first, then the statement, but only if it was ever prepared.
		super.close();
		if( selectSumRangeTraffsPS != null )
			selectSumRangeTraffsPS.close();
	}
}
