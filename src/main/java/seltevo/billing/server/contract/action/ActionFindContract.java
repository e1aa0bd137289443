/*
 * Finds contracts for one value with searches that are configured through request parameters. Each
 * contract found is returned once, in the order it was first found, as an item under a contracts
 * element with its id, title and comment.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Поиск договоров поисками {@link SearchContracts}: параметры запроса - их настройка (mode, N.type,
 * N.pid, N.pos, N.regime...), value - искомое значение (позиция 1).
 */
@ActionConType( 2 )
public class ActionFindContract
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String value = getParameter( "value" );
        // Needs a non-blank value and at least the 1.type parameter, that is, at least the first
        // search configured.
        if( value == null || value.trim().length() == 0 || request.getParameter( "1.type" ) == null )
        {
            throw new BGIllegalArgumentException();
        }

        // Only the first value of each parameter is passed to SearchContracts.
        Map<String, String> params = new HashMap<>();
        for( Map.Entry<String, String[]> entry : request.getParameterMap().entrySet() )
        {
            params.put( entry.getKey(), entry.getValue()[0] );
        }

        StringBuilder report = new StringBuilder();
        // один договор, найденный несколькими поисками, - одной строкой
        Map<Integer, Contract> contracts = new LinkedHashMap<>();
        // The trimmed value is searched as of the current time on the action's connection.
        for( Contract contract : new SearchContracts( params ).findContract( con, Calendar.getInstance(), new String[] { value.trim() }, report ) )
        {
            contracts.putIfAbsent( contract.getId(), contract );
        }

        Element contractsElement = createElement( rootNode, "contracts" );
        for( Contract contract : contracts.values() )
        {
            Element item = createElement( contractsElement, "item" );
            item.setAttribute( "id", String.valueOf( contract.getId() ) );
            item.setAttribute( "title", contract.getTitle() );
            item.setAttribute( "comment", contract.getComment() );
        }
    }
}
