/*
 * Event carrying a contract's new limit as a BigDecimal, stored as given.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён лимит договора
 */
@XmlRootElement
public class LimitChangedEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( LimitChangedEvent.class );

    private BigDecimal limit;

    protected LimitChangedEvent()
    {
    }

    public LimitChangedEvent( int contractId, BigDecimal limit )
    {
        // Module id and user id are both 0.
        super( 0, contractId, 0 );
        this.limit = limit;
    }

    public BigDecimal getLimit()
    {
        return limit;
    }
}
