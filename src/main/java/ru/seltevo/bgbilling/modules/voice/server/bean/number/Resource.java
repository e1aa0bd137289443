/*
 * Base holder for a resource's id, category and validity period, extended by NumberResource.
 */
package ru.seltevo.bgbilling.modules.voice.server.bean.number;

import java.util.Date;

/**
 * Ресурс (например, телефонный номер) с периодом действия и категорией.
 */
public class Resource
{
    /**
     * A positive id marks a stored row; VoiceNumberResourceDao.updateResource inserts a new row
     * when the id is 0 or less.
     */
    private int id;
    private Date dateFrom;
    /**
     * Null means no end: the DAO queries accept date2 IS NULL as still valid.
     */
    private Date dateTo;
    private int categoryId;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId( int categoryId )
    {
        this.categoryId = categoryId;
    }
}
