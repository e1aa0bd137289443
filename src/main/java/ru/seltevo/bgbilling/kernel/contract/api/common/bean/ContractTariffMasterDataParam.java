/*
 * Groups a contract id, a contract tariff id, a ContractTariffMasterDataMode (NEW, EDIT, COPY or
 * CHANGE) and a filter key, each set through a setter that returns this.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;

public class ContractTariffMasterDataParam
{
    private int contractId;
    /**
     * Stays 0 until set, and nothing in the bean ties its value to mode.
     */
    private int contractTariffId;
    /**
     * Null until setMode is called; the bean has no default mode, so readers must handle null.
     */
    private ContractTariffMasterDataMode mode;
    private String filterKey;

    public ContractTariffMasterDataParam()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractTariffMasterDataParam setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getContractTariffId()
    {
        return contractTariffId;
    }

    public ContractTariffMasterDataParam setContractTariffId( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
        return this;
    }

    public ContractTariffMasterDataMode getMode()
    {
        return mode;
    }

    public ContractTariffMasterDataParam setMode( ContractTariffMasterDataMode mode )
    {
        this.mode = mode;
        return this;
    }

    public String getFilterKey()
    {
        return filterKey;
    }

    public ContractTariffMasterDataParam setFilterKey( String filterKey )
    {
        this.filterKey = filterKey;
        return this;
    }

}
