/*
 * Implements PlugincfgService by creating a fresh PlugincfgDao on the service connection for each
 * call. Reads go straight to the DAO, while updatePlugin runs its writes through tryCall.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.server.PlugincfgDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService")
public class PlugincfgServiceImpl
    extends AbstractService
    implements PlugincfgService
{
    @Override
    public List<PluginItem> getPlugins()
        throws BGException
    {
        return new PlugincfgDao( getConnection() ).getPlugins();
    }

    @Override
    public PluginItem getPlugin( int id )
        throws BGException
    {
        return new PlugincfgDao( getConnection() ).getPlugin( id );
    }

    @Override
    public void updatePlugin( PluginItem pluginItem )
        throws BGException
    {
        // Both writes for the same id run inside one tryCall block, the enabled flag first and
        // then the config. Name and title in the item are not written.
        tryCall( () -> {
            PlugincfgDao dao = new PlugincfgDao( getConnection() );
            dao.updateEnable( pluginItem.getId(), pluginItem.isEnabled() );
            dao.updatePluginConfig( pluginItem.getId(), pluginItem.getConfig() );
        } );
    }
}
