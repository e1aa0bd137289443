/*
 * Represents a counter for a contract within a module, keyed by a tariff node key, with a title, a
 * counter type, an entity id, the value and a redefined flag. Each setter stores its argument and
 * returns this, so the bean can be filled in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType;

public class ContractTariffCounter
{
    private int moduleId;
    private String tariffNodeKey;
    private String title;
    private TariffCounterType counterType;
    private int entityId;
    /**
     * The value is kept as a String whatever the counter type, so any conversion to a number falls
     * to the code that reads it; it is null until set.
     */
    private String value;
    /**
     * False on a new instance until setRedefined(true) is called.
     */
    private boolean redefined;

    public ContractTariffCounter()
    {
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ContractTariffCounter setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getTariffNodeKey()
    {
        return tariffNodeKey;
    }

    public ContractTariffCounter setTariffNodeKey( String tariffNodeKey )
    {
        this.tariffNodeKey = tariffNodeKey;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractTariffCounter setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public TariffCounterType getCounterType()
    {
        return counterType;
    }

    public ContractTariffCounter setCounterType( TariffCounterType counterType )
    {
        this.counterType = counterType;
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public ContractTariffCounter setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public ContractTariffCounter setValue( String value )
    {
        this.value = value;
        return this;
    }

    public boolean isRedefined()
    {
        return redefined;
    }

    public ContractTariffCounter setRedefined( boolean redefined )
    {
        this.redefined = redefined;
        return this;
    }

}
