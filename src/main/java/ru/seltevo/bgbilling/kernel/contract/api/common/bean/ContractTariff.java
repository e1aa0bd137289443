/*
 * Describes a tariff plan bound to a contract, with its group, validity period, position, comment,
 * an entity module and entity pair, and the id of the binding it replaced. The id comes from the
 * Id base class, and setId is overridden only to return ContractTariff so it can start a fluent
 * chain like the other setters. The static from method uses that chain to produce a copy.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

public class ContractTariff extends Id
{
    private int contractId;
    private int tariffPlanId;
    private int tariffGroupId;
    /**
     * Starts as an empty Period rather than null, so getPeriod on a fresh object can be used
     * directly; setPeriod may still put null here, and from carries that null over.
     */
    private Period period = new Period();
    private int position;
    private String comment;
    private int entityModuleId;
    private int entityId;
    private int replacedFromContractTariffId;

    public ContractTariff()
    {
    }

    @Override
    public ContractTariff setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractTariff setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    public ContractTariff setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
        return this;
    }

    public int getTariffGroupId()
    {
        return tariffGroupId;
    }

    public ContractTariff setTariffGroupId( int tariffGroupId )
    {
        this.tariffGroupId = tariffGroupId;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public ContractTariff setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public int getPosition()
    {
        return position;
    }

    public ContractTariff setPosition( int position )
    {
        this.position = position;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractTariff setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getEntityModuleId()
    {
        return entityModuleId;
    }

    public ContractTariff setEntityModuleId( int entityModuleId )
    {
        this.entityModuleId = entityModuleId;
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public ContractTariff setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public int getReplacedFromContractTariffId()
    {
        return replacedFromContractTariffId;
    }

    public ContractTariff setReplacedFromContractTariffId( int replacedFromContractTariffId )
    {
        this.replacedFromContractTariffId = replacedFromContractTariffId;
        return this;
    }

    /**
     * Копия привязки тарифа с копией периода.
     */
    public static ContractTariff from( ContractTariff source )
    {
        // Each field is read directly from source except the id, which lives in Id and is read
        // through getId. The period is rebuilt from its two dates, so the copy and the source hold
        // different Period objects; a null period stays null instead of becoming an empty one.
        return new ContractTariff().setId( source.getId() ).setContractId( source.contractId )
            .setTariffPlanId( source.tariffPlanId ).setTariffGroupId( source.tariffGroupId )
            .setPeriod( source.period == null ? null : new Period( source.period.getDateFrom(), source.period.getDateTo() ) )
            .setPosition( source.position ).setComment( source.comment ).setEntityModuleId( source.entityModuleId )
            .setEntityId( source.entityId ).setReplacedFromContractTariffId( source.replacedFromContractTariffId );
    }
}
