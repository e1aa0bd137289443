/*
 * A background task that recomputes the comment of every contract built from one comment pattern.
 * executeTask takes a pooled connection, asks ContractDao for the contracts using pattern patid
 * and updates each one's comment. Errors are logged, and the connection is always returned in
 * finally.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Задача обновления комментариев, соответствующих измененному шаблону комментария
 */
public class CommentUpdater extends RunTask {
    /**
     * The pattern id is fixed at construction; zero or a negative value makes the task do nothing.
     */
    private int patid;

    public CommentUpdater(int patternid) {
        this.patid = patternid;
    }

    @Override
    public String getDescription() {
        return "Задача обновления комментариев, соответствующих измененному шаблону комментария. Код шаблона комментария: " + patid;
    }

    @Override
    public void executeTask() {
        // The connection is taken before the guard, so the finally block still closes it on the
        // early return.
        Connection con = setup.getDBConnectionFromPool();
        try {
            if(patid <= 0)
                return;

            // try-with-resources closes the dao before the finally block closes the connection.
            try(ContractDao contractDao = new ContractDao(con, 0)) {
                List<Integer> contractIds = contractDao.getContractIdsByPatternId(patid);
                for(Integer contractId: contractIds)
                    contractDao.updateContractComment(contractId);
            }
        } catch (Exception ex) {
            logError(ex);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }
}
