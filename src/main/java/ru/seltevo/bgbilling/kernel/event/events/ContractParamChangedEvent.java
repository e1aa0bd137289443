/*
 * Event reporting a new value for one contract parameter, identified by parameterId. It carries
 * the raw value as Object, so its runtime type is whatever the publisher passed.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменено значение параметра договора
 */
public class ContractParamChangedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractParamChangedEvent.class );

    private int parameterId;
    /** новое значение, null - значение удалено */
    private Object value;

    protected ContractParamChangedEvent()
    {
    }

    public ContractParamChangedEvent( int userId, int contractId, int parameterId, Object value )
    {
        // Module id is 0. Note the swap: userId precedes contractId in this constructor but
        // follows it in super.
        super( 0, contractId, userId );
        this.parameterId = parameterId;
        this.value = value;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public Object getValue()
    {
        return value;
    }
}
