/*
 * A charge row built on AbstractBalanceBean<Charge> that adds only the payback flag; the full
 * constructor fills the inherited fields through chained setters.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Расход по договору (таблица contract_charge); payback - возврат средств.
 */
public class Charge
    extends AbstractBalanceBean<Charge>
{
    private boolean payback;

    public Charge()
    {
    }

    /**
     * Does not take payback, which stays false; call setPayback(true) afterwards for a payback
     * charge.
     */
    public Charge( int id, int userId, int contractId, int typeId, Date date, String comment, BigDecimal sum, Date timeChange )
    {
        setId( id ).setUserId( userId ).setContractId( contractId ).setTypeId( typeId ).setDate( date ).setComment( comment )
            .setSum( sum ).setTimeChange( timeChange );
    }

    public boolean isPayback()
    {
        return payback;
    }

    public Charge setPayback( boolean payback )
    {
        this.payback = payback;
        return this;
    }
}
