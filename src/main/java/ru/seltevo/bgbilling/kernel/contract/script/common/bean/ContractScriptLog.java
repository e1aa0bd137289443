package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import java.util.Date;

public class ContractScriptLog
{
    private int contractId;
    private Date date;
    private String title;
    private String data;

    public ContractScriptLog()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractScriptLog setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractScriptLog setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractScriptLog setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public ContractScriptLog setData( String data )
    {
        this.data = data;
        return this;
    }

}
