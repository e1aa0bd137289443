/*
 * Tariff context for calculating subscription fees. It adds the day being calculated to the
 * TariffContext settings passed to super.
 */
package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.math.MathContext;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.tariff.server.range.RangeManager;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;

/**
 * Контекст расчёта абонентских плат: день, за который идёт расчёт.
 */
public class NPayTariffContext
    extends TariffContext
{
    private final Calendar currentDay;

    public NPayTariffContext( MathContext mc, RangeManager rangedTrafficManager, Calendar currentDay )
    {
        super( mc, false, rangedTrafficManager );
        this.currentDay = currentDay;
    }

    public Calendar getCurrentDay()
    {
        // Returns a clone, so callers can move the calendar without changing the day stored here.
        return (Calendar)currentDay.clone();
    }
}
