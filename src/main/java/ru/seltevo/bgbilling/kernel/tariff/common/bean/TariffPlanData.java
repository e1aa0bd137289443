/*
 * Extends the plan bean with three counters: child, active and all. Their setters return void, so
 * they cannot be chained, and the inherited setters still return TariffPlan.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Строка списка тарифных планов: план и число договоров на нём.
 */
public class TariffPlanData
    extends TariffPlan
{
    private static final long serialVersionUID = 1L;

    private int countChild;
    private int countActive;
    private int countAll;

    public int getCountChild()
    {
        return countChild;
    }

    public void setCountChild( int countChild )
    {
        this.countChild = countChild;
    }

    public int getCountActive()
    {
        return countActive;
    }

    public void setCountActive( int countActive )
    {
        this.countActive = countActive;
    }

    public int getCountAll()
    {
        return countAll;
    }

    public void setCountAll( int countAll )
    {
        this.countAll = countAll;
    }
}
