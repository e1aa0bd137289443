/*
 * Links a contract to a tariff group by their ids, with its own id held in the Id base class;
 * setId is overridden only to return ContractTariffGroup, so it chains with the other setters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.Id;

public class ContractTariffGroup extends Id
{
    private int contractId;
    private int tariffGroupId;

    public ContractTariffGroup()
    {
    }

    @Override
    public ContractTariffGroup setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractTariffGroup setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getTariffGroupId()
    {
        return tariffGroupId;
    }

    public ContractTariffGroup setTariffGroupId( int tariffGroupId )
    {
        this.tariffGroupId = tariffGroupId;
        return this;
    }

}
