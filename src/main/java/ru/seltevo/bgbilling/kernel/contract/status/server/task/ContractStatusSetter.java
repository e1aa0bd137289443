/*
 * Brings stored contract and object statuses in line with the dated periods in contract_status for
 * the task's operating day. executeTask runs setContractStatus and then setContractObjectStatus on
 * the same connection. Each method first applies the period covering the day wherever the stored
 * status differs. It then resets to the default status every contract or object left without a
 * covering period, publishing two change events per update. Both methods create and then drop a
 * temporary table of the same name, so the first drop must finish before the second method starts.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.task;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class ContractStatusSetter
        extends TaskBase
{
    /**
     * A temporary table exists per connection until dropped, and both methods create it under this
     * name on one connection.
     */
    private final String TEMP_TABLE_NAME = "tmp_contract_status_last";

    @Override
    public String getDescription()
    {
        return defaultDescription +
                "Задача установки статусов договоров.";
    }

    @Override
    protected boolean initTask() {
        return true;
    }

    @Override
    protected void executeTask()
    {
        // The operating time is reduced to a SQL date that bounds every period query below.
        Calendar date = getOperatingTime();
        java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);

        // Both connections are released by try-with-resources. Any failure is logged and kept in
        // error, and a failure in the contract step skips the object step.
        try (Connection con = setup.getDBConnectionFromPool(); Connection conSlave = setup.getDBSlaveConnectionFromPool())
        {
            setContractStatus(sqlDate, con, conSlave);
            setContractObjectStatus(sqlDate, con, conSlave);
        }
        catch (Exception ex)
        {
            logError(ex);
            error = ex;
        }
    }

    /**
     * Works on rows with object_id=0, the contract-level periods. psSetStatus is shared by both
     * phases, each time writing status, status_date and contract id.
     */
    private void setContractStatus(java.sql.Date sqlDate, Connection con, Connection conSlave)
            throws SQLException, BGException
    {
        int defaultStatus = StatusCache.getInstance().getDefaultStatus();

        String queryContractUpdate = "UPDATE contract SET status=?, status_date=? WHERE id=?";

        try (PreparedStatement psSetStatus = con.prepareStatement(queryContractUpdate))
        {
            // Selects periods covering sqlDate, where a NULL date2 means open-ended, whose status
            // differs from the contract's. Rows without a matching contract compare against NULL
            // and drop out.
            String query = "SELECT cs.cid AS contractId, cs.status AS statusCode, cs.date1, cs.date2, contract.title " +
                    "FROM contract_status AS cs LEFT JOIN contract ON cs.cid=contract.id " +
                    "WHERE cs.object_id=0 AND (cs.date1<=? AND (cs.date2 IS NULL OR cs.date2>=?) ) " +
                    "AND cs.status<>contract.status";

            try (PreparedStatement psSelect = con.prepareStatement(query))
            {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery())
                {
                    while (rs.next())
                    {
                        int contractId = rs.getInt("contractId");
                        int statusCode = rs.getInt("statusCode");
                        java.sql.Date date1 = rs.getDate("date1");

                        String title = rs.getString("title");

                        getLogger().info("Set contract "+title+" status "+statusCode+" from "+ TimeUtils.formatDate(date1));

                        psSetStatus.setInt(1, statusCode);
                        // status_date is set to the start of the applied period, not the run date.
                        psSetStatus.setDate(2, date1);
                        psSetStatus.setInt(3, contractId);
                        psSetStatus.executeUpdate();

                        ContractStatus status = new ContractStatus()
                                .setDateFrom(date1)
                                .setDateTo(rs.getDate("date2"))
                                .setContractId(contractId)
                                .setStatus(statusCode);

                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }

            // For each contract, the latest end date among its periods that ended before sqlDate.
            query = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME + " AS SELECT DISTINCT cid, MAX(date2) as date2 FROM contract_status " +
                    "WHERE object_id=0 AND date2 < ? GROUP BY cid";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setDate(1, sqlDate);
                ps.executeUpdate();
            }

            // The LEFT JOIN with cs.id IS NULL keeps contracts that have no period covering
            // sqlDate, and those not already at the default status are reset. The temp join
            // supplies the end of their last ended period, if any.
            query = "SELECT contract.id, temp.date2, contract.title FROM contract " +
                    "LEFT JOIN contract_status AS cs ON cs.cid = contract.id AND cs.object_id=0 AND cs.date1 <= ? AND (cs.date2 is null or cs.date2 >= ? ) " +
                    "LEFT JOIN " + TEMP_TABLE_NAME + " as temp ON contract.id = temp.cid " +
                    "WHERE cs.id is null AND contract.status != " + defaultStatus;

            try(PreparedStatement psSelect = con.prepareStatement(query))
            {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery())
                {
                    while (rs.next())
                    {
                        int contractId = rs.getInt("id");
                        java.sql.Date date2 = rs.getDate("temp.date2");

                        // The default status starts the day after the last period ended, so a
                        // period ending on day 10 gives day 11. When no period ended before
                        // sqlDate, the run date is used.
                        if (date2!=null) {
                            date2 = TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(date2)));
                        } else {
                            date2 = sqlDate;
                        }

                        String title = rs.getString("title");

                        getLogger().info("Set contract "+title+" status "+defaultStatus+" from "+TimeUtils.formatDate(date2));

                        psSetStatus.setInt(1, defaultStatus);
                        psSetStatus.setDate(2, date2);
                        psSetStatus.setInt(3, contractId);
                        psSetStatus.executeUpdate();

                        ContractStatus status = new ContractStatus()
                                .setDateFrom(date2)
                                .setContractId(contractId)
                                .setStatus(defaultStatus);

                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }
        }
        finally {
            // The drop runs even after a failure, so setContractObjectStatus can create the
            // same-named table on this connection. Errors from the drop are ignored.
            try {
                ServerUtils.dropExistTable(con, TEMP_TABLE_NAME);
            } catch (Exception e) {}
        }
    }

    /**
     * Runs the same two phases for rows with object_id>0, updating the object table by object id.
     * Its events carry both the contract id and the object id.
     */
    private void setContractObjectStatus(java.sql.Date sqlDate, Connection con, Connection conSlave)
            throws SQLException, BGException
    {
        int defaultStatus = StatusCache.getInstance().getDefaultStatus();

        String queryContractUpdate = "UPDATE `object` SET status=?, status_date=? WHERE id=?";

        try (PreparedStatement psSetStatus = con.prepareStatement(queryContractUpdate)) {
            // Covering periods whose status differs from the object's, matched through object_id.
            String query = "SELECT cs.cid AS contractId, cs.status AS statusCode, cs.date1, cs.date2, cs.object_id AS objectId, " +
                    "object.title FROM contract_status AS cs LEFT JOIN `object` ON cs.object_id=object.id " +
                    "WHERE cs.object_id>0 AND (cs.date1<=? AND (cs.date2 IS NULL OR cs.date2>=?) ) " +
                    "AND cs.status<>object.status";

            try (PreparedStatement psSelect = con.prepareStatement(query)) {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery()) {
                    while (rs.next()) {
                        int contractId = rs.getInt("contractId");
                        int objectId = rs.getInt("objectId");
                        int statusCode = rs.getInt("statusCode");
                        java.sql.Date date1 = rs.getDate("date1");
                        String title = rs.getString("title");

                        getLogger().info("Set contract object "+title+" status "+statusCode+" from "+TimeUtils.formatDate(date1));

                        psSetStatus.setInt(1, statusCode);
                        psSetStatus.setDate(2, date1);
                        psSetStatus.setInt(3, objectId);
                        psSetStatus.executeUpdate();

                        ContractStatus status = new ContractStatus()
                                .setDateFrom(date1)
                                .setDateTo(rs.getDate("date2"))
                                .setContractId(contractId)
                                .setObjectId(objectId)
                                .setStatus(statusCode);

                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }

            // Latest ended period per object before sqlDate. This CREATE needs the contract
            // phase's table of the same name to have been dropped already.
            query = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME +
                    " AS SELECT DISTINCT object_id, MAX(date2) as date2 FROM contract_status " +
                    "WHERE object_id>0 AND date2 < ? GROUP BY object_id";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setDate(1, sqlDate);
                ps.executeUpdate();
            }

            // Objects with no covering period are reset unless they are already at the default
            // status or at -1. contractId comes from object.cid.
            query = "SELECT object.id AS objectId, object.cid AS contractId, temp.date2, object.title AS title " +
                    "FROM `object` " +
                    "LEFT JOIN contract_status AS cs ON cs.object_id = object.id AND cs.object_id>0 AND cs.date1 <= ? AND (cs.date2 is null or cs.date2 >= ? ) " +
                    "LEFT JOIN " + TEMP_TABLE_NAME + " as temp ON object.id = temp.object_id " +
                    "WHERE cs.id is null AND object.status != -1 AND object.status != " + defaultStatus;

            try(PreparedStatement psSelect = con.prepareStatement(query))
            {

                psSelect.setDate(1, sqlDate);
                psSelect.setDate(2, sqlDate);

                try (ResultSet rs = psSelect.executeQuery())
                {
                    while (rs.next())
                    {
                        int contractId = rs.getInt("contractId");
                        int objectId = rs.getInt("objectId");
                        java.sql.Date date2 = rs.getDate("temp.date2");

                        // Uses the same start rule as for contracts: the day after the last ended
                        // period, otherwise sqlDate.
                        if (date2 != null) {
                            date2 = TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(date2)));
                        } else {
                            date2 = sqlDate;
                        }

                        String title = rs.getString("title");

                        getLogger().info("Set contract object "+title+" status "+defaultStatus+" from "+TimeUtils.formatDate(date2));

                        psSetStatus.setInt(1, defaultStatus);
                        psSetStatus.setDate(2, date2);
                        psSetStatus.setInt(3, objectId);
                        psSetStatus.executeUpdate();

                        ContractStatus status = new ContractStatus()
                                .setDateFrom(date2)
                                .setContractId(contractId)
                                .setObjectId(objectId)
                                .setStatus(-1);

                        EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
                        EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
                    }
                }
            }
        }
        finally {
            // Dropping in finally frees the name on this connection whether or not the phases
            // succeeded. Errors from the drop are ignored.
            try {
                ServerUtils.dropExistTable(con, TEMP_TABLE_NAME);
            } catch (Exception e) {}
        }
    }
}
