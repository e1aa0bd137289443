/*
 * Pairs a contract tariff id with a TariffVar and a string value, with setters that return this
 * for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;

public class ContractTariffVar
{
    private int contractTariffId;
    private TariffVar tariffVar;
    /**
     * Kept as a String whatever the variable, and null until set; the TariffVar reference is
     * stored as given, not copied.
     */
    private String value;

    public ContractTariffVar()
    {
    }

    public int getContractTariffId()
    {
        return contractTariffId;
    }

    public ContractTariffVar setContractTariffId( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
        return this;
    }

    public TariffVar getTariffVar()
    {
        return tariffVar;
    }

    public ContractTariffVar setTariffVar( TariffVar tariffVar )
    {
        this.tariffVar = tariffVar;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public ContractTariffVar setValue( String value )
    {
        this.value = value;
        return this;
    }

}
