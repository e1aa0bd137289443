/*
 * Carries contract search data: contract id, contract title, comment, person type, a date range
 * and a status. Every setter returns this, so a search record is built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.dto;

import java.util.Date;

public class ContractSearchDto
{
    private int contractId;
    private String contractTitle;
    private String comment;
    /**
     * Kept as a raw int rather than an enum, with no range check, so any value is accepted.
     */
    private int personType;
    /**
     * Both dates are null until set and are stored by reference.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * Also a plain int that is 0 until set, so an unset status looks the same as an explicit 0.
     */
    private int status;

    public ContractSearchDto()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractSearchDto setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public ContractSearchDto setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractSearchDto setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getPersonType()
    {
        return personType;
    }

    public ContractSearchDto setPersonType( int personType )
    {
        this.personType = personType;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ContractSearchDto setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ContractSearchDto setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public ContractSearchDto setStatus( int status )
    {
        this.status = status;
        return this;
    }

}
