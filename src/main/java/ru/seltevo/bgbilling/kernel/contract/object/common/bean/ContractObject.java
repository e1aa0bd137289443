/*
 * Mutable bean for one contract object: the owning contract, a type id, a title, a period and a
 * status, with the id kept in the Entity base. Every setter returns this, so values can be
 * chained, as the new-object dialog does. setId is overridden only to narrow its return type to
 * ContractObject for that chaining. toString returns the title, so lists and combos show it.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

import ru.seltevo.common.model.ListItem;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;

/**
 * Объект договора (таблица object): тип, название, период и статус; параметры - атрибуты сущности.
 */
public class ContractObject
    extends Entity
    implements ListItem
{
    private int contractId;
    private int typeId;
    private String title;
    private Date dateFrom;
    private Date dateTo;
    /**
     * The status is kept as a plain int; this class gives its values no meaning.
     */
    private int status;

    public ContractObject()
    {
    }

    @Override
    public ContractObject setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractObject setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public ContractObject setTypeId( int typeId )
    {
        this.typeId = typeId;
        return this;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    public ContractObject setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public ContractObject setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public ContractObject setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public int getStatus()
    {
        return status;
    }

    public ContractObject setStatus( int status )
    {
        this.status = status;
        return this;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
