/*
 * Queue event announcing that a contract's tariff entry, identified by contractTariffId, was
 * deleted; module id is 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие удаления тарифа у договора
 */
@XmlRootElement
public class ContractTariffDeleteEvent extends QueueEvent {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractTariffDeleteEvent.class);

    private int contractTariffId;

    @SuppressWarnings("unused")
    protected ContractTariffDeleteEvent() {
    }

    /**
     * Arguments come in the order user, contract, tariff id, while the superclass takes module,
     * contract, user.
     */
    public ContractTariffDeleteEvent(int userId, int contractId, int contractTariffId) {
        super(0, contractId, userId);
        this.contractTariffId = contractTariffId;
    }

    public int getContractTariffId() {
        return contractTariffId;
    }
}
