/*
 * A payment type in the type tree: the BalanceBaseType fields with nothing added, linked by
 * @DirectoryItem to PaymentTypeModifiedEvent and PaymentService. Each setter override only narrows
 * the return type to PaymentType, so chained calls keep it. The five-argument constructor passes
 * its arguments straight to BalanceBaseType.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.bgbilling.kernel.contract.balance.common.event.PaymentTypeModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;

/**
 * Тип платежа (таблица contract_payment_types).
 */
@DirectoryItem( eventClass = PaymentTypeModifiedEvent.class, serviceClass = PaymentService.class )
public class PaymentType
    extends BalanceBaseType
{
    public PaymentType()
    {
    }

    /**
     * The argument order follows BalanceBaseType: id, title, type, editable, parentId.
     */
    public PaymentType( int id, String title, int type, boolean editable, int parentId )
    {
        super( id, title, type, editable, parentId );
    }

    @Override
    public PaymentType setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public PaymentType setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public PaymentType setType( int type )
    {
        super.setType( type );
        return this;
    }

    @Override
    public PaymentType setEditable( boolean editable )
    {
        super.setEditable( editable );
        return this;
    }

    @Override
    public PaymentType setParentId( int parentId )
    {
        super.setParentId( parentId );
        return this;
    }
}
