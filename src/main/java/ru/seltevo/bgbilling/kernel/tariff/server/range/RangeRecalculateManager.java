/*
 * Writes a contract's recalculated range-traffic figures into two tables whose names a subclass
 * supplies: a per-day detail table and a monthly table keyed by the year and month of dateFrom.
 * The caller is expected to call flushDay for each processed day of one contract, then
 * flushContract for that contract. flushDay records its day in the shared affectedDaysForContract
 * set, and flushContract uses that set to delete detail rows for days that were not flushed, then
 * clears it, so days of different contracts must not interleave. Both flush methods read data from
 * manager.getRangedTrafficEntry, skip non-persistent range modes, write by update-then-insert and
 * then delete leftover rows.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.enums.TrafficRangeMode;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * A subclass only has to supply the two table names; the statements and the flush logic all live
 * here.
 */
public abstract class RangeRecalculateManager extends BGLogger implements AutoCloseable {
    
    protected int moduleId;
    
    protected Connection con;
    
    /**
     * Its year and month select the monthly rows, and its day of month is the first detail day
     * that flushContract cleans up.
     */
    protected Date dateFrom;
    
    /**
     * Treated as an exclusive midnight bound; it is read only to find the last detail day to clean
     * up.
     */
    protected Date dateTo;
    
    private PreparedStatement insertRangeTraffsDetailPS, updateRangeTraffsDetailPS;
    
    private PreparedStatement updateRangeTraffsPS, insertRangeTraffsPS;
    
    // множества для накоплении информации об обработанных данных
    
    private Set<Integer> affectedDaysForContract = new HashSet<>();
    
    /**
     * Gets each contract id passed to flushContract.
     */
    private Set<Integer> affectedContracts = new HashSet<>();
    
    protected RangeManager manager;
    
    protected String trafficRangeTableName;
    
    protected String trafficRangeDetailTableName;

    /**
     * The connection stays owned by the caller: close releases the statements but never the
     * connection.
     */
    public RangeRecalculateManager(Connection con, Date dateFrom, Date dateTo, int moduleId, RangeManager manager) throws SQLException {
        this.con = con;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.moduleId = moduleId;
        this.manager = manager;
        // Must run before init, because init builds its SQL from the table names. It runs inside
        // the superclass constructor, so a subclass implementation cannot rely on its own field
        // initializers having run yet.
        initTableNames(dateFrom, moduleId);
        init();
    }
    
    protected abstract void initTableNames(Date dateFrom, int moduleId);

    private void init() throws SQLException {
        // Besides bumping counter, the WHERE clause copies the row's current counter into the
        // MySQL session variable @counter. A row whose counter is NULL does not match, so the
        // caller then inserts.
        updateRangeTraffsPS = con.prepareStatement(
            "UPDATE " + trafficRangeTableName + " SET amount=?, maxAmount=?,  counter=counter + 1 "
            + "WHERE contractId=? AND treeNodeId=? AND rangeKey=?  AND yy =? AND mm=? AND (@counter:=counter) IS NOT NULL");
        insertRangeTraffsPS = con.prepareStatement("INSERT INTO " + trafficRangeTableName
            + " SET contractId=?, treeNodeId=?, rangeKey=?, amount=?, yy=?, mm=?, counter=?, maxAmount=?");
    }

