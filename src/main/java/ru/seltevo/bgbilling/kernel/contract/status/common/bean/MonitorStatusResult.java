/*
 * Holds one row of the contract status monitor: contract id, title and comment, status, the two
 * status dates and the balance, all except the id as strings. ContractStatusMonitorPanel shows
 * these fields under column keys that match the field names. On double click it reads contractId
 * and contractTitle to open the contract. Setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

public class MonitorStatusResult
{
    private int contractId;
    private String contractTitle;
    private String contractComment;
    private String status;
    /**
     * The status dates and saldo are plain strings, so their format is whatever the code that
     * builds the row puts in.
     */
    private String statusDate;
    private String saldo;
    /**
     * Declared after saldo, but the panel shows it before the saldo column.
     */
    private String statusDateTo;

    public MonitorStatusResult()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public MonitorStatusResult setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public MonitorStatusResult setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public String getContractComment()
    {
        return contractComment;
    }

    public MonitorStatusResult setContractComment( String contractComment )
    {
        this.contractComment = contractComment;
        return this;
    }

    public String getStatus()
    {
        return status;
    }

    public MonitorStatusResult setStatus( String status )
    {
        this.status = status;
        return this;
    }

    public String getStatusDate()
    {
        return statusDate;
    }

    public MonitorStatusResult setStatusDate( String statusDate )
    {
        this.statusDate = statusDate;
        return this;
    }


    public String getSaldo()
    {
        return saldo;
    }

    public MonitorStatusResult setSaldo( String saldo )
    {
        this.saldo = saldo;
        return this;
    }

    public String getStatusDateTo()
    {
        return statusDateTo;
    }

    public MonitorStatusResult setStatusDateTo( String statusDateTo )
    {
        this.statusDateTo = statusDateTo;
        return this;
    }
}
