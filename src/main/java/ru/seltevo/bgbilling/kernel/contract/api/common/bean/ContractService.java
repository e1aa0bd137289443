/*
 * Holds one service attached to a contract: its own id, the contract and service ids, a title, a
 * date range and a comment. Every setter returns this, so fields are filled in one chained
 * expression, and clone reuses that chain to build a separate object.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

public class ContractService
{
    private int id;
    private int contractId;
    private int serviceId;
    private String serviceTitle;
    /**
     * Dates are stored by reference, so a caller that later mutates the passed Date changes this
     * bean too, and clones share the same Date instances.
     */
    private Date dateFrom;
    private Date dateTo;
    private String comment;

    public ContractService()
    {
    }

    public int getId()
    {
        return id;
    }

    public ContractService setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractService setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public ContractService setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
        return this;
    }

    public String getServiceTitle()
    {
        return serviceTitle;
    }

    public ContractService setServiceTitle( String serviceTitle )
    {
        this.serviceTitle = serviceTitle;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ContractService setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ContractService setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractService setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    /**
     * Overrides Object.clone without calling super.clone, so the class needs no Cloneable and no
     * CloneNotSupportedException can arise; a field added later must also be added to this chain,
     * or the copy leaves it at its default value.
     */
    @Override
    public ContractService clone()
    {
        return new ContractService().setId( id ).setContractId( contractId ).setServiceId( serviceId )
            .setServiceTitle( serviceTitle ).setDateFrom( dateFrom ).setDateTo( dateTo ).setComment( comment );
    }
}
