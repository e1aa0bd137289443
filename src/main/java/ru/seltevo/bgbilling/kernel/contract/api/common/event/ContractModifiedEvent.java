/*
 * Event saying a contract's data changed, carrying only the contract and user ids and no detail of
 * what changed.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменены данные договора.
 */
@XmlRootElement
public class ContractModifiedEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractModifiedEvent.class);


    protected ContractModifiedEvent()
    {
    }

    public ContractModifiedEvent( int userId, int contractId )
    {
        // Event receives 0, contractId, userId, which is the reverse of this constructor's userId,
        // contractId order.
        super( 0, contractId, userId );
    }

}
