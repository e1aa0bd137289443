/*
 * Packs a traffic grouping into a single long and reads it back: the top byte holds a mode code,
 * bits 52–55 hold a 4-bit type, and the low bits hold a period, option or time value, depending on
 * the mode. Instances pair such a packed key with a tree node id and serve as equality and hash
 * keys. getKey and setKey build keys, and the static getters decode a key without needing an
 * instance.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.tariff.server.enums.TrafficRangeMode;
import ru.seltevo.common.TimeUtils;

public final class TrafficRangeKey
{
    /**
     * Tree node this key belongs to; equals and hashCode compare it together with key.
     */
    long treeNodeId;
    /**
     * Packed value produced by getKey or supplied directly by a constructor or setter.
     */
    long key;

    /**
     * Возвращает режим расчета трафика по ключу группировки.
     * @param key - ключ группировки.
     * @return режим расчета трафика.
     */
    public static final int getMode(final long key)
    {
        // Arithmetic shift is enough here because every code written by getKey is at most 0x0F, so
        // the sign bit is never set.
        return (int)(key >> 56);
    }

    public static final int getType(final long key)
    {
        // Example: a key whose bits 52–55 are 0b0011 yields type 3.
        return (int) ((key >> 52) & 0x0F);
    }

    public static final long getId(final long key)
    {
        // Keeps the low 56 bits, so the 4-bit type at 52–55 is part of the returned value.
        return key & 0xFFFFFFFFFFFFFFL;
    }

    /**
     * Builds the packed key; only the argument relevant to the mode is read, so time may be null
     * for the period and option modes. A mode code with no matching case leaves only the type bits
     * set.
     */
    public static long getKey(final int mode, final int type, final int accountingPeriodId, final int contractTariffOptionId, final Calendar time)
    {
        long key = 0;

        // Type has four bits because mode starts at bit 56; the check runs only when assertions
        // are enabled.
        assert type >= 0 && type <= 15;

        switch(TrafficRangeMode.getTrafficRangeModeByCode(mode))
        {
            case ACCOUNTING_PERIOD:
                key |= accountingPeriodId;
                key |= (long)0x01 << 56;
                break;
            case MONTH:
                // Calendar.MONTH is zero-based, so month index 2 and year value y give (y << 16) |
                // 2.
                key |= time.get(Calendar.MONTH);
                key |= ((long)time.get(Calendar.YEAR)) << 16;
                key |= (long)0x02 << 56;
                break;
            case DAY:
                key |= time.get(Calendar.DAY_OF_YEAR);
                key |= ((long)time.get(Calendar.YEAR)) << 24;
                key |= (long)0x03 << 56;
                break;
            case HOUR:
                // Hours since the epoch, e.g. 7,200,000 ms gives 2.
                long hour = time.getTimeInMillis() / (60 * 60 * 1000);
                key |= hour;
                key |= (long)0x04 << 56;
                break;
            case TARIFF_OPTION:
                key |= contractTariffOptionId;
                key |= (long)0x05 << 56;
                break;
            case NON_PERSISTENT_ACCOUNTING_PERIOD:
                key |= accountingPeriodId;
                key |= (long)0x0B << 56;
                break;
            case NON_PERSISTENT_MONTH:
                key |= time.get(Calendar.MONTH);
                key |= ((long)time.get(Calendar.YEAR)) << 16;
                key |= (long)0x0C << 56;
                break;
            case NON_PERSISTENT_DAY:
                key |= time.get(Calendar.DAY_OF_YEAR);
                key |= ((long)time.get(Calendar.YEAR)) << 24;
                key |= (long)0x0D << 56;
                break;
            case NON_PERSISTENT_HOUR:
                long hour2 = ((time.getTimeInMillis() / (60 * 60 * 1000)));
                key |= hour2;
                key |= (long)0x0E << 56;
                break;
            case NON_PERSISTENT_TARIFF_OPTION:
                key |= contractTariffOptionId;
                key |= (long)0x0F << 56;
                break;
        }
        key |= (long)type << 52;

        return key;
    }

    /**
     * Writes the start of the encoded period into the given calendar and returns it; returns null
     * for modes without a time part (accounting period, tariff option).
     */
    public static final Calendar getTime(final long key, final Calendar time)
    {
        int mode = getMode(key);

        switch(TrafficRangeMode.getTrafficRangeModeByCode(mode))
        {
            case MONTH:
            case NON_PERSISTENT_MONTH:
                int month = (int) (key & 0xFFFF);
                int year = (int) ((key >> 16) & 0xFFFF);

                // Day is set to 1 before year and month change, so a calendar left at day 31
                // cannot roll over into the next month when a shorter month is set.
                TimeUtils.clear_HOUR_MIN_MIL_SEC(time);
                time.set(Calendar.DAY_OF_MONTH, 1);
                time.set(Calendar.MONTH, 0);
                time.set(Calendar.YEAR, year);
                time.set(Calendar.MONTH, month);
                return time;
            case DAY:
            case NON_PERSISTENT_DAY:
                int day = (int) (key & 0xFFFF);
                int year2 = (int) ((key >> 24) & 0xFFFF);
                TimeUtils.clear_HOUR_MIN_MIL_SEC(time);
                time.set(Calendar.DAY_OF_MONTH, 1);
                time.set(Calendar.MONTH, 0);
                time.set(Calendar.YEAR, year2);
                time.set(Calendar.DAY_OF_YEAR, day);
                return time;
            case HOUR:
            case NON_PERSISTENT_HOUR:
                // The 48-bit mask drops the mode and type bits and leaves the hour count written
                // by getKey.
                long hour = key & 0xFFFFFFFFFFFFL;
                time.setTimeInMillis(hour * (60 * 60 * 1000));
                return time;
        }

        return null;
    }

    /**
     * Returns the hour of day (0–23) in the calendar's zone for HOUR keys only; any other mode,
     * including NON_PERSISTENT_HOUR, gives -1.
     */
    public static final int getHourOfDay(final long key, final Calendar time)
    {
        int mode = getMode(key);

        switch(TrafficRangeMode.getTrafficRangeModeByCode(mode))
        {
            case HOUR:
                long hour = key & 0xFFFFFFFFFFFFL;
                time.setTimeInMillis(hour * (60 * 60 * 1000));
                return time.get(Calendar.HOUR_OF_DAY);
        }

        return -1;
    }

    public TrafficRangeKey()
    {

    }

    public TrafficRangeKey(long treeNodeId, long key) {
        this.treeNodeId = treeNodeId;
        this.key = key;
    }

    public TrafficRangeKey(long treeNodeId, int mode, int type, int accountingPeriodId, int contractTariffOptionId, Calendar time)
    {
        setKey(treeNodeId, mode, type, accountingPeriodId, contractTariffOptionId, time);
    }

    public void setKey(long treeNodeId, long key) {
        this.treeNodeId = treeNodeId;
        this.key = key;
    }

    public void setKey(final long treeNodeId, final int mode, final int type, final int accountingPeriodId, final int contractTariffOptionId, final Calendar time)
    {
        this.treeNodeId = treeNodeId;
        this.key = getKey(mode, type, accountingPeriodId, contractTariffOptionId, time);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XOR-ing its high and low halves before the 31-based
        // combination.
        result = prime * result + (int) (key ^ (key >>> 32));
        result = prime * result + (int) (treeNodeId ^ (treeNodeId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        TrafficRangeKey other = (TrafficRangeKey) obj;
        if (treeNodeId != other.treeNodeId)
            return false;
        if (key != other.key)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "RangeKey[" + treeNodeId + ":" + getMode(key) + ":" + getId(key) + "]";
    }

    /**
     * Console check that prints a Date 65535 seconds after the epoch and the hex of a sample value
     * with code 0x05 in the top byte.
     */
    public static void main(String[] args)
    {
        System.out.println(new Date(65535*1000L));


        long l = 0xFFFFFFFFFFFFFFFL;
        l = l / 1000 / 60 / 60;
        l |= (long)0x05 << 56;

        System.out.println(Long.toHexString(l));
    }

    public long getTreeNodeId() {
        return treeNodeId;
    }

    public long getKey() {
        return key;
    }

}
