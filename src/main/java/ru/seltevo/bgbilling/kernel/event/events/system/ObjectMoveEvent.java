/*
 * Local event for moving one object between contracts.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Объект договора переносится в договор contractIdTo
 */
public class ObjectMoveEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ObjectMoveEvent.class );

    private int objectId;
    private int contractIdTo;

    protected ObjectMoveEvent()
    {
    }

    public ObjectMoveEvent( int userId, int contractId, int objectId, int contractIdTo )
    {
        // contractId, passed to super, is the source and contractIdTo the destination. Module id
        // is 0.
        super( 0, contractId, userId );
        this.objectId = objectId;
        this.contractIdTo = contractIdTo;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public int getContractIdTo()
    {
        return contractIdTo;
    }
}
