package ru.seltevo.bgbilling.server;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Источник пунктов меню личного кабинета модуля.
 */
public abstract class WebMenuBase
    extends BGLogger
{
    /**
     * @param all все пункты с названиями по умолчанию, без учёта настроек модуля
     */
    public abstract List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId, boolean all)
        throws Exception;

    /**
     * Видимые пункты с учётом настроек модуля.
     */
    public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId)
        throws Exception
    {
        // Passes all=false, so module settings apply and only visible items come back.
        return getWebMenuItems(con, module, moduleId, false);
    }
}