    /**
     * Writes detail rows for one day of a contract from the deltas accumulated since the previous
     * flush. It then deletes that day's rows whose node or key was not written this time.
     */
    public void flushDay(int contractId, int day) throws SQLException {
        // The detail statements are prepared lazily, so they stay null until the first flushDay;
        // close checks for that.
        if (insertRangeTraffsDetailPS == null){
            insertRangeTraffsDetailPS = con.prepareStatement("INSERT INTO " + trafficRangeDetailTableName
                + " ( contractId, treeNodeId, rangeKey, day, amount  )  VALUES (?,?,?,?,?)");
        }
        if (updateRangeTraffsDetailPS == null){
            updateRangeTraffsDetailPS = con.prepareStatement("UPDATE " + trafficRangeDetailTableName
            + " SET  amount=? WHERE  contractId = ? AND treeNodeId = ? AND rangeKey = ? AND day = ?");
        }
        // When the set has been replaced with null through the setter, days are not tracked and
        // flushContract cleans the whole day range.
        if (affectedDaysForContract != null)
            affectedDaysForContract.add(day);
        TrafficRangeEntry trafficRangeEntry = manager.getRangedTrafficEntry(contractId);
        // используется для проверке изменений в базе. Если были записи для трафика, которых уже не придет, то они должы быть удалены 
        Set<Long> affectedTreenodes = new HashSet<>();
        Set<Long> affectedKeys = new HashSet<>();
        if (trafficRangeEntry != null) {
            Map<TrafficRangeKey, TrafficRange> rangeTrafsMap = new HashMap<>();
            TrafficRangeKey key;
            TrafficRange value;
            for (Map.Entry<TrafficRangeKey, TrafficRange> entry : trafficRangeEntry.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                long delta = value.delta;
                // Entries without new traffic are skipped, so their node and key are not added to
                // the affected sets. Their existing row for this day can then be removed by the
                // final DELETE.
                if (delta == 0)
                    continue;
                switch (TrafficRangeMode.getTrafficRangeModeByCode(TrafficRangeKey.getMode(key.getKey()))) {
                    case NON_PERSISTENT_ACCOUNTING_PERIOD:
                    case NON_PERSISTENT_MONTH:
                    case NON_PERSISTENT_DAY:
                    case NON_PERSISTENT_HOUR:
                    case NON_PERSISTENT_TARIFF_OPTION: { // не нужна запись для nonPersistent диапазонов
                        break;
                    }
                    default: {
                        // The delta is reset only for persistent modes, so the next flushDay
                        // writes only traffic that arrives after this one. Non-persistent entries
                        // keep their delta because they are never written here.
                        addDeltaToMap(rangeTrafsMap, key, value);
                        value.delta = 0; // сохраним данные рассчета поэтому сбрасываем дельту
                        trafficRangeEntry.delta = false;
                        continue;
                    }
                }
            }
            for (Map.Entry<TrafficRangeKey, TrafficRange> entry : rangeTrafsMap.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                // Zero amounts produce no row and, as above, are not protected from the DELETE.
                if (value.amount == 0)
                    continue;
                affectedTreenodes.add(key.getTreeNodeId());
                affectedKeys.add(key.getKey());
                int idx = 1;
                updateRangeTraffsDetailPS.setLong(idx++, value.amount);
                updateRangeTraffsDetailPS.setInt(idx++, contractId);
                updateRangeTraffsDetailPS.setLong(idx++, key.getTreeNodeId());
                updateRangeTraffsDetailPS.setLong(idx++, key.getKey());
                updateRangeTraffsDetailPS.setInt(idx++, day);
                // executeUpdate returning 0 means no row matched contract, node, key and day, so a
                // new row is inserted with the same values.
                if (updateRangeTraffsDetailPS.executeUpdate() == 0) {
                    idx = 1;
                    insertRangeTraffsDetailPS.setInt(idx++, contractId);
                    insertRangeTraffsDetailPS.setLong(idx++, key.getTreeNodeId());
                    insertRangeTraffsDetailPS.setLong(idx++, key.getKey());
                    insertRangeTraffsDetailPS.setInt(idx++, day);
                    insertRangeTraffsDetailPS.setLong(idx++, value.amount);
                    insertRangeTraffsDetailPS.executeUpdate();
                }
            }
        }
        // необходимо для очистки данных в БД
        if (affectedTreenodes.size() == 0)
            affectedTreenodes.add(-1L);
        if (affectedKeys.size() == 0)
            affectedKeys.add(-1L);
        // Node and key are checked separately, not as pairs. A row survives only if its node is
        // among the written nodes and its key is among the written keys, even if that exact pair
        // was not written.
        String query =  "DELETE FROM " + trafficRangeDetailTableName + " WHERE contractId = ? AND day = ? AND (treenodeId not in (" + Utils.toString(affectedTreenodes) + ") OR rangeKey not in (" + Utils.toString(affectedKeys) + "))";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int idx = 1;
            ps.setInt(idx++, contractId);
            ps.setInt(idx++, day);
            ps.executeUpdate();
        }
    }
    
    /**
     * Stores the monthly amount and maxAmount for each persistent key with a non-zero amount. It
     * then deletes stale monthly rows and detail rows for days that flushDay did not touch, and
     * resets the day set for the next contract.
     */
    public void flushContract(int contractId) throws SQLException, BGException {
        Set<Long> affectedKeys = new HashSet<>();
        Set<Long> affectedNodes = new HashSet<>();
        TrafficRangeEntry trafficRangeEntry = manager.getRangedTrafficEntry(contractId);
        if (trafficRangeEntry != null){
            TrafficRangeKey key;
            TrafficRange value;
            for (Map.Entry<TrafficRangeKey, TrafficRange> entry : trafficRangeEntry.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                if (value.amount == 0)
                    continue;
                switch (TrafficRangeMode.getTrafficRangeModeByCode(TrafficRangeKey.getMode(key.getKey()))) {
                    case NON_PERSISTENT_ACCOUNTING_PERIOD:
                    case NON_PERSISTENT_MONTH:
                    case NON_PERSISTENT_DAY:
                    case NON_PERSISTENT_HOUR:
                    case NON_PERSISTENT_TARIFF_OPTION:
                        continue;
                    default: {
                        affectedKeys.add(key.getKey());
                        affectedNodes.add(key.getTreeNodeId());
                        updateRangeTraffic(contractId, key, value);
                    }
                }
            }
        }
        if (affectedNodes.size() == 0)
            affectedNodes.add(-1L);
        if (affectedKeys.size() == 0)
            affectedKeys.add(-1L);
        deleteInvalidRangeTraffs(contractId, affectedKeys, affectedNodes);
        // This must come before the clear below, since it reads the days collected by the
        // preceding flushDay calls.
        deleteRangeTraffsDetailForInvalidDays(contractId);
        // добавляем contractId в список пересчитанных
        affectedContracts.add(contractId);
        if (affectedDaysForContract != null) {
            affectedDaysForContract.clear();
        }
    }

    /**
     * Removes this contract's rows for the year and month of dateFrom whose node or key is not in
     * the given sets. The -1 guard is repeated because subclasses can call this directly; it adds
     * to the caller's sets.
     */
    protected void deleteInvalidRangeTraffs(int contractId, Set<Long> affectedKeys, Set<Long> affectedNodes) throws SQLException {
        
        if (affectedKeys.size() == 0) {
            affectedKeys.add(-1L);
        }
        if (affectedNodes.size() == 0) {
            affectedNodes.add(-1L);
        }
        
        int yy = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March gives 2 and is stored as 3.
        int mm = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.MONTH) + 1;
        
        String query = "DELETE FROM " + trafficRangeTableName + " WHERE contractId=? AND yy = ? AND mm = ?  AND (treeNodeId NOT IN ("
            + Utils.toString(affectedNodes) + ")  OR rangeKey not IN(" + Utils.toString(affectedKeys) + "))";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int idx = 1;
            ps.setInt(idx++, contractId);
            ps.setInt(idx++, yy);
            ps.setInt(idx++, mm);
            ps.executeUpdate();
        }
    }
    
    protected void deleteRangeTraffsDetailForInvalidDays(int contractId) throws SQLException {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("this.affectedDaysForContract = " + this.affectedDaysForContract);
        }
        // A null or empty set becomes {-1}, which deletes every detail row of the contract in the
        // day range.
        Set<Integer> affectedDaysForContract = this.affectedDaysForContract != null && this.affectedDaysForContract.size() > 0 ?
        this.affectedDaysForContract : Collections.singleton(-1);
        
        String query = "DELETE FROM " + trafficRangeDetailTableName + " WHERE contractId = ? AND day NOT IN("
        + Utils.toString(affectedDaysForContract) + ")  AND day >= ? AND day <= ?";
        
        Calendar calFrom = TimeUtils.convertDateToCalendar(dateFrom);
        Calendar calTo   = TimeUtils.convertDateToCalendar(dateTo);
        int dayFrom = calFrom.get(Calendar.DAY_OF_MONTH);
        int dayTo;
        // Example: with dateFrom on day 5 and dateTo on day 20 of the same month, days 5 to 19 are
        // cleaned. With dateFrom on day 10 of a 30-day month and dateTo in a later month, days 10
        // to 30 are cleaned.
        if (TimeUtils.monthsDelta(dateFrom, dateTo) == 0) {
            // если пересчет за один месяц, то учитываем параметр dateTo
            dayTo = calTo.get(Calendar.DAY_OF_MONTH) - 1; // dateTo означает полночь, поэтому отнимаем единицу
        } else {
            // если пересчет за несколько месяцев, то удаляем детализацию до конца месяца dateFrom
            dayTo = calFrom.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int idx = 1;
            ps.setInt(idx++, contractId);
            ps.setInt(idx++, dayFrom);
            ps.setInt(idx++, dayTo);
            ps.executeUpdate();
        }
    }
    
    
    /**
     * Upserts one monthly row. The update overwrites amount and maxAmount with the full current
     * values and increments counter. The insert starts counter at 1.
     */
    protected void updateRangeTraffic(int contractId, TrafficRangeKey key, TrafficRange value) throws SQLException {
        // сначала пытаемся сделать update
        int yy = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.YEAR);
        int mm = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.MONTH) + 1;

        int idx = 1;
        updateRangeTraffsPS.setLong(idx++, value.amount);
        updateRangeTraffsPS.setLong(idx++, value.maxAmount);
        updateRangeTraffsPS.setInt(idx++, contractId);
        updateRangeTraffsPS.setLong(idx++, key.getTreeNodeId());
        updateRangeTraffsPS.setLong(idx++, key.getKey());
        updateRangeTraffsPS.setLong(idx++, yy);
        updateRangeTraffsPS.setLong(idx++, mm);

        if (updateRangeTraffsPS.executeUpdate() == 0) {
            // если ничего обновлено не оказалось, то вставляем новую запись
            idx = 1;
            insertRangeTraffsPS.setInt(idx++, contractId);
            insertRangeTraffsPS.setLong(idx++, key.getTreeNodeId());
            insertRangeTraffsPS.setLong(idx++, key.getKey());
            insertRangeTraffsPS.setLong(idx++, value.amount);
            insertRangeTraffsPS.setInt(idx++, yy);
            insertRangeTraffsPS.setInt(idx++, mm);
            insertRangeTraffsPS.setInt(idx++, 1);
            insertRangeTraffsPS.setLong(idx++, value.maxAmount);
            insertRangeTraffsPS.executeUpdate();
        }
    }
    
    /**
     * Collects a key's delta into the day map. The first time a key is seen it adds a new
     * TrafficRange built from the delta and the current maxAmount; a repeat key adds the delta to
     * that value's amount.
     */
    private TrafficRange addDeltaToMap(Map<TrafficRangeKey, TrafficRange> rangeTrafsMap, TrafficRangeKey key, TrafficRange value) {
        TrafficRange cachedValue = rangeTrafsMap.get(key);
        if (cachedValue == null) {
            cachedValue = new TrafficRange(0, value.delta, value.maxAmount);
            rangeTrafsMap.put(key, cachedValue);
        } else {
            cachedValue.amount += value.delta;
        }
        return cachedValue;
    }

    @Override
    public void close() throws SQLException {
        if (updateRangeTraffsPS != null)
            updateRangeTraffsPS.close();
        if (insertRangeTraffsPS != null)
            insertRangeTraffsPS.close();
        if (insertRangeTraffsDetailPS != null)
            insertRangeTraffsDetailPS.close();
        if (updateRangeTraffsDetailPS != null)
            updateRangeTraffsDetailPS.close();
    }

    /**
     * Replaces the set shared by flushDay and flushContract. Passing null turns off day tracking,
     * and flushContract then clears the set passed in after each contract.
     */
    public void setAffectedDaysForContract(Set<Integer> affectedDaysForContract) {
        this.affectedDaysForContract = affectedDaysForContract;
    }
}
