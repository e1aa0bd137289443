/*
 * Moves resources, given as an ids string, to another category through the subclass's
 * ResourceManager; a subclass only supplies the manager.
 */
package seltevo.billing.server.admin.resource.action.base;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import seltevo.billing.server.admin.resource.bean.ResourceManager;

/**
 * Перенос ресурсов (параметр ids) в другую категорию (параметр category_id).
 */
public abstract class ActionResourceCategoryChange
    extends ActionBase
{
    protected abstract ResourceManager<?> getResourceManager();

    @Override
    public void doAction()
        throws Exception
    {
        String ids = getParameter( "ids" );
        int categoryId = getIntParameter( "category_id", -1 );
        // Needs a positive module id, a category id of 0 or more (-1 when absent) and non-blank
        // ids; otherwise it throws and nothing changes.
        if( mid > 0 && categoryId >= 0 && !Utils.isBlankString( ids ) )
        {
            getResourceManager().changeResourceCategory( ids, categoryId );
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
