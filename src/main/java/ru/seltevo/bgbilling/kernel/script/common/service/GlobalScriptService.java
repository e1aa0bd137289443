/*
 * Web service contract for global scripts. It saves, reads, lists and deletes GlobalScriptLink
 * records, runs a script by id with or without a ParameterMap, and reads execution logs filtered
 * by period and script name. Both run methods return their result as a String.
 */
package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.xml.ws.Holder;
import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface GlobalScriptService
{
    public void updateGlobalScriptLink( @WebParam(name = "gsl") GlobalScriptLink gsl ) throws BGException;

    public GlobalScriptLink getGlobalScriptLink( @WebParam(name = "id") int id ) throws BGException;

    public List<GlobalScriptLink> getGlobalScriptLinkList() throws BGException;

    public void deleteGlobalScriptLink( @WebParam(name = "id") int id ) throws BGException;

    public String executeGlobalScript( @WebParam(name = "id") int id ) throws BGException;

    public String executeGlobalScriptParams( @WebParam(name = "id") int id, @WebParam(name = "params") ParameterMap params ) throws BGException;

    public String getInterfaceName();

    public String getSuperclassName();

    /**
     * pageHolder is a JAX-WS Holder, which is an in-out parameter: the client sends the requested
     * Page and receives back whatever Page value the implementation sets.
     */
    public List<GlobalScriptLog> getGlobalScriptLogList( @WebParam(name = "period") Period period, @WebParam(name = "scriptName") String scriptName, @WebParam(name = "pageHolder") Holder<Page> pageHolder ) throws BGException;

    public List<String> getScriptLogTitleList( @WebParam(name = "period") Period period ) throws BGException;
}
