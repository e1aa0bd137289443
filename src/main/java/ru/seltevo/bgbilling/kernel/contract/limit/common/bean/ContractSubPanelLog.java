/*
 * Row bean returned page by page in a SearchResult by ContractLimitService.searchContractLimitLog;
 * setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Date;

public class ContractSubPanelLog
{
    private int contractId;
    /**
     * date1 and date2 are set independently; nothing here checks that one precedes the other.
     */
    private Date date1;
    private Date date2;
    /**
     * Zero until set, so an unfilled bean never reports a null sum.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    /**
     * Status travels as text here, unlike the int status of the other limit beans.
     */
    private String status;

    public ContractSubPanelLog()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractSubPanelLog setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getDate1()
    {
        return date1;
    }

    public ContractSubPanelLog setDate1( Date date1 )
    {
        this.date1 = date1;
        return this;
    }

    public Date getDate2()
    {
        return date2;
    }

    public ContractSubPanelLog setDate2( Date date2 )
    {
        this.date2 = date2;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public ContractSubPanelLog setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    public String getStatus()
    {
        return status;
    }

    public ContractSubPanelLog setStatus( String status )
    {
        this.status = status;
        return this;
    }

}
