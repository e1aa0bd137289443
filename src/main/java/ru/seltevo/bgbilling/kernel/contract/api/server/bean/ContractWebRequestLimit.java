/*
 * Holds a contract id and a limit, both starting at 0, with setters that return this so a value
 * can be built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

public class ContractWebRequestLimit
{
    private int contractId = 0;
    private int limit = 0;

    public int getContractId()
    {
        return contractId;
    }

    public int getLimit()
    {
        return limit;
    }

    public ContractWebRequestLimit setContractId(int contractId)
    {
        this.contractId = contractId;
        return this;
    }

    public ContractWebRequestLimit setLimit(int limit)
    {
        this.limit = limit;
        return this;
    }
}
