package seltevo.billing.server.processor;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Временное условие ограничения (строка user_login_condition_&lt;mid&gt;): битовые маски месяцев (mm, бит 0 - январь),
 * дней недели (dw, бит 0 - понедельник), дней месяца (dm, бит 0 - 1-е число) и часов (hh, бит 0 - 0 часов).
 * Маска 0 - любое значение.
 */
public class LC_TimeCondition
{
    private final long mm;
    private final long dw;
    private final long dm;
    private final long hh;

    public LC_TimeCondition(int mm, int dw, int dm, int hh)
    {
        // Masking to unsigned keeps the upper 32 bits zero, so bit 31 works as an ordinary bit.
        this.mm = mm & 0xFFFFFFFFL;
        this.dw = dw & 0xFFFFFFFFL;
        this.dm = dm & 0xFFFFFFFFL;
        this.hh = hh & 0xFFFFFFFFL;
    }

    private static boolean bit(long mask, int index)
    {
        // A zero mask accepts any index, even one outside 0..31. Otherwise an out-of-range index
        // fails.
        return mask == 0 || (index >= 0 && index < 32 && (mask & (1L << index)) != 0);
    }

    /**
     * @param month месяц как в {@link Calendar#MONTH} (0 - январь)
     */
    public boolean check_month(int month)
    {
        return bit(mm, month);
    }

    /**
     * Подходят ли день и час (день недели вычисляется по дате).
     *
     * @param month месяц как в {@link Calendar#MONTH}
     * @param day день месяца (с 1)
     */
    public boolean check(int year, int month, int day, int hour)
    {
        // GregorianCalendar is lenient by default, so day 0 or 32 rolls into the neighbouring
        // month before the check.
        Calendar calendar = new GregorianCalendar(year, month, day, hour, 0);
        return check(calendar);
    }

    /**
     * The month is not checked here; use check_month for it.
     */
    public boolean check(Calendar time)
    {
        // Calendar counts Sunday=1 to Saturday=7. This maps Monday (2) to 0 and Sunday (1) to 6.
        int dayOfWeek = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The day of month is shifted so the 1st is bit 0. The hour 0..23 is used as is.
        return bit(dw, dayOfWeek) && bit(dm, time.get(Calendar.DAY_OF_MONTH) - 1) && bit(hh, time.get(Calendar.HOUR_OF_DAY));
    }
}
