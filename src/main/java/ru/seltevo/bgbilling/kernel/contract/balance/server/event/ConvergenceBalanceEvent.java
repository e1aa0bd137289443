/*
 * Announces that a contract's current balance crossed its limit in either direction, carrying the
 * balance at that moment; ConvergenceBalanceManager publishes it with module and user 0.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;
import jakarta.xml.bind.annotation.XmlRootElement;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменился конвергентный (текущий) баланс договора.
 */
@XmlRootElement
public class ConvergenceBalanceEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ConvergenceBalanceEvent.class);

    /**
     * As published by ConvergenceBalanceManager, this is the balance of the balance-owning
     * contract (the super contract for a dependent sub-contract), while the event's contract is
     * the requested one.
     */
    private BigDecimal balance;

    protected ConvergenceBalanceEvent()
    {
    }

    public ConvergenceBalanceEvent( int contractId, BigDecimal balance )
    {
        super( 0, contractId, 0 );
        this.balance = balance;
    }

    public BigDecimal getBalance()
    {
        return balance;
    }

}
