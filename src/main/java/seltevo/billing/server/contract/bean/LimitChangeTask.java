/*
 * A mutable bean for a planned change of a contract's limit. Each setter returns the bean itself,
 * so calls chain, as in new LimitChangeTask().setContractId(5).setDeltaSum(sum).
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;

public class LimitChangeTask
{
    private int id;
    private int contractId;
    /**
     * Stays null until setDate is called; there is no default date.
     */
    private Date date;
    /**
     * Starts at zero rather than null, so a task built without setDeltaSum still carries an amount
     * that arithmetic can use.
     */
    private BigDecimal deltaSum = BigDecimal.ZERO;
    /**
     * ON until setStatus replaces it.
     */
    private ContractLimitAvtoStatus status = ContractLimitAvtoStatus.ON;
    private int userId;

    public LimitChangeTask()
    {
    }

    public int getId()
    {
        return id;
    }

    public LimitChangeTask setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public LimitChangeTask setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public LimitChangeTask setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public BigDecimal getDeltaSum()
    {
        return deltaSum;
    }

    public LimitChangeTask setDeltaSum( BigDecimal deltaSum )
    {
        this.deltaSum = deltaSum;
        return this;
    }

    public ContractLimitAvtoStatus getStatus()
    {
        return status;
    }

    public LimitChangeTask setStatus( ContractLimitAvtoStatus status )
    {
        this.status = status;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public LimitChangeTask setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

}
