/*
 * Keeps one contract's tariff trees, each wrapped in a TariffSetEntry with an optional validity
 * period and emid/eid values. addTariffTree loads a tree through getModuleTree and appends it to
 * the entry list. getModuleTree checks the shared TariffTreesCache first when caching is on, and
 * otherwise loads with the TariffTreeBuilder. Date lookups walk the list in insertion order, so
 * when periods overlap, the earliest added entry wins in single-result methods.
 * TariffSetEntry.getPartOnPeriod turns an entry's period and its suspension periods into the
 * charged share of a billing period.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreesCache;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Класс набора тарифных планов договора пользователя
 * Хранит в себе тарифные планы по договору
 */
public final class TariffTreeSet
{
    /**
     * Module name given to every TariffModuleTree this set loads.
     */
    private final String _module;
    private final int _mid;
    /**
     * Passed both to the cache lookup and to TariffModuleTree.load.
     */
    private TariffTreeBuilder _ttb;
    // массив с тарифными планами
    private List<TariffSetEntry> _tariffEntriesList = new ArrayList<TariffSetEntry>();
    //флаг указывающий на необходимость использования кэша
    private boolean   _useCache = false;

    // создает пустой набор тарифных планов; деревья добавляются через addTariffTree
    public TariffTreeSet(String module, int moduleId, TariffTreeBuilder ttb, int contractId, boolean useCache)
    {
    	// Fixes, for the set's lifetime, whether getModuleTree consults and fills the shared
    	// cache.
    	_useCache = useCache;
        _ttb = ttb;
        _mid = moduleId;
        _module = module;
    }
    
    // получает тарифное дерево из кэша,
    // а если ничего не нашло, то загружает его
    private ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree getModuleTree( int treeID, int moduleId, String module) throws Exception
    {
    	ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree result = null;

        // Negative ids skip loading and return null after printing a message to standard error;
        // zero passes this check.
        if( treeID >= 0 && moduleId >= 0)
        {
	    	if( _useCache )
	        {
                // When the cache gives null, the tree is loaded below just as it would be without
                // caching.
                result = TariffTreesCache.getCache().getTreeFromCache(_ttb, treeID, moduleId);
	        }
	            
	        if (result==null)
	        {
	        	result = new ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree( module, treeID, moduleId );
	            // A failed load yields null, and only a successful load is put in the cache, so a
	            // failed tree is loaded again on the next call.
	            if (!result.load( _ttb ))
	            	result = null;
	            else if (_useCache)
	            {
                    // добавляем загруженное тарифное дерево в кэш тарифных деревьев
                    TariffTreesCache.getCache().putTreeToCache( result );
	            }
	        }
        }
        else
		{
            System.err.println( "TariffTreeSet:getModuleTree treeID or mid incorrect!" );
        }
        
        return result;
    }

    /**
     * Добавляет тарифное дерево с указанным ID в пул текущего набора
     *
     * @param treeId
     * @param emid
     * @param eid
     * @param dateFrom
     * @param dateTo
     * @throws Exception
     */
    public void addTariffTree(int treeId, int emid, int eid, Date dateFrom, Date dateTo) throws Exception
    {
        // Ids of zero or below, and trees that fail to load, are skipped without an error. The
        // tree is always looked up with this set's own module and module id.
        if(treeId > 0 )
        {
            ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree moduleTree = getModuleTree(treeId, _mid, _module );
            if (moduleTree != null)
            {
                TariffSetEntry entry = new TariffSetEntry( dateFrom, dateTo, moduleTree, emid, eid);
                _tariffEntriesList.add(entry);
            }            
        }
    }
    
    public ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree getTree(Date date)
    {
        ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree result = null;
        
        // Returns the tree of the first entry, in list order, whose period covers the date.
        // Returns null when none does or when the date is null.
        for (TariffSetEntry tse : _tariffEntriesList)
        {
            result = tse.getTreeForDate(date);
            if (result != null)
                break;
        }
        
        return result;
    }

