/*
 * Adds the phone number string to the common resource fields. For list results it also carries the
 * contract that uses the number and its reserve. VoiceNumberResourceDao fills these extra fields
 * from joined columns.
 */
package ru.seltevo.bgbilling.modules.voice.server.bean.number;

import java.util.Date;

/**
 * Телефонный номер как ресурс; для списков - договор, который его использует, и резерв.
 */
public class NumberResource
    extends Resource
{
    private String number;
    /**
     * Null when no contract row was joined, for example for a free number.
     */
    private String contractTitle;
    private String contractComment;
    /**
     * Set only by the free, busy, reserved and full lists of VoiceNumberResourceDao.
     * getLastUseNumberList, getResourceListByIds and getNumberResourceMap leave it null.
     */
    private Date dateReserve;
    private String reserveComment;

    public String getNumber()
    {
        return number;
    }

    public void setNumber( String number )
    {
        this.number = number;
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

    public Date getDateReserve()
    {
        return dateReserve;
    }

    public void setDateReserve( Date dateReserve )
    {
        this.dateReserve = dateReserve;
    }

    public String getReserveComment()
    {
        return reserveComment;
    }

    public void setReserveComment( String reserveComment )
    {
        this.reserveComment = reserveComment;
    }
}
