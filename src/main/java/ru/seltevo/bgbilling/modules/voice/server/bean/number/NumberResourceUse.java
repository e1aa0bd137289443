/*
 * Holds one row of a number's use history, as VoiceNumberResourceUseDao reads and writes it. The
 * contract title and comment come from a join and are never saved back.
 */
package ru.seltevo.bgbilling.modules.voice.server.bean.number;

import java.util.Date;

/**
 * Использование номера: договором (contractId > 0) в период или резерв до даты dateReserve.
 */
public class NumberResourceUse
{
    /**
     * Read from the table, but updateResourceUse does not write it, so rewritten rows do not keep
     * it.
     */
    private int id;
    private int resourceId;
    /**
     * The DAO queries count only values above 0 as contract use. A NULL cid column reads as 0,
     * because getInt returns 0 for NULL.
     */
    private int contractId;
    private String contractTitle;
    private String contractComment;
    private Date dateFrom;
    /**
     * Null means the use has no end; the DAO queries treat date2 IS NULL as still in force.
     */
    private Date dateTo;
    private Date dateReserve;
    private String comment;
    /**
     * Stored in the uid column.
     */
    private int userId;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getResourceId()
    {
        return resourceId;
    }

    public void setResourceId( int resourceId )
    {
        this.resourceId = resourceId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
    }

    public String getContractComment()
    {
        return contractComment;
    }

    public void setContractComment( String contractComment )
    {
        this.contractComment = contractComment;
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

    public Date getDateReserve()
    {
        return dateReserve;
    }

    public void setDateReserve( Date dateReserve )
    {
        this.dateReserve = dateReserve;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }
}