    @Deprecated
    public ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree getTree( Calendar date)
    {
        return getTree(date.getTime());
    }
    
    public TariffSetEntry getTreeEntry( Calendar date)
    {
        TariffSetEntry result = null;
        
        for (TariffSetEntry tse : _tariffEntriesList)
        {
            // Same first-match rule as getTree, but returns the entry so that its dates and
            // emid/eid are available.
            if (tse.isActualOnDate(date))
            {
                result = tse;
                break;
            }
        }
        
        return result;
    }
    
    public List<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree> getTreeList()
    {
        List<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree> result = new ArrayList<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree>();
        
        for (TariffSetEntry tse : _tariffEntriesList)
        {
            // Includes every entry regardless of date.
            result.add(tse.getTree());
        }
        
        return result;
    }

    public List<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree> getTreeList(Date date)
    {
        List<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree> result = new ArrayList<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree>();
        
        // Unlike getTree, collects every entry covering the date, so overlapping periods give
        // several trees.
        for (TariffSetEntry tse : _tariffEntriesList)
        {
            ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree tree = tse.getTreeForDate(date);

            if (tree != null)
            {
                result.add(tree);                
            }
        }
        
        return result;
    }

    @Deprecated
    public List<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree> getTreeList( Calendar date)
    {
        // A null date returns all trees instead of filtering them.
        if(date != null)
            return getTreeList(date.getTime());
        else
            return getTreeList();
    }

    public List<TariffSetEntry> getTreeEntryList(Calendar date)
    {
        List<TariffSetEntry> result = new ArrayList<TariffSetEntry>();

        // Entry counterpart of getTreeList(Date): every entry actual on the date, in insertion
        // order.
        for (TariffSetEntry tse : _tariffEntriesList)
        {
            if (tse.isActualOnDate(date))
                result.add(tse);
        }

        return result;
    }

    /**
     * Возвращает деревья, у которых emid и eid равны заданным или не указаны (0).
     * @param emid
     * @param eid
     * @return
     */
    public List<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree> getTreeList(int emid, int eid)
    {
        List<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree> result = new ArrayList<ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree>();

        for (TariffSetEntry tse : _tariffEntriesList)
        {
            // A zero emid or eid on the entry acts as a wildcard. An entry with emid 0 and eid 5
            // matches (3, 5) but not (3, 6).
            if( (tse.getEmid() == 0 || tse.getEmid() == emid) && (tse.getEid() == 0 || tse.getEid() == eid) )
            {
                result.add( tse.getTree() );
            }
        }

        return result;
    }

    public List<TariffSetEntry> getEntries() {
        // Returns the live list, so changes made by the caller alter this set.
        return this._tariffEntriesList;
    }

    public static final class TariffSetEntry
    {
        /**
         * A null bound means the period is open on that side. Both bounds can be changed, while
         * the other fields are fixed.
         */
        private Date dateFrom;
        private Date dateTo;
        private final int eid;
        private final int emid;

        private final ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree tree;
        
        public TariffSetEntry(Date from, Date to, ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree tree, int emid, int eid)
        {
            this.dateFrom = from;
            this.dateTo   = to;
            this.tree     = tree;
            this.eid      = eid;
            this.emid     = emid;
        }
        
        public Date getDateFrom()
        {
            return dateFrom;
        }

        public Date getDateTo()
        {
            return dateTo;
        }

        public void setDateFrom(Date dateFrom)
        {
            this.dateFrom = dateFrom;
        }

        public void setDateTo(Date dateTo)
        {
            this.dateTo = dateTo;
        }

        public int getEid() {
            return eid;
        }

        public int getEmid() {
            return emid;
        }

        /**
         * Возвращает тариф, если в даннай момент времени он действителен
         * или null иначе
         * @param date - момент времени, на который производится получение тарифного
         * плана
         * @return TariffModuleTree
         */
        public ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree getTreeForDate(Date date)
        {
            ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree result = null;
            
            if (isActualOnDate(date))
                result = tree;
            
            return result;
        }

