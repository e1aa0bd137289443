/*
 * A reserve of money on a contract: its type, sum, comment and user, the period it covers and
 * dateClose. BalanceService can leave reserves out of the available sum when availableSum is set.
 * It is a plain bean over Id with chainable setters; nothing here checks that dateClose falls
 * within the period or that sum is positive.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

public class Reserve extends Id
{
    private int contractId;
    private int typeId;
    /**
     * Zero by default rather than null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private String comment;
    private int userId;
    /**
     * Both period and dateClose stay null until set; setPeriod keeps the given object by
     * reference.
     */
    private Period period;
    private Date dateClose;

    public Reserve()
    {
    }

    @Override
    public Reserve setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public Reserve setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public Reserve setTypeId( int typeId )
    {
        this.typeId = typeId;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public Reserve setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public Reserve setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public Reserve setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public Reserve setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public Date getDateClose()
    {
        return dateClose;
    }

    public Reserve setDateClose( Date dateClose )
    {
        this.dateClose = dateClose;
        return this;
    }

}
