/*
 * Holds the fields that contract balance operations share: contract, date, sum, type, user,
 * comment and change time, plus the id inherited from Id. Every setter returns self(), typed as
 * the subclass T. A chain such as new Charge().setId(1).setSum(x).setPayback(true) therefore keeps
 * the subclass type and can still reach subclass setters at its end.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Общие поля операций по балансу договора (платёж, расход); T - тип наследника для цепочек сеттеров.
 */
public abstract class AbstractBalanceBean<T extends AbstractBalanceBean<T>>
    extends Id
{
    private int contractId;
    private Date date;
    /**
     * Starts at zero rather than null, so a bean whose sum was never set still reads as 0;
     * setSum(null) replaces it with null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private int typeId;
    private int userId;
    private String comment;
    private Date timeChange;

    /**
     * The unchecked cast holds while each subclass names itself as T, as Charge and Payment do;
     * otherwise the mismatch surfaces where the result is used as T.
     */
    @SuppressWarnings("unchecked")
    protected T self()
    {
        return (T)this;
    }

    @Override
    public T setId( int id )
    {
        super.setId( id );
        return self();
    }

    public int getContractId()
    {
        return contractId;
    }

    public T setContractId( int contractId )
    {
        this.contractId = contractId;
        return self();
    }

    public Date getDate()
    {
        return date;
    }

    public T setDate( Date date )
    {
        this.date = date;
        return self();
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public T setSum( BigDecimal sum )
    {
        this.sum = sum;
        return self();
    }

    public int getTypeId()
    {
        return typeId;
    }

    public T setTypeId( int typeId )
    {
        this.typeId = typeId;
        return self();
    }

    public int getUserId()
    {
        return userId;
    }

    public T setUserId( int userId )
    {
        this.userId = userId;
        return self();
    }

    public String getComment()
    {
        return comment;
    }

    public T setComment( String comment )
    {
        this.comment = comment;
        return self();
    }

    public Date getTimeChange()
    {
        return timeChange;
    }

    public T setTimeChange( Date timeChange )
    {
        this.timeChange = timeChange;
        return self();
    }
}
