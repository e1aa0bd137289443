/*
 * Runs as a scheduled billing task that walks every contract and moves its status, stored as a
 * list parameter, through a chain of codes driven by balance and elapsed time. initTask parses the
 * status list id, five status codes, two date parameter ids and two periods from task setup.
 * executeTask then prepares shared update, insert and delete statements held in fields and queries
 * each contract with its status and two start dates. For each contract it calls changeStatus,
 * changeDateParam and resetDates, which rely on those fields being prepared first. A contract
 * below its limit goes from no status or ON to CALL, then to WAIT once the call period elapses,
 * then to TO_OFF once the wait period elapses; one at or above its limit returns to ON with its
 * dates cleared.
 */
package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ContractMonitor extends TaskBase
{

    /**
     * Five status codes read from status.list in the order call:wait:to_off:off:on; all stay 0
     * until initTask succeeds.
     */
    private int CALL = 0;
    private int WAIT = 0;
    private int TO_OFF = 0;
    private int OFF = 0;
    private int ON = 0;
    /**
     * statusListID is the list parameter holding the status code; the other two ids are date
     * parameters recording when CALL and WAIT began.
     */
    private int statusListID = 0;
    private int callStartDateID = 0;
    private int waitStartDateID = 0;
    private IntervalChecker callIch;
    private IntervalChecker waitIch;

    /**
     * Prepared once per run in executeTask on its pooled connection and shared with the helper
     * methods, so those helpers can only work during executeTask.
     */
    private PreparedStatement psUpdateStatus;
    private PreparedStatement psInsertStatus;
    private PreparedStatement psUpdateDateParameter;
    private PreparedStatement psInsertDateParameter;
    private PreparedStatement psDeleteDateParameter;

    public ContractMonitor()
    {
    }

    @Override
    public String getDescription()
    {
        return defaultDescription + "Задача мониторинга договоров.";
    }

    @Override
    protected boolean initTask()
    {
        // Expected format is "id;call:wait:to_off:off:on", for example "12;1:2:3:4:5" gives
        // statusListID 12, CALL 1 and ON 5; any missing or malformed part logs an error and
        // returns false.
        String statusList = taskSetup.get("status.list", null);
        if (statusList != null && statusList.length() != 0) {
            String[] id_values = statusList.split(";");
            if (id_values.length != 2) {
                getLogger().error("Wrong param status.list. Mast be id;call:wait:to_off:off:on");
                return false;
            }
            statusListID = Utils.parseInt(id_values[0].trim(), -1);
            if (statusListID < 0) {
                getLogger().error("Wrong status list param id!");
                return false;
            }
            String[] codes = id_values[1].split(":");
            if (codes.length != 5) {
                getLogger().error("You must define 5 values for status list param!");
                return false;
            }

            CALL = Utils.parseInt(codes[0].trim(), -1);
            WAIT = Utils.parseInt(codes[1].trim(), -1);
            TO_OFF = Utils.parseInt(codes[2].trim(), -1);
            OFF = Utils.parseInt(codes[3].trim(), -1);
            ON = Utils.parseInt(codes[4].trim(), -1);
            // Codes are parsed with default -1, so a non-numeric code is rejected here, while zero
            // is accepted.
            if (CALL < 0 || WAIT < 0 || TO_OFF < 0 || OFF < 0 || ON < 0) {
                getLogger().error("List param values must be positive integer!");
                return false;
            }

            // Both date parameter ids default to -1 and are rejected, so the task fails to start
            // unless they are set.
            callStartDateID = taskSetup.getInt("call.start.date", -1);
            if (callStartDateID < 0) {
                getLogger().error("Wrong call.start.date!");
                return false;
            }
            waitStartDateID = taskSetup.getInt("wait.start.date", -1);
            if (waitStartDateID < 0) {
                getLogger().error("Wrong wait.start.date!");
                return false;
            }

            // Periods default to "3d", three days, and are parsed by IntervalChecker.
            String periodCall = taskSetup.get("period.call", "3d");
            getLogger().debug("Create call interval checker for period.call=" + periodCall);
            callIch = new IntervalChecker(periodCall);

            String periodWait = taskSetup.get("period.wait", "3d");
            getLogger().debug("Create wait interval checker for period.wait=" + periodWait);
            waitIch = new IntervalChecker(periodWait);
        } else {
            getLogger().error("Wrong param status.list");
            return false;
        }
        return true;
    }

    @Override
    protected void executeTask()
    {
        try (Connection con = setup.getDBConnectionFromPool();
                BalanceUtils bu = new BalanceUtils(con)) {
            // pid, the third parameter, is fixed to statusListID once, so each later call only
            // binds val and cid.
            String q = "UPDATE contract_parameter_type_7 SET val=? WHERE cid=? AND pid=?";
            psUpdateStatus = con.prepareStatement(q);
            psUpdateStatus.setInt(3, statusListID);

            q = "INSERT INTO contract_parameter_type_7 (val, cid, pid) VALUES (?, ?, ?)";
            psInsertStatus = con.prepareStatement(q);
            psInsertStatus.setInt(3, statusListID);

            // The date statements bind pid before cid, unlike the status statements, which bind
            // cid then pid.
            q = "UPDATE contract_parameter_type_6 SET val=? WHERE pid=? AND cid=?";
            psUpdateDateParameter = con.prepareStatement(q);

            q = "INSERT INTO contract_parameter_type_6 (val, pid, cid) VALUES (?, ?, ?)";
            psInsertDateParameter = con.prepareStatement(q);

            q = "DELETE FROM contract_parameter_type_6 WHERE pid=? AND cid=?";
            psDeleteDateParameter = con.prepareStatement(q);

            long time = System.currentTimeMillis();
            StringBuffer query = new StringBuffer(300);
            // Left joins keep contracts with no status or no start dates; JDBC getInt then yields
            // 0 for the missing status and getDate yields null for missing dates.
            query.append("SELECT t1.id, t1.mode, t1.closesumma, t1.title, t2.val, t3.val, t4.val");
            query.append(" FROM contract AS t1");
            query.append(" LEFT OUTER JOIN contract_parameter_type_7 AS t2");
            query.append(" ON t1.id=t2.cid AND t2.pid=").append(statusListID);
            query.append(" LEFT OUTER JOIN contract_parameter_type_6 AS t3");
            query.append(" ON t1.id=t3.cid AND t3.pid=").append(callStartDateID);
            query.append(" LEFT OUTER JOIN contract_parameter_type_6 AS t4");
            query.append(" ON t1.id=t4.cid AND t4.pid=").append(waitStartDateID);
            try (PreparedStatement ps = con.prepareStatement(query.toString());
                    ResultSet rs = ps.executeQuery()) {
                getLogger().info("Query time " + (System.currentTimeMillis() - time));
                int contractId = 0, mode = 0, limit = 0, status = 0;
                // Declared outside the loop and overwritten for every row; now is taken once so
                // all contracts are compared against the same moment.
                Calendar callStart = null, waitStart = null;
                float balance = 0.f;
                String title = null;
                Calendar now = new GregorianCalendar();
                while (rs.next()) {
                    contractId = rs.getInt(1);
                    mode = rs.getInt(2);
                    limit = rs.getInt(3);
                    title = rs.getString(4);
                    status = rs.getInt(5);
                    callStart = TimeUtils.convertDateToCalendar(rs.getDate(6));
                    waitStart = TimeUtils.convertDateToCalendar(rs.getDate(7));

                    getLogger().debug("Processing {}", title);
                    getLogger().debug("Status: {}", status);
                    // Contracts already at OFF or TO_OFF, or with mode 0, are left untouched; a
                    // status of 0 means no status row exists.
                    if (status == OFF || status == TO_OFF || mode == 0) {
                        getLogger().debug("Contract is OFF or TO_OFF or credit mode.");
                        continue;
                    }
                    // Balance is taken at now and compared to closesumma read as an int; a balance
                    // equal to the limit counts as OK.
                    balance = bu.getBalance(now.getTime(), contractId).floatValue();
                    boolean balanceOk = (balance >= limit);
                    if (balanceOk) {
                        getLogger().debug("Balance is OK.");
                        // Dates are cleared on every OK pass even when the status stays;
                        // changeStatus to ON then clears them a second time.
                        resetDates(contractId);
                        if (status == 0 || status == ON) {
                            continue;
                        }
                        getLogger().debug("Seting status to ON");
                        changeStatus(contractId, ON);
                    } else {
                        getLogger().debug("Balance is NOT OK.");
                        // Entering CALL stamps the call start date with today, which the CALL
                        // branch later measures from.
                        if (status == 0 || status == ON) {
                            getLogger().debug("Setting status to CALL");
                            changeStatus(contractId, CALL);
                            changeDateParam(TimeUtils.convertCalendarToSqlDate(now), callStartDateID, contractId);
                            continue;
                        }
                        if (status == CALL) {
                            getLogger().debug("Processing in CALL status.");
                            // Without a recorded call start date the contract stays in CALL on
                            // every run; the WAIT branch behaves the same with its date.
                            if (callStart != null) {
                                if (callIch.checkInterval(callStart, now)) {
                                    getLogger().debug("Switch to WAIT");
                                    changeStatus(contractId, WAIT);
                                    changeDateParam(TimeUtils.convertCalendarToSqlDate(now),
                                            waitStartDateID, contractId);
                                }
                            }
                            continue;
                        }
                        if (status == WAIT) {
                            getLogger().debug("Processing WAIT status.");
                            if (waitStart != null) {
                                // For example with period.wait "3d" and a wait start date whose
                                // daysDelta to now is 3 or more, the contract moves to TO_OFF, and
                                // later runs skip it at the first check.
                                if (waitIch.checkInterval(waitStart, now)) {
                                    getLogger().debug("Switch TO_OFF");
                                    changeStatus(contractId, TO_OFF);
                                }
                            }
                            // A status matching none of the configured codes falls through all
                            // branches and is left as is.
                            continue;
                        }

                    }
                }
            }

        } catch (Exception ex) {
            // Any exception, including an SQLException from changeStatus or changeDateParam, stops
            // processing of the remaining contracts and is stored in error.
            logError(ex);
            error = ex;
        }
    }

    /**
     * Upserts a date parameter: tries UPDATE first and INSERTs only when no row matched, so an
     * existing row is overwritten rather than duplicated.
     */
    private void changeDateParam(Date value, int pid, int contractId) throws SQLException
    {
        psUpdateDateParameter.setDate(1, value);
        psUpdateDateParameter.setInt(2, pid);
        psUpdateDateParameter.setInt(3, contractId);
        if (psUpdateDateParameter.executeUpdate() == 0) {
            psInsertDateParameter.setDate(1, value);
            psInsertDateParameter.setInt(2, pid);
            psInsertDateParameter.setInt(3, contractId);
            psInsertDateParameter.executeUpdate();
        }
    }

    /**
     * Same update-then-insert pattern for the status value; switching to ON also deletes both
     * start dates so a later drop below the limit starts timing afresh.
     */
    private void changeStatus(int contractId, int status) throws SQLException
    {
        psUpdateStatus.setInt(1, status);
        psUpdateStatus.setInt(2, contractId);
        if (psUpdateStatus.executeUpdate() == 0) {
            psInsertStatus.setInt(1, status);
            psInsertStatus.setInt(2, contractId);
            psInsertStatus.executeUpdate();
        }
        if (status == ON) {
            resetDates(contractId);
        }
    }

    /**
     * Deletes both call and wait start dates for the contract; errors are logged and swallowed so
     * a failed delete does not stop the run.
     */
    private void resetDates(int contractId)
    {
        getLogger().debug("Reset dates..");
        try {
            psDeleteDateParameter.setInt(1, callStartDateID);
            psDeleteDateParameter.setInt(2, contractId);
            psDeleteDateParameter.executeUpdate();
            psDeleteDateParameter.setInt(1, waitStartDateID);
            psDeleteDateParameter.setInt(2, contractId);
            psDeleteDateParameter.executeUpdate();
        } catch (Exception ex) {
            logError(ex);
        }
    }

    @Override
    public List<TaskParameter> taskParameters()
    {
        // Declares the five setup keys with defaults matching the fallbacks in initTask; the empty
        // status.list and the -1 ids are rejected there.
        List<TaskParameter> taskParameters = super.taskParameters();

        taskParameters.add(new TaskParameter().setKey("status.list").setTitle("status.list").setDefaultValue(""));
        taskParameters.add(new TaskParameter().setKey("call.start.date").setTitle("call.start.date").setDefaultValue("-1"));
        taskParameters.add(new TaskParameter().setKey("wait.start.date").setTitle("wait.start.date").setDefaultValue("-1"));
        taskParameters.add(new TaskParameter().setKey("period.call").setTitle("period.call").setDefaultValue("3d"));
        taskParameters.add(new TaskParameter().setKey("period.wait").setTitle("period.wait").setDefaultValue("3d"));

        return taskParameters;
    }

    /**
     * Parses a period like "3d" or "2m" into a count and a unit and tests whether two calendars
     * are at least that far apart; as an inner class it logs through the task's getLogger.
     */
    class IntervalChecker
    {

        private static final int DAYS = 1, MONTHS = 2;
        private int col = 0;
        private int type = 0;

        public IntervalChecker(String reference)
        {
            int size = reference.length();
            StringBuffer numberPart = new StringBuffer();
            StringBuffer charPart = new StringBuffer();
            // Digits and other characters are collected separately wherever they appear, so "3d",
            // "d3" and "3 d" all yield count 3 and unit d.
            for (int i = 0; i < size; ++i) {
                char ch = reference.charAt(i);
                if (Character.isDigit(ch)) {
                    numberPart.append(ch);
                } else {
                    charPart.append(ch);
                }
            }
            col = Utils.parseInt(numberPart.toString(), 0);
            String typeDef = charPart.toString().trim();
            if (typeDef.equals("d")) {
                type = DAYS;
            } else if (typeDef.equals("m")) {
                type = MONTHS;
            } else {
                // An unknown unit only logs an error; type stays 0.
                getLogger().error("Incorrect interval type: " + typeDef + " must be d or m ");
            }
        }

        public boolean checkInterval(Calendar fromTime, Calendar toTime)
        {
            int delta = 0;
            // With type 0 no branch runs and delta stays 0, so the check passes only when col is 0
            // or less.
            switch (type) {
                case DAYS: {
                    delta = TimeUtils.daysDelta(fromTime, toTime);
                    break;
                }
                case MONTHS: {
                    delta = TimeUtils.monthsDelta(fromTime, toTime);
                    break;
                }
            }
            // True once the day or month delta from TimeUtils reaches col, e.g. col 3 and a delta
            // of 3 returns true.
            return (delta >= col);
        }
    }

}
