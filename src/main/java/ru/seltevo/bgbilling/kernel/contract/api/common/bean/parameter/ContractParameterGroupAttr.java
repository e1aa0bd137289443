/*
 * Describes one attribute in a contract parameter group, extending AbstractSpecAttr with an order,
 * a history flag, customer read and write flags and an always-visible flag. The inherited setters
 * for id, title, type and comment are overridden only to return this type, so a full chain of
 * setters works without casts. getTypeName turns the inherited int type into a lowercase name
 * through EntitySpecAttrType.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

@DirectoryItem( eventClass = ContractParameterGroupAttrModifiedEvent.class )
public class ContractParameterGroupAttr extends AbstractSpecAttr
{
    /**
     * A plain int with no range or uniqueness check here.
     */
    private int order;
    private boolean history;
    /**
     * customerWrite and customerRead are separate flags, and this bean does not make one imply the
     * other; all flags start false.
     */
    private boolean customerWrite;
    private boolean customerRead;
    private boolean alwaysVisible;

    public ContractParameterGroupAttr()
    {
    }

    @Override
    public ContractParameterGroupAttr setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractParameterGroupAttr setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public ContractParameterGroupAttr setType( int type )
    {
        super.setType( type );
        return this;
    }

    public int getOrder()
    {
        return order;
    }

    public ContractParameterGroupAttr setOrder( int order )
    {
        this.order = order;
        return this;
    }

    @Override
    public ContractParameterGroupAttr setComment( String comment )
    {
        super.setComment( comment );
        return this;
    }

    public boolean isHistory()
    {
        return history;
    }

    public ContractParameterGroupAttr setHistory( boolean history )
    {
        this.history = history;
        return this;
    }

    public boolean isCustomerWrite()
    {
        return customerWrite;
    }

    public ContractParameterGroupAttr setCustomerWrite( boolean customerWrite )
    {
        this.customerWrite = customerWrite;
        return this;
    }

    public boolean isCustomerRead()
    {
        return customerRead;
    }

    public ContractParameterGroupAttr setCustomerRead( boolean customerRead )
    {
        this.customerRead = customerRead;
        return this;
    }

    public boolean isAlwaysVisible()
    {
        return alwaysVisible;
    }

    public ContractParameterGroupAttr setAlwaysVisible( boolean alwaysVisible )
    {
        this.alwaysVisible = alwaysVisible;
        return this;
    }

    /**
     * Имя типа атрибута в нижнем регистре: text, date, boolean, email, address...
     */
    public String getTypeName()
    {
        // Looks up the enum constant for getType(); when one is found its name is lower-cased, and
        // when the lookup is empty the result is an empty string.
        return EntitySpecAttrType.optEntitySpecAttrType( getType() ).map( t -> t.name().toLowerCase() ).orElse( "" );
    }
}
