/*
 * Event reporting that a contract password changed. Besides the contract and user ids, it carries
 * the new password text, which getPassword returns.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import jakarta.xml.bind.annotation.XmlRootElement;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Изменён пароль договора.
 */
@XmlRootElement
public class ContractPasswordChangedEvent extends Event
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ContractPasswordChangedEvent.class);

    private String password;

    protected ContractPasswordChangedEvent()
    {
    }

    public ContractPasswordChangedEvent( int userId, int contractId, String password )
    {
        // As in ContractModifiedEvent, Event receives 0, contractId, userId, while this
        // constructor takes userId before contractId.
        super( 0, contractId, userId );
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

}
