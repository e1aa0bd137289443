/*
 * Event carrying a ContractService that was added or changed. The contract id is taken from the
 * service.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Добавлена или изменена услуга договора
 */
public class ServiceUpdateEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ServiceUpdateEvent.class );

    private ContractService contractService;

    protected ServiceUpdateEvent()
    {
    }

    public ServiceUpdateEvent( int userId, ContractService contractService )
    {
        // contractService must not be null, because getContractId runs first. Module id is 0.
        super( 0, contractService.getContractId(), userId );
        this.contractService = contractService;
    }

    public ContractService getContractService()
    {
        return contractService;
    }
}
