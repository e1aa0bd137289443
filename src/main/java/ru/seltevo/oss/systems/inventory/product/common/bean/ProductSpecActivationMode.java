/*
 * Describes an activation mode of a product spec: its module, validity dates, a packed period mode
 * with a separate amount, and deactivation and reactivation modes. Setters return this for
 * chaining. The static mode method splits a packed period mode into its three parts. clone
 * produces a separate bean.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации продукта: период (режим и количество), правила деактивации и повторной активации.
 */
public class ProductSpecActivationMode
    extends IdTitle
    implements Cloneable
{
    private int moduleId;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Packed value that mode splits by decimal digit. periodAmount is a separate count kept
     * outside it.
     */
    private int periodMode;
    private int periodAmount;
    private int deactivationMode;
    private int reactivationMode;

    /**
     * setId and setTitle are overridden only to return this type so chains stay typed.
     */
    @Override
    public ProductSpecActivationMode setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ProductSpecActivationMode setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ProductSpecActivationMode setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ProductSpecActivationMode setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ProductSpecActivationMode setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getPeriodMode()
    {
        return periodMode;
    }

    public ProductSpecActivationMode setPeriodMode( int periodMode )
    {
        this.periodMode = periodMode;
        return this;
    }

    public int getPeriodAmount()
    {
        return periodAmount;
    }

    public ProductSpecActivationMode setPeriodAmount( int periodAmount )
    {
        this.periodAmount = periodAmount;
        return this;
    }

    public int getDeactivationMode()
    {
        return deactivationMode;
    }

    public ProductSpecActivationMode setDeactivationMode( int deactivationMode )
    {
        this.deactivationMode = deactivationMode;
        return this;
    }

    public int getReactivationMode()
    {
        return reactivationMode;
    }

    public ProductSpecActivationMode setReactivationMode( int reactivationMode )
    {
        this.reactivationMode = reactivationMode;
        return this;
    }

    /**
     * Разбор режима периода: сотни - единица периода (1 - минута, 2 - час, 3 - день, 4 - неделя, 5 - месяц),
     * десятки - правило начала, единицы - правило окончания; например, 521 - месяц, с начала месяца, от начала.
     */
    public static int[] mode( int periodMode )
    {
        // Uses integer division and remainder, and builds a new array on each call. For example,
        // 305 gives {3, 0, 5}. A value of 1000 or more puts everything above the tens into the
        // first cell, so 1521 gives {15, 2, 1}. A negative value gives negative parts, so -521
        // gives {-5, -2, -1}, because Java division truncates toward zero.
        return new int[] { periodMode / 100, periodMode / 10 % 10, periodMode % 10 };
    }
    /**
     * Relies on the superclass clone. Because the class implements Cloneable, the checked
     * exception is not expected and is rethrown unchecked.
     */
    @Override
    public ProductSpecActivationMode clone()
    {
        try
        {
            return (ProductSpecActivationMode)super.clone();
        }
        catch( CloneNotSupportedException ex )
        {
            throw new IllegalStateException( ex );
        }
    }
}
