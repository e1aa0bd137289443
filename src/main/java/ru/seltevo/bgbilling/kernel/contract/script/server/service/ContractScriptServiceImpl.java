/*
 * Exposes contract script operations as a web service: reading script execution logs, listing,
 * fetching, updating and deleting scripts attached to a contract, and listing or running
 * additional contract actions. Log queries derive a monthly table name from the period start and
 * read it through a pooled connection chosen by that table name. Script queries go through DAOs
 * built on getConnection(). Additional actions are resolved through events: a list event is
 * requested first, and the action event is fired only if that list allows the requested action id.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.service;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractScriptDao;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractActionResult;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptLogDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService")
public class ContractScriptServiceImpl
    extends AbstractService
    implements ContractScriptService
{
    @Override
    public List<String> getScriptLogTitleList( int contractId, Period period ) throws BGException
    {
        return tryReturn( () -> {

            // The period start is required because it is the only input used to pick the monthly
            // log table below.
            if( period == null || period.getDateFrom() == null )
                throw new BGIllegalArgumentException();

            final String logTable = ServerUtils.getMonthTableName( "log_function_process", period.getDateFrom() );

            // The pooled connection is picked by table name and closed by try-with-resources once
            // the DAO has returned its result.
            try( Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool( logTable ) )
            {
                ContractScriptLogDao dao = new ContractScriptLogDao( con, logTable );
                // Returns only the distinct titles, which can then be passed as the title filter
                // to getScriptLogList.
                return dao.getScriptLogTitleList( contractId, period );
            }

        } );
    }

    @Override
    public List<ContractScriptLog> getScriptLogList( int contractId, Period period, String title,
            Holder<Page> pageHolder ) throws BGException
    {
        return tryReturn( () -> {

            if( period == null || period.getDateFrom() == null )
                throw new BGIllegalArgumentException();

            final String logTable = ServerUtils.getMonthTableName( "log_function_process", period.getDateFrom() );

            try( Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool( logTable ) )
            {
                ContractScriptLogDao dao = new ContractScriptLogDao( con, logTable );
                // A null holder means no page is passed, so the DAO receives null instead of a
                // Page.
                return dao.getScriptLogList( contractId, period, title, pageHolder != null ? pageHolder.value : null );
            }

        } );
    }

    @Override
    public List<ContractScript> contractScriptList( int contractId ) throws BGException
    {
        return tryReturn( () -> {

            List<ContractScript> list = new ArrayList<>();

            // All scripts are loaded into one map up front, so each contract entry needs a map
            // lookup rather than its own query for the title.
            Map<Integer, Script> scriptMap = new ScriptDao( getConnection() ).getScriptMap();
            new ContractScriptDao( getConnection() ).getContractScriptList( contractId ).forEach( e -> {

                ContractScript contractScript = new ContractScript()
                    .setId( e.getId() )
                    .setContractId( contractId )
                    .setScriptId( e.getScriptId() )
                    .setComment( e.getComment() )
                    .setPeriod( e.getPeriod() );

                Script script = scriptMap.get( e.getScriptId() );
                // If an entry points to a script id missing from the map, its title stays unset
                // but the entry is still returned.
                if( script != null )
                {
                    contractScript.setScript( script.getTitle() );
                }
                list.add( contractScript );
            } );

            return list;
        } );
    }

    @Override
    public ContractScript contractScriptGet( int id ) throws BGException
    {
        return tryReturn( () -> new ContractScriptDao( getConnection() ).getContractScriptById( id ) );
    }

    @Override
    public void contractScriptUpdate( ContractScript contractScript ) throws BGException
    {
        tryCall( () -> {

            // A null argument makes the call do nothing, with no error raised.
            if( contractScript != null )
            {
                Period period = contractScript.getPeriod();
                // The period is valid if either end is open or the start is not after the end; for
                // example, from the 10th to the 5th fails, while from the 10th with no end passes.
                // getPeriod() must not return null here.
                boolean result = period.getDateFrom() == null || period.getDateTo() == null
                        || TimeUtils.dateBeforeOrEq( period.getDateFrom(), period.getDateTo() );
                if( !result )
                {
                    throw new BGMessageException( "Некорректно указан период!" );
                }

                // A negative script id or a missing start date does not raise an error; the update
                // is just skipped.
                if( contractScript.getScriptId() >= 0 && period.getDateFrom() != null )
                {
                    new ContractScriptDao( getConnection() ).update( contractScript );
                }
            }

        } );
    }

    @Override
    public void contractScriptDelete( int id ) throws BGException
    {
        tryCall( () -> new ContractScriptDao( getConnection() ).deleteContractScript( id ) );
    }

    @Override
    @Deprecated
    public List<AdditionalContractAction> additionalContractActionList( int contractId, boolean customer )
            throws BGException
    {
        // Passing null params means the customer branch of the overload below uses an empty
        // parameter map.
        return additionalContractActionList( contractId, customer, null );
    }

    @Override
    public List<AdditionalContractAction> additionalContractActionList( int contractId, boolean customer,
            MapHolder<String, String> params ) throws BGException
    {
        // The customer flag picks the event: the web cabinet list event, which takes the request
        // params, or the main cabinet list event, which is keyed by the caller's userId and
        // ignores params.
        if( customer )
        {
            // вызов события для ЛК
            GetAdditionalWebActionListEvent event = new GetAdditionalWebActionListEvent( contractId, null );
            event.setParams( new ParameterMap.DefaultParameterMap( params != null && params.getMap() != null
                    ? params.getMap() : Collections.emptyMap() ) );
            EventProcessor.getInstance().request( event );
            // The action list is copied into a new ArrayList before it is returned.
            return new ArrayList<>( event.getActionList() );
        }
        else
        {
            // вызов события для основного кабинета
            GetAdditionalActionListEvent event = new GetAdditionalActionListEvent( userId, contractId );
            event = EventProcessor.getInstance().request( event );

            return new ArrayList<>( event.getActionList() );
        }
    }

    @Override
    public AdditionalContractActionResult additionalContractActionInvoke( int contractId, int actionId,
            boolean customer, MapHolder<String, String> params ) throws BGException
    {
        // Both ids must be positive; zero or negative values are rejected before any event is
        // sent.
        if( contractId <= 0 || actionId <= 0 )
            throw new BGIllegalArgumentException();

        if( customer )
        {
            // вызов события для ЛК
            GetAdditionalWebActionListEvent event = new GetAdditionalWebActionListEvent( contractId, null );
            event.setParams( new ParameterMap.DefaultParameterMap( params != null && params.getMap() != null
                    ? params.getMap() : Collections.emptyMap() ) );
            event = EventProcessor.getInstance().request( event );

            // The list event is requested again here as a permission check, so an action id absent
            // from the current list cannot be invoked through this method.
            if( !event.actionAllowed( actionId ) )
                throw new BGMessageException( "Действие не разрешено!", "additionalContractAction.notAllowed" );

            // The same params given to the list event are passed to the action event, again as an
            // empty map when none are given.
            AdditionalActionEvent eventAction = new AdditionalActionEvent( contractId, actionId, userId );
            eventAction
                    .setParams( new ParameterMap.DefaultParameterMap( params != null && params.getMap() != null
                            ? params.getMap() : Collections.emptyMap() ) );
            eventAction = EventProcessor.getInstance().request( eventAction );

            AdditionalContractActionResult result = new AdditionalContractActionResult();
            // Only the report produced by the action handlers is carried back to the caller.
            result.setReport( eventAction.getReport() );
            return result;
        }
        else
        {
            // вызов события для основного кабинета
            GetAdditionalActionListEvent event = new GetAdditionalActionListEvent( userId, contractId );
            event = EventProcessor.getInstance().request( event );

            if( !event.actionAllowed( actionId ) )
                throw new BGMessageException( "Действие не разрешено!", "additionalContractAction.notAllowed" );

            // In this branch the action event gets no params; only contract, action and user ids
            // are passed.
            AdditionalActionEvent eventAction = new AdditionalActionEvent( contractId, actionId, userId );
            eventAction = EventProcessor.getInstance().request( eventAction );

            AdditionalContractActionResult result = new AdditionalContractActionResult();
            result.setReport( eventAction.getReport() );
            return result;
        }
    }
}
