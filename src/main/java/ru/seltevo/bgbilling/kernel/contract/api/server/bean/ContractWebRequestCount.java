/*
 * Holds a contract id, a count and a date, with setters that return this so calls can be chained.
 * The fields start at 0, 0 and null until set, and the date is kept by reference as passed.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.util.Date;

public class ContractWebRequestCount {

    private int contractId = 0;
    private int count = 0;
    private Date date = null;

    public int getContractId() {
        return contractId;
    }

    public int getCount() {
        return count;
    }

    public Date getDate() {
        return date;
    }

    public ContractWebRequestCount setContractId(int contractId) {
        this.contractId = contractId;
        return this;
    }

    public ContractWebRequestCount setCount(int count) {
        this.count = count;
        return this;
    }

    public ContractWebRequestCount setDate(Date date) {
        this.date = date;
        return this;
    }

}
