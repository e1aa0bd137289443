/*
 * Journal entry for one change of a contract limit. LimitManager.updateContractLimit fills user,
 * contract, new value, comment and days, then hands it to
 * ContractLimitLogManager.addContractLimitLog. The overridden setId narrows the return type so
 * chaining keeps working after it.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import ru.seltevo.common.model.Id;

public class ContractLimitLog extends Id
{
    private int contractId;
    private Date date;
    /**
     * LimitManager writes -1 here for a lowering by the subscriber and 0 for a restore run.
     */
    private int userId;
    private String userName;
    /**
     * Defaults to zero; holds the new absolute limit after the change, not the difference.
     */
    private BigDecimal limitValue = BigDecimal.ZERO;
    /**
     * Number of days the change lasts, with 0 meaning no end; the restore run in LimitManager
     * always writes 0.
     */
    private int days;
    private String comment;

    public ContractLimitLog()
    {
    }

    @Override
    public ContractLimitLog setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractLimitLog setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractLimitLog setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractLimitLog setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public String getUserName()
    {
        return userName;
    }

    public ContractLimitLog setUserName( String userName )
    {
        this.userName = userName;
        return this;
    }

    public BigDecimal getLimitValue()
    {
        return limitValue;
    }

    public ContractLimitLog setLimitValue( BigDecimal limitValue )
    {
        this.limitValue = limitValue;
        return this;
    }

    public int getDays()
    {
        return days;
    }

    public ContractLimitLog setDays( int days )
    {
        this.days = days;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractLimitLog setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

}
