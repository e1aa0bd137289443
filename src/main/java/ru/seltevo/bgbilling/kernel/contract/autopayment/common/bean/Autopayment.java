/*
 * Mutable bean for one autopayment record: the contract and module it belongs to, its mode and
 * sum, its validity period, and mode-specific data and an access token kept as strings. Setters
 * return this, so a row can be built in a single chain.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import java.math.BigDecimal;
import ru.seltevo.common.model.PeriodWithTime;

public class Autopayment
{
    /**
     * A value of 0 or less marks a record not yet stored;
     * AbstractAutopaymentManager.updateAutopayment inserts it in that case and then sets the
     * generated id.
     */
    private int id;
    private int contractId;
    private int moduleId;
    /**
     * These defaults keep a fresh bean usable: mode OFF and a zero sum rather than null.
     */
    private AutopaymentMode mode = AutopaymentMode.OFF;
    private BigDecimal sum = BigDecimal.ZERO;
    /**
     * May stay null until the record is saved; updateAutopayment then fills in an open period that
     * starts now.
     */
    private PeriodWithTime period;
    private String modeData;
    private String accessToken;

    public Autopayment()
    {
    }

    public int getId()
    {
        return id;
    }

    public Autopayment setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public Autopayment setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public Autopayment setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public AutopaymentMode getMode()
    {
        return mode;
    }

    public Autopayment setMode( AutopaymentMode mode )
    {
        this.mode = mode;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public Autopayment setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    public PeriodWithTime getPeriod()
    {
        return period;
    }

    public Autopayment setPeriod( PeriodWithTime period )
    {
        this.period = period;
        return this;
    }

    public String getModeData()
    {
        return modeData;
    }

    public Autopayment setModeData( String modeData )
    {
        this.modeData = modeData;
        return this;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public Autopayment setAccessToken( String accessToken )
    {
        this.accessToken = accessToken;
        return this;
    }

}
