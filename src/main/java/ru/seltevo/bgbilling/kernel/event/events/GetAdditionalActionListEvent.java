/*
 * Local event that collects additional contract actions from listeners into one list. Listeners
 * append through addAction. The caller then reads the list raw, as id/title pairs with
 * descriptions, or checks a single id with actionAllowed.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Запрос списка дополнительных действий над договором: обработчики добавляют действия
 */
public class GetAdditionalActionListEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( GetAdditionalActionListEvent.class );

    /**
     * Starts empty and stays the same instance. getActionList returns this live list, so a
     * caller's changes affect later reads.
     */
    private final List<AdditionalContractAction> actionList = new ArrayList<>();

    protected GetAdditionalActionListEvent()
    {
    }

    public GetAdditionalActionListEvent( int userId, int contractId )
    {
        super( 0, contractId, userId );
    }

    public void addAction( AdditionalContractAction action )
    {
        actionList.add( action );
    }

    public List<AdditionalContractAction> getActionList()
    {
        return actionList;
    }

    /**
     * Действия для списка: к названию добавлено описание, если оно есть.
     */
    public List<IdTitle> getActionListWithDescription()
    {
        // Sized up front because exactly one IdTitle is produced per action.
        List<IdTitle> result = new ArrayList<>( actionList.size() );
        for( AdditionalContractAction action : actionList )
        {
            String title = action.getTitle();
            // Example: title "Block" with description "on request" gives "Block (on request)". A
            // null or blank description leaves "Block" unchanged.
            if( Utils.notBlankString( action.getDescription() ) )
            {
                title += " (" + action.getDescription() + ")";
            }
            result.add( new IdTitle( action.getId(), title ) );
        }
        return result;
    }

    /**
     * Linear scan by id. An empty list gives false, and duplicate ids are harmless because the
     * first match returns.
     */
    public boolean actionAllowed( int actionId )
    {
        for( AdditionalContractAction action : actionList )
        {
            if( action.getId() == actionId )
            {
                return true;
            }
        }
        return false;
    }
}
