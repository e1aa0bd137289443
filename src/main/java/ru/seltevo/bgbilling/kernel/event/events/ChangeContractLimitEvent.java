/*
 * Mutable request event for a contract limit change. message starts null and processed starts
 * false. They change only through the setters, so after delivery they hold whatever the listeners
 * last set.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос на изменение лимита договора: обработчик может запретить изменение, задав сообщение,
 * или выполнить его сам, отметив событие обработанным
 */
@XmlRootElement
public class ChangeContractLimitEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ChangeContractLimitEvent.class );

    private String message;
    private boolean processed;

    protected ChangeContractLimitEvent()
    {
    }

    public ChangeContractLimitEvent( int contractId, int userId )
    {
        super( 0, contractId, userId );
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public boolean isProcessed()
    {
        return processed;
    }

    /**
     * A plain overwrite: a later listener can clear what an earlier one set.
     */
    public void setProcessed( boolean processed )
    {
        this.processed = processed;
    }
}
