/*
 * Exposes one operation, which updates a contract group through the group directory. The directory
 * is fetched from the service context in init, so init must have run before contractGroupUpdate is
 * called.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService")
public class ContractGroupServiceImpl
    extends AbstractService
    implements ContractGroupService
{
    private Directory<ContractGroup> groupDirectory;

    @PostConstruct
    void init()
        throws BGException
    {
        // The directory with key 0 is fetched once here and then reused for every later call.
        groupDirectory = context.getDirectory( ContractGroup.class, 0 );
    }

    @Override
    public void contractGroupUpdate( ContractGroup contractGroup )
        throws BGException
    {
        tryCall(() -> {
            // The update runs inside tryCall, like the other service methods.
            groupDirectory.updateDirectoryItem( contractGroup );
        });
    }
}
