/*
 * Event, neither local nor queue-typed, recording a user's temporary lowering of a contract limit.
 * amount and days are kept exactly as given.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import jakarta.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Пользователь временно понизил лимит договора на сумму amount на days дней
 */
@XmlRootElement
public class ContractLimitUserLow
    extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractLimitUserLow.class );

    private BigDecimal amount;
    private int days;

    protected ContractLimitUserLow()
    {
    }

    public ContractLimitUserLow( int userId, int contractId, BigDecimal amount, int days )
    {
        // Argument order differs from super: userId first here, contractId first there. Module id
        // is 0. days is not range-checked.
        super( 0, contractId, userId );
        this.amount = amount;
        this.days = days;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public int getDays()
    {
        return days;
    }
}
