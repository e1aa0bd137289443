/*
 * Event carrying a ContractTariff together with a flag telling an addition from a change. Both are
 * stored exactly as passed.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Тарифный план договора добавлен (isNew) или изменён
 */
public class ContractTariffUpdateEvent
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractTariffUpdateEvent.class );

    private ContractTariff contractTariff;
    private boolean isNew;

    protected ContractTariffUpdateEvent()
    {
    }

    public ContractTariffUpdateEvent( int userId, int contractId, ContractTariff contractTariff, boolean isNew )
    {
        // userId comes first here but last in super. Module id is 0. isNew is kept as given, with
        // no check against the tariff itself.
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
        this.isNew = isNew;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public boolean isNew()
    {
        return isNew;
    }
}
