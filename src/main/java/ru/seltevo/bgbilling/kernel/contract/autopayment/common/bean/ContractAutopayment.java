/*
 * Bean describing an autopayment of a contract for a module over a period, together with two user
 * ids and their names. It inherits its id from Id and, like the other beans here, uses chainable
 * setters. It is the element type returned by searchContractAutopayment.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;

public class ContractAutopayment extends Id
{
    private int contractId;
    private int moduleId;
    private PeriodWithTime period;
    /**
     * Each user id and name is kept as a separate pair; the names are plain strings and are not
     * resolved from the ids here.
     */
    private int userFromId;
    private String userFromName;
    private int userToId;
    private String userToName;

    public ContractAutopayment()
    {
    }

    /**
     * Convenience constructor that goes through the overridden setId.
     */
    public ContractAutopayment( int id )
    {
        setId( id );
    }

    /**
     * Overridden only to narrow the return type, so setId(...).setContractId(...) chains keep this
     * class instead of Id.
     */
    @Override
    public ContractAutopayment setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractAutopayment setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ContractAutopayment setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public PeriodWithTime getPeriod()
    {
        return period;
    }

    public ContractAutopayment setPeriod( PeriodWithTime period )
    {
        this.period = period;
        return this;
    }

    public int getUserFromId()
    {
        return userFromId;
    }

    public ContractAutopayment setUserFromId( int userFromId )
    {
        this.userFromId = userFromId;
        return this;
    }

    public String getUserFromName()
    {
        return userFromName;
    }

    public ContractAutopayment setUserFromName( String userFromName )
    {
        this.userFromName = userFromName;
        return this;
    }

    public int getUserToId()
    {
        return userToId;
    }

    public ContractAutopayment setUserToId( int userToId )
    {
        this.userToId = userToId;
        return this;
    }

    public String getUserToName()
    {
        return userToName;
    }

    public ContractAutopayment setUserToName( String userToName )
    {
        this.userToName = userToName;
        return this;
    }

}
