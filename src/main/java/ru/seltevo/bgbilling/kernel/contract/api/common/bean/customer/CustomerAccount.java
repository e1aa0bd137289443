/*
 * Pairs a long account value with a count of contracts; both can be given in the constructor or
 * through chaining setters, and the no-argument constructor leaves both at 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

public class CustomerAccount
{
    private long account;
    private int contractCount;

    public CustomerAccount()
    {
    }

    public CustomerAccount( long account, int contractCount )
    {
        this.account = account;
        this.contractCount = contractCount;
    }

    public long getAccount()
    {
        return account;
    }

    public CustomerAccount setAccount( long account )
    {
        this.account = account;
        return this;
    }

    public int getContractCount()
    {
        return contractCount;
    }

    public CustomerAccount setContractCount( int contractCount )
    {
        this.contractCount = contractCount;
        return this;
    }

}