        @Deprecated
        public ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree getTreeForDate(Calendar date)
        {
            return getTreeForDate(date.getTime());
        }

        public float getPartOnPeriod(Calendar periodFrom, Calendar periodTo)
        {
            return TimeUtils.getPart(TimeUtils.convertDateToCalendar(dateFrom), TimeUtils.convertDateToCalendar(dateTo), periodFrom, periodTo);
        }

        public float getPartOnPeriod(final Calendar periodFrom, final Calendar periodTo, final List<Period> suspendPeriodList)
        {
            Calendar fromDate = TimeUtils.convertDateToCalendar(dateFrom);

            // Clamps the entry's period to the billing period; a null bound takes the billing
            // period's bound.
            if(fromDate == null || TimeUtils.dateBefore(fromDate, periodFrom))
                fromDate = periodFrom;

            Calendar toDate = TimeUtils.convertDateToCalendar(dateTo);

            if(toDate == null || TimeUtils.dateBefore(periodTo, toDate))
                toDate = periodTo;

            // Bits are indexed from the start day's day of month, one bit per day. Math.max leaves
            // the set empty when the clamped period is reversed.
            int day1 = fromDate.get( Calendar.DAY_OF_MONTH );
            int result = TimeUtils.daysDelta(fromDate, toDate) + 1;

            BitSet days = new BitSet();
            days.set( day1, day1 + Math.max( result, 0 ) );
            
            BitSet daysSuspended = new BitSet();

            if(suspendPeriodList != null)
            {
                for(int i=0, size=suspendPeriodList.size(); i < size; i++)
                {
                    Period p = suspendPeriodList.get(i);

                    Calendar from = p.getDateFromCalendar();
                    // Each suspension is clamped to the clamped entry period. A suspension lying
                    // wholly outside that period ends up with from after to, giving a length of 0
                    // or less, so it is skipped.
                    if(from == null || from.compareTo(fromDate) < 0)
                        from = fromDate;

                    Calendar to = p.getDateToCalendar();
                    if(to == null || to.compareTo(toDate) > 0)
                        to = toDate;

                    // dim is the suspension's offset from fromDate, so its bits line up with those
                    // already set in days.
                    int dim = TimeUtils.daysDelta(fromDate, from);

                    result = TimeUtils.daysDelta(from, to) + 1;

                    if( result > 0 )
                    {
                        daysSuspended.set( day1 + dim, day1 + dim + result );
                    }
                }
            }


            // Suspended days are removed from the active ones; overlapping suspensions clear the
            // same bits only once.
            days.andNot( daysSuspended );

            int daysCount = days.cardinality();

            // Example, if daysDelta counts 19 days from the 11th to the 30th: a billing period
            // from the 1st to the 30th and an entry starting on the 11th set 20 bits. A suspension
            // from the 15th to the 19th clears 5 of them, leaving 15 / 30 = 0.5.
            return (float)daysCount / (TimeUtils.daysDelta(periodFrom, periodTo) + 1);
        }

        /**
         * Возвращает true если тариф действителен в указанный момент времени
         * @param date - момент времени, на который производится проверка
         * @return boolean
         */
        public boolean isActualOnDate( Date date)
        {
            // Each bound is compared with TimeUtils.dateBeforeOrEq, and a null bound is skipped. A
            // null tree or a null date gives false.
            return 
               tree != null
            && date != null
            && (dateFrom == null  || TimeUtils.dateBeforeOrEq(dateFrom, date))
            && (dateTo == null || TimeUtils.dateBeforeOrEq(date, dateTo));
        }

        @Deprecated
        public boolean isActualOnDate( Calendar date)
        {
            return isActualOnDate(date.getTime());
        }
        
        public ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree getTree()
        {
            return tree;
        }
    }
}
