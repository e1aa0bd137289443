/*
 * Exposes three request actions on a module's cost maps: upsert one item, delete one item, and
 * import a map from text. Each action reads its parameters from the request and rejects a
 * non-positive costMapId or a blank code or data. It then opens a CostMapManager on the action's
 * connection and module and hands the work to it inside try-with-resources.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.action;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.common.Utils;

public class ActionCostMap extends AbstractAction
{
    public ActionCostMap()
    {
        super( null);
    }

    public void updateItem()
        throws BGException
    {
        final int costMapId = req.getInt( "costMapId", -1);
        final String code = req.get( "code", null);
        final BigDecimal cost = req.getBigDecimal( "cost", null);

        if( costMapId <= 0 || Utils.isBlankString( code))
            throw new BGMessageException( "Ошибка параметра запроса!");

        // Only code and cost are set here, so the manager's UPDATE writes title and comment as
        // null for an existing row.
        CostMapItem item = new CostMapItem().setCode( code).setCost( cost);

        try( CostMapManager costMapManager = new CostMapManager( con, moduleId))
        {
            costMapManager.updateItem( costMapId, item);
        }
    }

    public void deleteItem()
        throws BGException
    {
        final int costMapId = req.getInt( "costMapId", -1);
        final String code = req.get( "code", null);

        if( costMapId <= 0 || Utils.isBlankString( code))
            throw new BGMessageException( "Ошибка параметра запроса!");

        try( CostMapManager costMapManager = new CostMapManager( con, moduleId))
        {
            costMapManager.deleteItem( costMapId, code);
        }
    }

    public void importMap()
        throws BGException
    {
        final int costMapId = req.getInt( "costMapId", -1);
        // The import runs in update mode only when the parameter is a positive integer; the -1
        // default means replace the whole map.
        final boolean update = req.getInt( "update", -1) > 0;
        final String prefix = req.get( "prefix", null);
        final String data = req.get( "data", null);

        // The prefix is optional here; the manager treats a blank prefix as none.
        if (costMapId <= 0 || Utils.isBlankString( data))
            throw new BGMessageException("Ошибка параметра запроса!");

        try (CostMapManager costMapManager = new CostMapManager(con, moduleId)) {
            costMapManager.importMap(costMapId, data, prefix, update);
        }
    }
}
