/*
 * Web service contract for MQServer records: paged search returning SearchResult, fetch by id,
 * update and delete. Every operation declares BGException, and each parameter is exposed under its
 * WebParam name.
 */
package ru.seltevo.bgbilling.kernel.event.publish.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface MQServerService
{
    public SearchResult<MQServer> searchMQServerList( @WebParam(name = "page") Page page ) throws BGException;

    public MQServer getMQServer( @WebParam(name = "mqServerId") int mqServerId ) throws BGException;

    public MQServer updateMQServer( @WebParam(name = "mqServer") MQServer mqServer ) throws BGException;

    /**
     * Takes only the id, not a whole MQServer.
     */
    public boolean deleteMQServer( @WebParam(name = "mqServerId") int mqServerId ) throws BGException;
}
