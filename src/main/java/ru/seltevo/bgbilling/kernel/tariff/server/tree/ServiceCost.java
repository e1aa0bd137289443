/*
 * Mutable holder for one service's pricing result: service id, billing-period dates, service
 * dates, quantity, total cost and unit cost. Setters return this so calls can be chained, and
 * setting both billing dates recomputes accountingPeriodDays. Subclasses supply newCostInternal,
 * which newCost wraps to carry amountNull over to a fresh instance. to() gives a typed view of a
 * subclass.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Calendar;

import ru.seltevo.common.TimeUtils;

/**
 * Класс для хранения результатов поиска цен на услуги.
 *
 */
public abstract class ServiceCost
{
    /**
     * id услуги, для которой найдена цена.
     */
    protected int serviceId = 0;

    /**
     * начальная дата расчетного периода.
     */
    protected Calendar date1;

    /**
     * конечная дата расчетного периода.
     */
    protected Calendar date2;

    /**
     * дата начала действия услуги.
     */
    protected LocalDate serviceStart;

    /**
     * дата окончания действия услуги.
     */
    protected LocalDate serviceEnd;

    /**
     * количество дней в расчетном периоде услуги.
     * Пересчитывается по дням месяца при установке date1 и date2.
     */
    protected int accountingPeriodDays;

    /**
     * количество.
     */
    protected long amount = 0;

    /**
     * вычисленная цена для расчета
     */
    protected BigDecimal cost;

    /**
     * цена за единицу услуги (а не за период)
     */
    protected BigDecimal unitCost;

    public boolean amountNull = false;

    protected ServiceCost()
    {
    }

    protected String paramsToString()
    {
        return "serviceId: " + serviceId +
                "; date1: " + TimeUtils.formatDate(date1) +
                "; date2: " + TimeUtils.formatDate(date2) +
                "; serviceStart: " + TimeUtils.formatDate(serviceStart) +
                "; serviceEnd: " + TimeUtils.formatDate(serviceEnd) +
                "; accountingPeriodDays: " + accountingPeriodDays +
                "; amount: " + amount +
                "; cost: " + cost +
                "; unitCost: " + unitCost;
    }

    public ServiceCost newCost()
    {
        // Only amountNull is copied; every other field of the new instance is whatever
        // newCostInternal sets.
        final ServiceCost result = newCostInternal();
        result.amountNull = this.amountNull;
        return result;
    }

    protected ServiceCost newCostInternal()
    {
        // The base class has no concrete type to create, so newCost fails with this exception
        // unless a subclass overrides this method.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder( 100 );
        result.append( "ServiceCost [" );
        result.append( paramsToString() );
        result.append( "]" );
        return result.toString();
    }

    public ServiceCost setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public long getAmount()
    {
        return amount;
    }

    public ServiceCost setAmount( long amount )
    {
        this.amount = amount;
        return this;
    }

    public Calendar getDate1()
    {
        return date1;
    }

    public Calendar getDate2()
    {
        return date2;
    }

    public ServiceCost setDate1( Calendar date1 )
    {
        this.date1 = date1;
        if( this.date1 != null && this.date2 != null )
        {
            // Counts days inclusively from the day-of-month fields only; the months are not
            // compared. The 5th to the 20th gives 20 - 5 + 1 = 16. Nothing is recomputed until
            // both dates are non-null.
            accountingPeriodDays = this.date2.get( Calendar.DAY_OF_MONTH ) - this.date1.get( Calendar.DAY_OF_MONTH ) + 1;
        }
        return this;
    }

    public ServiceCost setDate2( Calendar date2 )
    {
        this.date2 = date2;
        if( this.date1 != null && this.date2 != null )
        {
            // Uses the same formula as setDate1, so the order of the two setters does not matter.
            // A value set earlier through setAccountingPeriodDays is overwritten here once both
            // dates exist.
            accountingPeriodDays = this.date2.get( Calendar.DAY_OF_MONTH ) - this.date1.get( Calendar.DAY_OF_MONTH ) + 1;
        }
        return this;

    }

    public ServiceCost setDate1( LocalDate date )
    {
        // Routed through the Calendar setter so that the period-day recount still happens.
        setDate1( TimeUtils.convertLocalDateToCalendar( date ) );
        return this;
    }

    public ServiceCost setDate2( LocalDate date )
    {
        setDate2( TimeUtils.convertLocalDateToCalendar( date ) );
        return this;
    }

    public Calendar getServiceStart()
    {
        // Converted from the stored LocalDate through TimeUtils on every call.
        return TimeUtils.convertLocalDateToCalendar( serviceStart );
    }

    public Calendar getServiceEnd()
    {
        return TimeUtils.convertLocalDateToCalendar( serviceEnd );
    }

    public ServiceCost setServiceStart( LocalDate serviceStart )
    {
        this.serviceStart = serviceStart;
        return this;
    }

    public ServiceCost setServiceEnd( LocalDate serviceEnd )
    {
        this.serviceEnd = serviceEnd;
        return this;
    }

    public int getAccountingPeriodDays()
    {
        return accountingPeriodDays;
    }

    /**
     * An explicit value stays only until the next setDate1 or setDate2 call made while both dates
     * are set.
     */
    public ServiceCost setAccountingPeriodDays( int accountingPeriodDays )
    {
        this.accountingPeriodDays = accountingPeriodDays;
        return this;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public ServiceCost setCost( BigDecimal cost )
    {
        this.cost = cost;
        return this;
    }

    public BigDecimal getUnitCost()
    {
        return unitCost;
    }

    public ServiceCost setUnitCost( BigDecimal unitCost )
    {
        this.unitCost = unitCost;
        return this;
    }

    public <T extends ServiceCost> T to(Class<T> clazz)
    {
        // Unchecked cast: clazz only fixes T, and a wrong target type surfaces as a
        // ClassCastException where the result is used.
        return (T)this;
    }
}
