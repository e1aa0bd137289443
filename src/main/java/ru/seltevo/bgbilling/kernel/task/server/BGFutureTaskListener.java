/*
 * Receives deferred-task events and acts only on contract status tasks. It parses the task data
 * into a ContractStatus, applies it through ContractStatusDao, and then marks the task executed
 * through BGFutureTaskDao. Both DAOs use the single connection from the event context.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;

/**
 * Выполняет наступившие отложенные задания (BGFutureTaskWorker): CONTRACT_STATUS устанавливает
 * статус из data (ContractStatus в JSON) от имени создателя задания. Выполненное задание
 * помечается EXECUTED в той же транзакции.
 */
public class BGFutureTaskListener
    extends BGLogger
    implements EventListener<BGFutureTaskEvent>
{
    @Override
    public void notify( BGFutureTaskEvent e, EventListenerContext ctx )
        throws Exception
    {
        BGFutureTask futureTask = e.getFutureTask();
        // Other types return without touching the database, leaving the task status as it was.
        if( futureTask.getType() != BGFutureTaskType.CONTRACT_STATUS )
        {
            return;
        }
        Connection con = ctx.getConnectionSet().getConnection();
        // Malformed JSON throws here, before any change is made, and the exception leaves notify.
        ContractStatus status = ContractStatus.fromJson( new JSONObject( futureTask.getData() ) );
        new ContractStatusDao( con ).changeStatus( status, futureTask.getCreateUserId() );
        // Runs after changeStatus, so if that call throws, the task is not marked executed.
        new BGFutureTaskDao( con ).updateStatus( futureTask.getType(), futureTask.getId(), BGFutureTaskStatus.EXECUTED );
        getLogger().info( "Future task " + futureTask.getId() + " executed: contract " + status.getContractId() + " status " + status.getStatus() );
    }
}
