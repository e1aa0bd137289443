/*
 * Event carrying a whole contract period, raised when that period closes; the event's contract id
 * is taken from the period.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Закрыт расчётный период договора.
 */
@XmlRootElement
public class ContractPeriodCloseEvent extends Event
{
    /**
     * Computed from the class by SerialUtils rather than written as a constant.
     */
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractPeriodCloseEvent.class);

    private ContractPeriod contractPeriod;

    /**
     * No-argument constructor that JAXB needs to build the object when reading XML.
     */
    protected ContractPeriodCloseEvent()
    {
    }

    public ContractPeriodCloseEvent( ContractPeriod contractPeriod, int userId )
    {
        // The contract id is read from the period, so the period must be non-null; the first
        // argument is passed as 0.
        super( 0, contractPeriod.getContractId(), userId );
        this.contractPeriod = contractPeriod;
    }

    public ContractPeriod getContractPeriod()
    {
        return contractPeriod;
    }
}
