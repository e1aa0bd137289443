/*
 * Bean binding an event script to a contract over a period, with a comment; the record id comes
 * from Id. The editor writes contractId and scriptId as the keys. The script field holds a display
 * name, which the panel's table and delete prompt show. Every setter returns this, so a bean can
 * be built in one chain, as in new ContractScript().setContractId(id).
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

public class ContractScript extends Id
{
    private int contractId;
    private int scriptId;
    private String script;
    private Period period;
    private String comment;

    public ContractScript()
    {
    }

    /**
     * Narrows the return type so that a chain starting with setId keeps the ContractScript setters
     * available.
     */
    @Override
    public ContractScript setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractScript setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getScriptId()
    {
        return scriptId;
    }

    public ContractScript setScriptId( int scriptId )
    {
        this.scriptId = scriptId;
        return this;
    }

    public String getScript()
    {
        return script;
    }

    public ContractScript setScript( String script )
    {
        this.script = script;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    public ContractScript setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractScript setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

}
