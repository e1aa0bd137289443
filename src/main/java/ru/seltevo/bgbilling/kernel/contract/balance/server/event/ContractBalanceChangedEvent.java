/*
 * Announces that a contract's balance changed, carrying the kind of change, the affected month and
 * the amount. The three-argument constructor delegates to the full one with year and month 0; both
 * pass 0 as the module and the user argument of Event. Values are set only through these
 * constructors, since the class has getters but no setters; the protected constructor serves JAXB.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменился баланс договора: eventType - вид изменения (2 - пересчёт месяца, 3 - платёж...),
 * yy/mm - месяц баланса (0, если событие не привязано к месяцу).
 */
@XmlRootElement
public class ContractBalanceChangedEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractBalanceChangedEvent.class);

    private int eventType;
    private int year;
    private int month;
    private BigDecimal sum;

    protected ContractBalanceChangedEvent()
    {
    }

    public ContractBalanceChangedEvent( int contractId, int eventType, BigDecimal sum )
    {
        this( contractId, eventType, 0, 0, sum );
    }

    public ContractBalanceChangedEvent( int contractId, int eventType, int year, int month, BigDecimal sum )
    {
        // Only the contract code identifies the source; module and user are always 0 for this
        // event.
        super( 0, contractId, 0 );
        this.eventType = eventType;
        this.year = year;
        this.month = month;
        this.sum = sum;
    }

    public int getEventType()
    {
        return eventType;
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public BigDecimal getSum()
    {
        return sum;
    }
}
