/*
 * Process-wide cache of built tariff trees, looked up by tree id and module id. A lookup returns a
 * cached tree only while the builder reports it as current; a stale match is removed and null is
 * returned, so the caller has to build a tree and put it into the cache. Each lookup also sweeps
 * out entries that are idle or too old.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.Vector;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class TariffTreesCache
    extends BGLogger
{
	private static TariffTreesCache _cache = null;
	
	/**
	 * Creates the single instance on the first call and returns it afterwards.
	 */
	public static TariffTreesCache getCache()
	{
		if(_cache == null)
			_cache = new TariffTreesCache();
		
		return _cache;
	}
	
	
	private Vector<CacheEntry> _cacheEntries = new Vector<CacheEntry>();
	
	private TariffTreesCache(){
	}
	
	/**
	 * The search stops at the first entry with matching ids, whether or not that tree is current.
	 */
	public synchronized TariffModuleTree getTreeFromCache(TariffTreeBuilder ttb, int treeID, int mid)
	{
		TariffModuleTree result = null;
		
		int i=0;
		while(i<_cacheEntries.size())
		{
			CacheEntry entry = _cacheEntries.get(i);
			
			if(entry.isCoincide(treeID, mid))
			{
				TariffModuleTree tree = entry.getTariffModuleTree();
				
				if(tree.isActual(ttb))
				{
					result = tree;
					
					if(getLogger().isDebugEnabled()) getLogger().debug("Getting tree from cache [ {} ]", _cacheEntries.size());
				}
				else
				{
					_cacheEntries.remove(entry);
					
					if(getLogger().isDebugEnabled()) getLogger().debug("Removing no actual tree [ {} ]", _cacheEntries.size());
				}
				
				break;
			}
			else
				i++;
		}
		
		// The sweep runs after the lookup, so a tree that was just returned has refreshed its
		// last-use time and is not removed for being idle.
		for(i=0; i<_cacheEntries.size(); i++)
		{
			CacheEntry entry = _cacheEntries.get(i);
			if(entry.isOld())
			{
				_cacheEntries.remove(entry);
				
				if(getLogger().isDebugEnabled()) getLogger().debug("Removing old tree [ {} ]", _cacheEntries.size());
			}
		}
		
		return result;
	}
	
	/**
	 * Adds the entry without checking for an existing entry with the same ids.
	 */
	public void putTreeToCache(TariffModuleTree tree)
	{
		_cacheEntries.add(new CacheEntry(tree));
	}
	
	public String getCacheStatus()
	{
		return String.valueOf(_cacheEntries.size());
	}
	
	public void clearCache()
	{
		_cacheEntries.clear();
	}
}
