/*
 * One row of a contract's money movement, as returned by BalanceService.balanceDetailList: when
 * the operation happened, what type it was, its sum, and sumAfterChange, the balance left after
 * it. It is a plain mutable bean whose setters return this, so a row can be built in one chain.
 * typeTitle and contractTitle carry display text next to the numeric codes.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

public class BalanceDetailItem
{
    private Date date;
    /**
     * The type code is kept next to typeTitle so a row can be shown and also grouped without a
     * separate lookup.
     */
    private int type;
    private String typeTitle;
    /**
     * Both sums start at BigDecimal.ZERO, so a row built without them prints and adds as 0 instead
     * of failing on null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private BigDecimal sumAfterChange = BigDecimal.ZERO;
    private String comment;
    private int contractId;
    private String contractTitle;

    public BalanceDetailItem()
    {
    }

    public Date getDate()
    {
        return date;
    }

    public BalanceDetailItem setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public int getType()
    {
        return type;
    }

    public BalanceDetailItem setType( int type )
    {
        this.type = type;
        return this;
    }

    public String getTypeTitle()
    {
        return typeTitle;
    }

    public BalanceDetailItem setTypeTitle( String typeTitle )
    {
        this.typeTitle = typeTitle;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public BalanceDetailItem setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    public BigDecimal getSumAfterChange()
    {
        return sumAfterChange;
    }

    public BalanceDetailItem setSumAfterChange( BigDecimal sumAfterChange )
    {
        this.sumAfterChange = sumAfterChange;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public BalanceDetailItem setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public BalanceDetailItem setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public BalanceDetailItem setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

}
