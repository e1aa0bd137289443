/*
 * A charge type in the type tree, linked by @DirectoryItem to ChargeTypeModifiedEvent and
 * ChargeService. It adds the payback flag to BalanceBaseType and overrides every inherited setter
 * only to narrow the return type to ChargeType. A chain such as new
 * ChargeType().setId(1).setPayback(true) therefore compiles without casts.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.bgbilling.kernel.contract.balance.common.event.ChargeTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;

/**
 * Тип расхода (таблица contract_charge_types); payback - тип возврата средств.
 */
@DirectoryItem( eventClass = ChargeTypeModifiedEvent.class, serviceClass = ChargeService.class )
public class ChargeType
    extends BalanceBaseType
{
    /**
     * False unless set; unlike PaymentType, this class has no full constructor, so it is filled
     * through setters only.
     */
    private boolean payback;

    public ChargeType()
    {
    }

    public boolean isPayback()
    {
        return payback;
    }

    public ChargeType setPayback( boolean payback )
    {
        this.payback = payback;
        return this;
    }

    @Override
    public ChargeType setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ChargeType setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public ChargeType setType( int type )
    {
        super.setType( type );
        return this;
    }

    @Override
    public ChargeType setEditable( boolean editable )
    {
        super.setEditable( editable );
        return this;
    }

    @Override
    public ChargeType setParentId( int parentId )
    {
        super.setParentId( parentId );
        return this;
    }
}
