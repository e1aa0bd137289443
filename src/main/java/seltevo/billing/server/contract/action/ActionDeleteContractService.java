/*
 * Deletes one contract service record by its "id". It first runs a closed period check and a
 * before-delete event, then removes the row and hands a services-changed event to
 * publishAfterCommit. A missing, negative or unknown id does nothing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BeforeServiceDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionDeleteContractService
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );
        if( id > -1 )
        {
            ContractServiceDao csm = new ContractServiceDao( con );
            ContractService contractService = csm.getContractServiceById( id );
            if( contractService != null )
            {
                Calendar closedDate = null;
                // Проверяем, не попадает ли удаляемая услуга в закрытый период
                if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeleteContractService", this.mid, this.userId ) ) != null )
                {
                    ClosedDateChecker.checkDatesForDelete( closedDate, contractService.getDateFrom() );
                }
                // The event is requested while the record still exists, before the delete.
                EventProcessor.getInstance().request( new BeforeServiceDeleteEvent( userId, contractService ) );

                csm.deleteContractService( id );

                // The event carries the contract id held by the action, not one read from the
                // deleted service.
                context.publishAfterCommit( new ContractServicesChangedEvent( getContractId() ) );
            }
        }
    }
}
