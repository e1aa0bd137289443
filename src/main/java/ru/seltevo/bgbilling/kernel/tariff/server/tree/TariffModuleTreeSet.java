/*
 * Collects a module's trees in force for a contract, each wrapped in an Entry with its contract
 * tariff id and time bounds. Entries keep the order in which they were added. getEntry scans in
 * that order and returns the first entry whose period contains the instant, or null if none does.
 * Entry also computes the fraction of a billing period that a tariff covers, optionally minus
 * suspension periods.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList;

/**
 * Тарифные деревья модуля, действующие у договора, каждое со своим периодом (тариф договора).
 */
public class TariffModuleTreeSet
{
    private final List<Entry> entries = new ArrayList<>();

    public TariffModuleTreeSet add( Entry entry )
    {
        entries.add( entry );
        return this;
    }

    public List<Entry> getEntries()
    {
        return entries;
    }

    /**
     * Первое по порядку добавления дерево, действующее в момент millis.
     */
    public Entry getEntry( long millis )
    {
        // Overlapping entries are not rejected, so the order of the add calls decides which tree
        // is returned.
        for( Entry entry : entries )
        {
            if( entry.isActual( millis ) )
            {
                return entry;
            }
        }
        return null;
    }

    public static class Entry
    {
        private final int contractTariffId;
        private final TariffModuleTree tree;
        /** начало действия, 0 - не ограничено */
        private final long timeFrom;
        /** окончание действия (исключая), 0 - не ограничено */
        private final long timeTo;

        public Entry( int contractTariffId, TariffModuleTree tree, long timeFrom, long timeTo )
        {
            this.contractTariffId = contractTariffId;
            this.tree = tree;
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
        }

        public int getContractTariffId()
        {
            return contractTariffId;
        }

        public TariffModuleTree getTree()
        {
            return tree;
        }

        public long getTimeFrom()
        {
            return timeFrom;
        }

        public long getTimeTo()
        {
            return timeTo;
        }

        public boolean isActual( long millis )
        {
            // timeFrom is inclusive and timeTo is exclusive, and a non-positive bound on either
            // side means that side is open. For example, with from=1000 and to=2000, 1000 is
            // actual and 2000 is not.
            return (timeFrom <= 0 || timeFrom <= millis) && (timeTo <= 0 || millis < timeTo);
        }

        /**
         * Доля периода [periodFrom, periodTo), в которую действует тариф.
         */
        public float getPartOnPeriod( long periodFrom, long periodTo )
        {
            return ru.seltevo.common.TimeUtils.getPart( timeFrom, timeTo, periodFrom, periodTo );
        }

        /**
         * Доля периода [periodFrom, periodTo), в которую действует тариф, за вычетом периодов
         * приостановки договора.
         */
        public float getPartOnPeriod( long periodFrom, long periodTo, ContractStatusList suspendedPeriodList )
        {
            // An empty or reversed period yields 0, which also keeps the division below from using
            // a zero or negative length.
            if( periodTo <= periodFrom )
            {
                return 0;
            }
            // The tariff's bounds are clipped to the period, and an open bound takes the period
            // edge.
            long from = timeFrom <= 0 ? periodFrom : Math.max( timeFrom, periodFrom );
            long to = timeTo <= 0 ? periodTo : Math.min( timeTo, periodTo );
            if( to <= from )
            {
                return 0;
            }
            long active = to - from;
            if( suspendedPeriodList != null )
            {
                for( ContractStatus status : suspendedPeriodList )
                {
                    // Each suspension is clipped to the active window, and a missing date takes
                    // the window edge. Overlapping suspensions are each subtracted in full, so
                    // active can fall below zero.
                    long sFrom = status.getDateFrom() == null ? from : Math.max( from, status.getDateFrom().getTime() );
                    // дата окончания статуса включается целиком
                    long sTo = status.getDateTo() == null ? to : Math.min( to, status.getDateTo().getTime() + 24L * 60 * 60 * 1000 );
                    if( sTo > sFrom )
                    {
                        active -= sTo - sFrom;
                    }
                }
            }
            // Worked example, counting in days: for a period of 0 to 100, a tariff from day 10
            // with an open end, and one suspension from day 20 with dateTo on day 29, active is 90
            // - 10 = 80 and the result is 0.8. Math.max clamps the over-subtraction from
            // overlapping suspensions to 0.
            return Math.max( 0, active ) / (float)(periodTo - periodFrom);
        }
    }
}
