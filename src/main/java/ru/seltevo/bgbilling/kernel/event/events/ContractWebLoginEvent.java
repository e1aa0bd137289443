/*
 * Local event for a subscriber login. It carries the login request's ParameterMap.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.SerialUtils;

/**
 * Вход абонента в личный кабинет; params - параметры запроса входа
 */
public class ContractWebLoginEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractWebLoginEvent.class );

    private ParameterMap params;

    protected ContractWebLoginEvent()
    {
    }

    public ContractWebLoginEvent( int contractId, ParameterMap params )
    {
        // Module id and user id are both 0. The only link to the account is contractId.
        super( 0, contractId, 0 );
        this.params = params;
    }

    public ParameterMap getParams()
    {
        return params;
    }
}
