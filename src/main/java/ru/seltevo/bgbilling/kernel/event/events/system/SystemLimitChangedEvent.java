/*
 * Same payload as LimitChangedEvent, but as a LocalEvent, so it stays inside the publishing
 * application.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён лимит договора; для кешей сервера
 */
public class SystemLimitChangedEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( SystemLimitChangedEvent.class );

    private BigDecimal limit;

    protected SystemLimitChangedEvent()
    {
    }

    public SystemLimitChangedEvent( int contractId, BigDecimal limit )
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
