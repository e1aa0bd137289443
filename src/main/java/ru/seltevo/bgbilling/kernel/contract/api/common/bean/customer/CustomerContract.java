/*
 * Describes a contract from the customer side: contract id, title, comment and a long account
 * value, filled through setters that return this.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

public class CustomerContract
{
    private int contractId;
    private String title;
    private String comment;
    /**
     * A long, like CustomerAccount.account and CustomerLink.customerAccount, and 0 until set.
     */
    private long account;

    public CustomerContract()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public CustomerContract setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public CustomerContract setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public CustomerContract setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public long getAccount()
    {
        return account;
    }

    public CustomerContract setAccount( long account )
    {
        this.account = account;
        return this;
    }

}
