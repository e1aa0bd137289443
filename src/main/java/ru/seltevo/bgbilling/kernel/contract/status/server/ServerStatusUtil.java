/*
 * Pre-checks a contract status change before it is applied. It first rejects an unknown status for
 * a contract-level change. If the user has already confirmed, it returns true straight away.
 * Otherwise it counts stored periods of the same contract and object that would fall inside the
 * new period. A non-zero count puts a confirm request into the caller's map and returns false, so
 * the caller has to ask the user and repeat the call with confirmChecked set.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;

/**
 * Предварительная проверка смены статуса. Если новый период затрагивает уже заданные будущие
 * периоды статуса и смена не подтверждена, в result возвращается запрос подтверждения
 * (result=confirm, message) и смена не выполняется.
 */
public class ServerStatusUtil
{
    public static boolean checkStatusChange( int contractId, int userId, ContractStatus contractStatus, boolean confirmChecked,
                                             Map<String, String> result )
        throws Exception
    {
        // Unpacks the bean's object id, status, period and comment into the full overload.
        return checkStatusChange( contractId, contractStatus.getObjectId(), userId, contractStatus.getStatus(), contractStatus.getDateFrom(),
                                  contractStatus.getDateTo(), contractStatus.getComment(), confirmChecked, result );
    }

    public static boolean checkStatusChange( int contractId, int objectId, int userId, int statusId, Date dateFrom, Date dateTo,
                                             String comment, boolean confirmChecked, Map<String, String> result )
        throws Exception
    {
        // The status id is checked against the fixed list only when objectId is zero or below;
        // with a positive objectId any statusId passes this step.
        if( objectId <= 0 && StatusCache.getInstance().getStatusList().stream().noneMatch( status -> status.getId() == statusId ) )
        {
            throw new BGException( "Неизвестный статус: " + statusId );
        }
        if( confirmChecked )
        {
            return true;
        }

        Connection con = ((ServerContext)ServerContext.get()).getConnectionSet().getConnection();
        // Only the new start is cut to midnight, while dateTo is compared as given. A stored
        // period counts when it starts strictly after that midnight and not after dateTo.
        Date from = TimeUtils.clear_HOUR_MIN_MIL_SEC( dateFrom );
        int overlapped = 0;
        for( ContractStatus status : new ContractStatusDao( con ).list( contractId, objectId, null ) )
        {
            boolean future = status.getDateFrom().after( from );
            // A null dateTo means an open-ended period, so every later start intersects. Example:
            // new period from 10.03 to 20.03, stored starts 15.03 and 25.03, gives overlapped = 1.
            boolean intersects = dateTo == null || !status.getDateFrom().after( dateTo );
            if( future && intersects )
            {
                overlapped++;
            }
        }
        if( overlapped > 0 )
        {
            result.put( "result", "confirm" );
            result.put( "message", "Новый период статуса перекроет запланированные смены статуса (" + overlapped
                + "). Продолжить?" );
            return false;
        }
        return true;
    }
}
