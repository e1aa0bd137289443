/*
 * Wraps one cached tariff tree with its creation time and last-access time, so a cache can drop
 * the entry once it has been idle too long or has lived too long.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

class CacheEntry
{
	/**
	 * 1,200,000 ms is 20 minutes without access.
	 */
	private static final long MAX_NO_USE_TIME = 1200000L;
	/**
	 * 360,000,000 ms is 100 hours since creation.
	 */
	private static final long MAX_LIVE_TIME = 360000000L;
	
	private TariffModuleTree _tree = null;
	private long createTime = 0;
	private long lastUse = 0;
	
	public CacheEntry(TariffModuleTree tree)
	{
		_tree = tree;
		createTime = System.currentTimeMillis();
		lastUse = System.currentTimeMillis();
	}
	
	public boolean isCoincide(int treeID, int mid)
	{
		return ((treeID == _tree.getTreeId()) && (mid == _tree.getMid()));
	}
	
	public TariffModuleTree getTariffModuleTree()
	{
		// Reading the tree restarts the idle timer; isCoincide does not touch it.
		lastUse = System.currentTimeMillis();
		
		return _tree;
	}
	
	public boolean isOld()
	{
		long now = System.currentTimeMillis();
		
		// Example: an entry created 30 minutes ago and last read 25 minutes ago is old, because 25
		// minutes exceeds the 20-minute idle limit.
		return ((now-lastUse) > MAX_NO_USE_TIME) || ((now-createTime) > MAX_LIVE_TIME);
	}
}
