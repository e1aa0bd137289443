/*
 * Holds one entry of a contract history list: a contract's id, title and comment, plus the Date it
 * was last opened. Every setter stores its argument as given and returns this, so a record can be
 * filled in one chained expression. Fields that are never set stay 0 or null.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

import java.util.Date;

public class ContractHistoryRecord
{
    private int contractId;
    private String contractTitle;
    private String contractComment;
    /**
     * The setter keeps the Date reference it is given rather than a copy, so changing that Date
     * afterwards also changes the record.
     */
    private Date lastOpen;

    public ContractHistoryRecord()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractHistoryRecord setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public ContractHistoryRecord setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public String getContractComment()
    {
        return contractComment;
    }

    public ContractHistoryRecord setContractComment( String contractComment )
    {
        this.contractComment = contractComment;
        return this;
    }

    public Date getLastOpen()
    {
        return lastOpen;
    }

    public ContractHistoryRecord setLastOpen( Date lastOpen )
    {
        this.lastOpen = lastOpen;
        return this;
    }

}
