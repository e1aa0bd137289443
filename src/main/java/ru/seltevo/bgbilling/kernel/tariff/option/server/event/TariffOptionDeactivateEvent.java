/*
 * Carries a request to deactivate one contract tariff option, identified by its id, together with
 * the contract and user the event is raised for.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос на деактивацию опции договора (например, из тарификации при исчерпании диапазона);
 * обрабатывается TariffOptionWorker.
 */
public class TariffOptionDeactivateEvent
    extends Event
{
    private static final long serialVersionUID = 1L;

    private int contractTariffOptionId;

    /**
     * The protected empty constructor leaves contractTariffOptionId at 0 until the setter is
     * called.
     */
    protected TariffOptionDeactivateEvent()
    {
    }

    public TariffOptionDeactivateEvent( int contractId, int userId, int contractTariffOptionId )
    {
        // The first Event argument is always 0 for this event.
        super( 0, contractId, userId );
        this.contractTariffOptionId = contractTariffOptionId;
    }

    public int getContractTariffOptionId()
    {
        return contractTariffOptionId;
    }

    public void setContractTariffOptionId( int contractTariffOptionId )
    {
        this.contractTariffOptionId = contractTariffOptionId;
    }
}
