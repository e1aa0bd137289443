/*
 * Web service contract for MQEvent records: paged search, fetch by id, update and delete. Every
 * operation may throw BGException, and each parameter has an explicit WebParam name.
 */
package ru.seltevo.bgbilling.kernel.event.publish.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface MQEventService
{
    public SearchResult<MQEvent> searchMQEventList( @WebParam(name = "page") Page page ) throws BGException;

    public MQEvent getMQEvent( @WebParam(name = "mqEventId") int mqEventId ) throws BGException;

    public MQEvent updateMQEvent( @WebParam(name = "mqEvent") MQEvent mqEvent ) throws BGException;

    /**
     * Returns a boolean, not void like the register operations in IntegrationService.
     */
    public boolean deleteMQEvent( @WebParam(name = "mqEventId") int mqEventId ) throws BGException;
}
