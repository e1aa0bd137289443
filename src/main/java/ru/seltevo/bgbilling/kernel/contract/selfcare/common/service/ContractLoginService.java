/*
 * Declares a SOAP web service with two operations keyed by contract id. One takes a success flag
 * and the remote address, session id, user, type and data strings; the other takes a
 * string-to-string MapHolder. Both can throw BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.selfcare.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.MapHolder;

@WebService
public interface ContractLoginService
{
    void contractLoginLogAdd( @WebParam(name = "contractId") int contractId, @WebParam(name = "success") boolean success, @WebParam(name = "remoteAddress") String remoteAddress, @WebParam(name = "sessionId") String sessionId, @WebParam(name = "user") String user, @WebParam(name = "type") String type, @WebParam(name = "data") String data )
        throws BGException;

    void contractLoginEvent( @WebParam(name = "contractId") int contractId, @WebParam(name = "params") MapHolder<String, String> params )
        throws BGException;
}
