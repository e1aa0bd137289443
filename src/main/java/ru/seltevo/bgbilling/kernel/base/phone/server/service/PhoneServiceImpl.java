/*
 * Web service endpoint that returns a cost map as text: each call opens a CostMapManager on the
 * service's connection and module, returns its exportMap result for the given map id and code, and
 * closes the manager through try-with-resources.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapManager;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService" )
public class PhoneServiceImpl
    extends AbstractService
    implements PhoneService
{
    @Override
    public String exportCostMap( int costMapId, String code )
        throws BGException
    {
        try( CostMapManager costMapManager = new CostMapManager( getConnection(), moduleId ) )
        {
            return costMapManager.exportMap( costMapId, code );
        }
    }
}
