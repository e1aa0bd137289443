/*
 * Reserve operations behind the ReserveService web-service endpoint. Each method runs one
 * ReserveDao or ReserveTypeDao call inside tryReturn or tryCall. Unlike payments and charges,
 * reserves trigger no balance update and no events here.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ReserveTypeDao;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService")
public class ReserveServiceImpl
    extends AbstractService
    implements ReserveService
{
    @Override
    public List<Reserve> reserveList( int contractId, Period period, int members )
        throws BGException
    {
        return tryReturn( () -> new ReserveDao( getConnection() ).getReserveList( contractId, period, members ) );
    }

    @Override
    public List<ReserveType> reserveTypeList( boolean used )
        throws BGException
    {
        // used is passed to ReserveTypeDao.list unchanged.
        return tryReturn( () -> new ReserveTypeDao( getConnection() ).list( used ) );
    }

    @Override
    public void updateReserve( Reserve reserve )
        throws BGException
    {
        // Only the reserve and its contract id are checked; all other fields go to the DAO as
        // sent.
        if( reserve == null || reserve.getContractId() <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
        tryCall( () -> {
            // The reserve is stamped with the calling user before it is saved.
            reserve.setUserId( userId );
            new ReserveDao( getConnection() ).update( reserve );
        } );
    }

    @Override
    public void closeReserve( int reserveId )
        throws BGException
    {
        // reserveId goes to the DAO without a range check.
        tryCall( () -> new ReserveDao( getConnection() ).closeReserve( reserveId ) );
    }
}
