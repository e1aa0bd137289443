/*
 * Web service interface, declared with Jakarta XML Web Services annotations, for contract scripts.
 * It covers reading a contract's script run log, maintaining script bindings, and listing and
 * invoking additional contract actions. The binding calls match the client panel's use: list by
 * contract, get by id, update with a full bean, and delete by id. Every call can fail with
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractActionResult;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService
public interface ContractScriptService
{
    /**
     * Returns the distinct log titles for a contract and period. A caller can offer these titles
     * as the title filter of getScriptLogList.
     */
    List<String> getScriptLogTitleList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period )
        throws BGException;

    /**
     * The Holder lets the page go in with paging settings and come back filled by the server, for
     * example with the record count.
     */
    List<ContractScriptLog> getScriptLogList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period, @WebParam(name = "title") String title, @WebParam(name = "pageHolder") Holder<Page> pageHolder )
        throws BGException;

    List<ContractScript> contractScriptList( @WebParam(name = "contractId") int contractId )
        throws BGException;

    ContractScript contractScriptGet( @WebParam(name = "id") int id )
        throws BGException;

    void contractScriptUpdate( @WebParam(name = "contractScript") ContractScript contractScript )
        throws BGException;

    void contractScriptDelete( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * The customer flag is passed to the server unchanged.
     */
    List<AdditionalContractAction> additionalContractActionList( @WebParam(name = "contractId") int contractId, @WebParam(name = "customer") boolean customer )
        throws BGException;

    /**
     * Two Java methods share this name, and SOAP operation names must differ, so this overload
     * gets its own operation name and wrapper classes.
     */
    @WebMethod(operationName = "additionalContractActionListWithParams")
    @RequestWrapper(className = "ru.seltevo.bgbilling.kernel.contract.script.common.service.jaxws.AdditionalContractActionListWithParams") @ResponseWrapper(className = "ru.seltevo.bgbilling.kernel.contract.script.common.service.jaxws.AdditionalContractActionListWithParamsResponse")
    List<AdditionalContractAction> additionalContractActionList( @WebParam(name = "contractId") int contractId, @WebParam(name = "customer") boolean customer, @WebParam(name = "params") MapHolder<String, String> params )
        throws BGException;

    /**
     * Runs one action, chosen by its id, for a contract, with string parameters, and returns the
     * action's report.
     */
    AdditionalContractActionResult additionalContractActionInvoke( @WebParam(name = "contractId") int contractId, @WebParam(name = "actionId") int actionId, @WebParam(name = "customer") boolean customer, @WebParam(name = "params") MapHolder<String, String> params )
        throws BGException;
}
