/*
 * Local event raised before a contract service is deleted. It carries the ContractService itself,
 * with the contract id taken from it.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Перед удалением услуги договора
 */
public class BeforeServiceDeleteEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( BeforeServiceDeleteEvent.class );

    private ContractService contractService;

    protected BeforeServiceDeleteEvent()
    {
    }

    public BeforeServiceDeleteEvent( int userId, ContractService contractService )
    {
        // userId comes first here but third in super. The module id is 0. A null contractService
        // fails on getContractId before anything is stored.
        super( 0, contractService.getContractId(), userId );
        this.contractService = contractService;
    }

    public ContractService getContractService()
    {
        return contractService;
    }
}
