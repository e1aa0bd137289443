/*
 * Paging request and reply: callers set a 1-based page index and a size, setRecordCount then
 * derives the page count, and indexStart and toSqlLimit turn the page into a record offset for a
 * query. A size of 0 or less means no paging.
 */
package ru.seltevo.common.model;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Страница выборки: номер (с 1), размер, а после запроса - число записей и страниц.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Page
    implements Serializable
{
    private int pageIndex = 1;
    /**
     * 0 means unlimited: indexStart returns 0 and toSqlLimit returns an empty string.
     */
    private int pageSize = 0;
    private int recordCount = 0;
    private int pageCount = 0;

    public Page()
    {
    }

    public Page( int pageIndex, int pageSize )
    {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex( int pageIndex )
    {
        this.pageIndex = pageIndex;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize( int pageSize )
    {
        this.pageSize = pageSize;
    }

    public int getRecordCount()
    {
        return recordCount;
    }

    public void setRecordCount( int recordCount )
    {
        this.recordCount = recordCount;
        // Ceiling division: 25 records at size 10 gives (25 + 9) / 10 = 3 pages; with no size, any
        // records make 1 page and none make 0. Set the size before the record count.
        this.pageCount = pageSize > 0 ? (recordCount + pageSize - 1) / pageSize : (recordCount > 0 ? 1 : 0);
    }

    public int getPageCount()
    {
        return pageCount;
    }

    /**
     * Overwrites the derived count directly, without checking it against the record count.
     */
    public void setPageCount( int pageCount )
    {
        this.pageCount = pageCount;
    }

    /** Индекс первой записи страницы (с 0). */
    public int indexStart()
    {
        // Page 3 at size 10 gives (3 - 1) * 10 = 20; an index of 0 or less is clamped to the first
        // page.
        return pageSize > 0 ? Math.max( pageIndex - 1, 0 ) * pageSize : 0;
    }

    /**
     * Accepts a null page so callers without paging can call it unconditionally.
     */
    public static void setRecordCount( Page page, int recordCount )
    {
        if( page != null )
        {
            page.setRecordCount( recordCount );
        }
    }

    /** " LIMIT start, size" для запроса или пустая строка, если страница не ограничена. */
    public static String toSqlLimit( Page page )
    {
        if( page == null || page.getPageSize() <= 0 )
        {
            return "";
        }
        // Offset-then-count form: page 3 of size 10 gives " LIMIT 20, 10"; the leading space lets
        // it be appended to a query.
        return " LIMIT " + page.indexStart() + ", " + page.getPageSize();
    }

    @Override
    public String toString()
    {
        return "Page [pageIndex=" + pageIndex + ", pageSize=" + pageSize + ", recordCount=" + recordCount + ", pageCount=" + pageCount + "]";
    }
}
