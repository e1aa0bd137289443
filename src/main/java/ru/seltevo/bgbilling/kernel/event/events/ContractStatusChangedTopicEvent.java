/*
 * Queue event reporting a contract's new ContractStatus. The whole status object travels with it,
 * and the contract id comes from it.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Смена статуса договора для всех приложений, а не только для обработчиков ядра
 */
@XmlRootElement
public class ContractStatusChangedTopicEvent
    extends QueueEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractStatusChangedTopicEvent.class );

    private ContractStatus status;

    protected ContractStatusChangedTopicEvent()
    {
    }

    public ContractStatusChangedTopicEvent( ContractStatus status, int userId )
    {
        // status must not be null, because its contract id is read before the field is stored.
        // Module id is 0.
        super( 0, status.getContractId(), userId );
        this.status = status;
    }

    public ContractStatus getStatus()
    {
        return status;
    }
}
