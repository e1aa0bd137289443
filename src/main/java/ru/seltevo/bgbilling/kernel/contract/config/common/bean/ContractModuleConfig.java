/*
 * Holds one configuration key and value of a contract, with the contract's id and title, as a row
 * of the result that ContractModuleConfigService.searchContractModuleConfig returns. Each setter
 * returns this, so a row can be built in one chain such as new
 * ContractModuleConfig().setContractId(5).setKey(k).setValue(v).
 */
package ru.seltevo.bgbilling.kernel.contract.config.common.bean;

public class ContractModuleConfig
{
    private int contractId;
    private String contractTitle;
    private String key;
    private String value;

    public ContractModuleConfig()
    {
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractModuleConfig setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public ContractModuleConfig setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public String getKey()
    {
        return key;
    }

    public ContractModuleConfig setKey( String key )
    {
        this.key = key;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public ContractModuleConfig setValue( String value )
    {
        this.value = value;
        return this;
    }

}
