/*
 * Local event linking a contract to the contract that replaces it from a given date.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Договор переоформлен: его данные переходят к новому договору с даты date
 */
public class OnContractWrapEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( OnContractWrapEvent.class );

    private int newContractId;
    private Date date;

    protected OnContractWrapEvent()
    {
    }

    public OnContractWrapEvent( int contractId, int newContractId, Date date )
    {
        // contractId is the old contract and newContractId the new one. Module id and user id are
        // 0. The Date is stored as given.
        super( 0, contractId, 0 );
        this.newContractId = newContractId;
        this.date = date;
    }

    public int getNewContractId()
    {
        return newContractId;
    }

    public Date getDate()
    {
        return date;
    }
}
