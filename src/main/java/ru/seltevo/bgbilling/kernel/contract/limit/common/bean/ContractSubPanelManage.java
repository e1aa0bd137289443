/*
 * One entry of the mode-change journal in log_contract_limit_manage_mode, as built by
 * LimitManager.getContractManage; setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.util.Date;

public class ContractSubPanelManage
{
    /**
     * getContractManage fills neither id nor comment, so they stay 0 and null on the beans it
     * returns.
     */
    private int id;
    private int contractId;
    private Date date;
    private int userId;
    /**
     * The integer read from the journal's mode column; for the current mode
     * LimitManager.getLimitMode reports 0 when a contract has no mode row.
     */
    private int mode;
    private String comment;

    public ContractSubPanelManage()
    {
    }

    public int getId()
    {
        return id;
    }

    public ContractSubPanelManage setId( int id )
    {
        this.id = id;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractSubPanelManage setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public ContractSubPanelManage setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractSubPanelManage setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public int getMode()
    {
        return mode;
    }

    public ContractSubPanelManage setMode( int mode )
    {
        this.mode = mode;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractSubPanelManage setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

}
