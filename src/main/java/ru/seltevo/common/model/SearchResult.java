/*
 * Result extension that carries the search criteria with the found rows: period, sort keys and a
 * sum starting at zero. Every constructor chains down to an empty ArrayList and then sets page,
 * period and sort; the overridden setters return SearchResult so chained calls keep the subtype.
 */
package ru.seltevo.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Результат поиска: список, страница, период, сортировка, сумма и дополнительные атрибуты запроса.
 */
public class SearchResult<T>
    extends Result<T>
{
    private Period period;
    private String[] sort;
    /**
     * Starts at BigDecimal.ZERO, so a result without rows still reports a sum; setSum stores
     * whatever it is given.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    public SearchResult()
    {
        super( new ArrayList<>(), null );
    }

    public SearchResult( Page page )
    {
        super( new ArrayList<>(), page );
    }

    public SearchResult( Page page, String[] sort )
    {
        // Delegates to the page constructor so the list is created in one place before sort is
        // set.
        this( page );
        this.sort = sort;
    }

    public SearchResult( Period period, Page page )
    {
        this( page );
        this.period = period;
    }

    public SearchResult( Period period, Page page, String[] sort )
    {
        this( period, page );
        this.sort = sort;
    }

    /**
     * Covariant override only narrowing the return type for chaining.
     */
    @Override
    public SearchResult<T> setList( List<T> list )
    {
        super.setList( list );
        return this;
    }

    @Override
    public SearchResult<T> setPage( Page page )
    {
        super.setPage( page );
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public SearchResult<T> setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    /** Период с временем: сам период, если он с временем, иначе его копия. */
    public PeriodWithTime getPeriodWithTime()
    {
        // A null period stays null and a PeriodWithTime is returned itself, so changes to it alter
        // this result; a plain Period is copied into a new PeriodWithTime that shares the same
        // Date objects.
        if( period == null || period instanceof PeriodWithTime )
        {
            return (PeriodWithTime)period;
        }
        return new PeriodWithTime( period.getDateFrom(), period.getDateTo() );
    }

    public String[] getSort()
    {
        return sort;
    }

    public SearchResult<T> setSort( String[] sort )
    {
        this.sort = sort;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public SearchResult<T> setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    @Override
    public SearchResult<T> setAttribute( String key, Object value )
    {
        super.setAttribute( key, value );
        return this;
    }
}
