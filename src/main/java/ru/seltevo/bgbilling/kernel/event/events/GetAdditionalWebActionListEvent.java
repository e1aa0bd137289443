/*
 * Web-account variant of the action-list event. It keeps the servlet request alongside the
 * inherited action list, plus optional request parameters.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.servlet.http.HttpServletRequest;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос списка дополнительных действий над договором в личном кабинете
 */
public class GetAdditionalWebActionListEvent
    extends GetAdditionalActionListEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetAdditionalWebActionListEvent.class );

    /**
     * Not transient, like in AdditionalActionEvent: the event is delivered in process.
     */
    private HttpServletRequest request;
    /**
     * Stays null until setParams is called, because the constructor sets only the request.
     */
    private ParameterMap params;

    protected GetAdditionalWebActionListEvent()
    {
    }

    public GetAdditionalWebActionListEvent( int contractId, HttpServletRequest request )
    {
        // Passes 0 as the user id, since the parent constructor takes userId before contractId.
        super( 0, contractId );
        this.request = request;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public ParameterMap getParams()
    {
        return params;
    }

    public void setParams( ParameterMap params )
    {
        this.params = params;
    }
}
