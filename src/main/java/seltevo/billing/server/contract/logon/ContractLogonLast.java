/*
 * Holds an account's last login record together with its failed-login counter. The base setters
 * are overridden so that chained calls keep the ContractLogonLast type.
 */
package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * bean для последнего входа в ЛК.
 */
public class ContractLogonLast extends ContractLogonBase {
    /**
     * Starts at 0 until setCounter is called.
     */
    private int counter = 0;                //  Счетчик неудачного входа в ЛК

    public int getCounter() {
        return counter;
    }

    /**
     * Счетчик неудачного входа в ЛК.
     */
    public ContractLogonLast setCounter(int counter) {
        this.counter = counter;
        return this;
    }

    /**
     * Narrowed return type so that a call such as setContractId(...).setCounter(n) chains.
     */
    @Override
    public ContractLogonLast setContractId(int contractId) {
        super.setContractId(contractId);
        return this;
    }

    @Override
    public ContractLogonLast setContractTitle(String contractTitle) {
        super.setContractTitle(contractTitle);
        return this;
    }

    @Override
    public ContractLogonLast setDateTime(Date dateTime) {
        super.setDateTime(dateTime);
        return this;
    }

    @Override
    public ContractLogonLast setRemoteIP(String remoteIP) {
        super.setRemoteIP(remoteIP);
        return this;
    }
}
