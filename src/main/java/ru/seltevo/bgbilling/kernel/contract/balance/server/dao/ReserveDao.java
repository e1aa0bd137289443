/*
 * Stores contract reserves (amounts set aside from a balance) and their per-contract totals, and
 * applies those totals to a displayed balance. New reserves are inserted with a creation time of
 * NOW(), and a job is scheduled to close each one at its end date. recalculationSumReserve writes
 * the total table, and both getReserveSum and getBalanceWithReserve read from it, so totals stay
 * as old as the last recalculation. Other methods query the reserve rows directly by contract,
 * period or date.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.dao;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

public class ReserveDao extends AbstractIdDao<Reserve> {
    /**
     * The table holding one precomputed reserve total per contract. It is written by
     * recalculationSumReserve and read by getReserveSum.
     */
    private static final String TABLE_RESERVE_TOTAL = " contract_reserve_total ";

    private static final Logger logger = LogManager.getLogger();

    /**
     * Read once when the class loads. When it is false, getBalanceWithReserve returns the balance
     * unchanged.
     */
    public static final boolean flagReserve;

    static {
        boolean _flagReserve = false;
        // Any failure while reading the setting is logged and leaves the flag false, so class
        // loading still succeeds.
        try {
            _flagReserve = Setup.getSetup().getBoolean("contract.balance.reserve.influenceToBalance", false);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
        flagReserve = _flagReserve;
    }

    public ReserveDao(Connection con) {
        super(con, " contract_reserve ");
    }

    /**
     * Проверка типа резерва на использование в системе
     */
    public boolean isUseReserveType(int reserveTypeId) throws SQLException {
        // Returns true if at least one reserve row uses the given type. An SQL error is thrown,
        // not reported as true.
        boolean result = true;
        String query = "SELECT * FROM " + tableName + " WHERE typeId=" + reserveTypeId;
        try (PreparedStatement ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();) {
            result = false;
            if (rs.next()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Добавить/обновить информацию о сохраненном резерве
     */
    @Override
    protected void updateImpl(Reserve reserve) throws SQLException {
        // An id below 1 means the reserve is new. Existing reserves take the update branch, which
        // changes only type, comment and sum. Their end date and scheduled job stay as they are.
        if (reserve.getId() < 1) {
            // The column order is id (0), cid, typeId, sum, dateCreate=NOW(), dateTo, dateClose
            // and comment.
            String query = "INSERT INTO " + tableName + " VALUES ( 0, ?, ?, ?, NOW(), ?, ?, ? )";
            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, reserve.getContractId());
                ps.setInt(2, reserve.getTypeId());
                ps.setBigDecimal(3, reserve.getSum());
                ps.setTimestamp(4, reserve.getPeriod() != null ?
                        TimeUtils.convertDateToTimestamp(reserve.getPeriod().getDateTo()) : null);
                ps.setTimestamp(5, null);
                ps.setString(6, reserve.getComment());

                ps.executeUpdate();
                // The insert is committed before the job is scheduled. If scheduling throws, the
                // reserve row stays saved without a closing job.
                con.commit();

                reserve.setId(ServerUtils.lastInsertId(ps));

                // The closing job is scheduled only when the reserve has an end date. Reserves
                // without one stay open until they are closed explicitly.
                if (reserve.getPeriod() != null && reserve.getPeriod().getDateTo() != null) {
                    addReservJob(reserve.getPeriod().getDateTo(), reserve.getId());
                }
            }
        } else {
            String query = "UPDATE" + tableName + "SET typeId=?, comment=?, sum=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, reserve.getTypeId());
                ps.setString(2, reserve.getComment());
                ps.setBigDecimal(3, reserve.getSum());
                ps.setInt(4, reserve.getId());

                ps.executeUpdate();
            }
        }
    }

    /**
     * Получить список резервов контракта за указанный период
     */
    public List<Reserve> getReserveList(int contractId, Period period, int reserveMembers) throws SQLException {
        // The reserveMembers value is passed to ContractUtils to choose which related contracts
        // are included. A null id string yields an empty list.
        String cids = ContractUtils.getCidsStringForQuery(contractId, reserveMembers, con);
        if (cids == null) {
            return new ArrayList<>();
        }
        String query = "SELECT cr.id,cr.cid,cr.typeId,cr.sum,cr.dateCreate,cr.dateTo,cr.dateClose,cr.comment" +
                " FROM " + "  " + tableName + " cr WHERE cid IN(" + cids + ")";

        // With a period, a reserve is kept if the period start is null, or if it was closed or
        // ends on or after the start, or if it has neither date. It must also have been created on
        // or before the period end, unless that end is null. Example: for a period from the 1st to
        // the 31st, a reserve created on the 5th and closed on the 10th is kept, and one closed
        // the previous month is dropped.
        if (period != null) {
            query += " AND (? IS NULL OR(cr.dateClose IS NOT NULL AND cr.dateClose>=?) OR(cr.dateTo IS NOT NULL AND cr.dateTo>=?) OR(cr.dateClose IS NULL AND cr.dateTo IS NULL)" +
                    " )" +
                    " AND (? IS NULL OR cr.dateCreate<=?)";
        }

        query += " ORDER BY cr.dateCreate";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            if (period != null) {
                // The parameter order matches the placeholders: three for the period start, then
                // two for the period end.
                ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(3, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
                ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(period.getDateTo()));
                ps.setTimestamp(5, TimeUtils.convertDateToTimestamp(period.getDateTo()));
            }

            return getListFromRS(ps.executeQuery());
        }
    }

    /**
     * Закрыть указанный резерв
     */
    public boolean closeReserve(int reserveId) throws SQLException {
        boolean result = false;
        // The check yields true only when the id matches a row whose dateClose is still null. A
        // missing or already closed reserve leaves the result false, and nothing is updated.
        String query = "SELECT if (cr.dateClose IS NULL AND COUNT(*)=1, TRUE, FALSE ) as result FROM " + tableName + " cr WHERE id=" + reserveId;
        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery();) {
            if (rs.next()) {
                result = rs.getBoolean("result");
            }
        }
        if (result) {
            query = "UPDATE " + tableName + " SET dateClose=NOW() WHERE id=" + reserveId;
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.executeUpdate();
            }
            con.commit();
        }
        return result;
    }

    /**
     * Получить сумму заморозки контракта на данный момент
     */
    public BigDecimal getReserveSum(int contractId) throws SQLException {
        // Reads the stored total, not the reserve rows. Zero is returned when the contract has no
        // total row.
        BigDecimal sum = new BigDecimal(0);
        String query = "SELECT sum FROM " + " " + TABLE_RESERVE_TOTAL + " " + " WHERE cid=" + contractId;
        try (PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                sum = rs.getBigDecimal("sum");
            }
        }
        return sum;
    }

    /**
     * Сумма резервов на указанную дату
     *
     * @param contractId - контракт, для которого выбираются резервы
     * @param date - дата, на которую считается сумма
     */
    public BigDecimal getReserveSumByDate(int contractId, Date date) throws SQLException {
        BigDecimal sum = new BigDecimal(0);
        // The value 2 is passed to ContractUtils as the contract selector. A reserve counts if it
        // was created by the date and was not closed before it.
        String cids = ContractUtils.getCidsStringForQuery(contractId, 2, con);
        if (cids == null) {
            return sum;
        }
        String query = "SELECT SUM(sum) as sum FROM " + tableName + " WHERE cid IN (" + cids + ") AND dateCreate<=? AND (dateClose IS NULL OR dateClose>=?)";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(date));
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(date));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    sum = rs.getBigDecimal("sum");
                }
            }
        }
        // SUM over no rows gives SQL NULL, so it is mapped to zero.
        return sum == null ? BigDecimal.ZERO : sum;
    }

    /**
     * Пересчитать сумму резервов для контракта и всех подчиненных
     */
    public void recalculationSumReserve(int contractId) throws Exception {
        // Adds up the reserves active now: created no later than NOW() and not closed, or closing
        // after NOW(). It then writes the result to the total table.
        try (ContractDao dao = new ContractDao(con, 0);) {
            Contract contract = dao.get(contractId);

            BigDecimal sum = BigDecimal.ZERO;
            String query1 = "SELECT SUM(sum) as sum FROM" + tableName + "WHERE cid=" + contractId + " AND dateCreate<=NOW() AND (dateClose IS NULL OR dateClose>NOW() )";
            try (PreparedStatement ps = con.prepareStatement(query1);
                    ResultSet rs = ps.executeQuery();) {
                if (rs.next()) {
                    sum = rs.getBigDecimal("sum") == null ? BigDecimal.ZERO : rs.getBigDecimal("sum");
                }
            }
            // For a super contract, active reserves of subcontracts with sub_mode 0 are added.
            // Example: own 100 plus subcontract reserves of 30 and 20 stores 150.
            if (contract.isSuper()) {
                String query2 = "SELECT SUM(cr.sum) as subSum FROM" + tableName + "cr LEFT JOIN contract c ON c.id=cr.cid " +
                        "WHERE c.scid=" + contractId + " AND c.sub_mode=? " +
                        "AND dateCreate<=NOW() AND (dateClose IS NULL OR dateClose>NOW())";
                try (PreparedStatement ps = con.prepareStatement(query2)) {
                    ps.setInt(1, 0);
                    try (ResultSet rs = ps.executeQuery();) {
                        if (rs.next()) {
                            sum = sum.add((rs.getBigDecimal("subSum") == null ? BigDecimal.ZERO : rs.getBigDecimal("subSum")));
                        }
                    }
                }
            }
            // An upsert creates the contract's total row on first use and overwrites it
            // afterwards.
            String query3 = "INSERT INTO " + " " + TABLE_RESERVE_TOTAL + " " + " SET cid=" + contractId + ", sum=?" +
                    " ON DUPLICATE KEY UPDATE sum=?";
            try (PreparedStatement ps = con.prepareStatement(query3)) {
                ps.setBigDecimal(1, sum);
                ps.setBigDecimal(2, sum);
                ps.executeUpdate();
            }

            // A dependent subcontract also recalculates its super contract, so the parent total
            // includes this change.
            if (contract.isDependSub()) {
                recalculationSumReserve(contract.getSuperContractId());
            }
        }
    }

    /**
     * Получить сумму длс отображения пользователю с учетом влияния резерва
     */
    @Deprecated
    public BigDecimal getBalanceWithReserve(Contract contract, BigDecimal balance, Calendar calendar) throws SQLException {
        return getBalanceWithReserve(contract, balance, TimeUtils.convertDateToLocalDate(calendar.getTime()));
    }

    /**
     * The reserve is subtracted only when the flag is on and the date falls in the current
     * calendar month. A dependent subcontract uses its super contract's stored total. Example:
     * balance 500 with total 150 gives 350.
     */
    public BigDecimal getBalanceWithReserve(Contract contract, BigDecimal balance, LocalDate localDate) throws SQLException {
        if (flagReserve) {
            LocalDate now = LocalDate.now();

            // резерв учитывается только для текущего месяца
            if (now.getYear() == localDate.getYear()
                    && now.getMonthValue() == localDate.getMonthValue()) {
                if (contract.isDependSub()) {
                    return balance.subtract(getReserveSum(contract.getSuperContractId()));
                } else {
                    return balance.subtract(getReserveSum(contract.getId()));
                }
            }
        }
        return balance;
    }

    @Override
    protected Reserve getFromRS(ResultSet rs) throws SQLException {
        // The period runs from the creation time to the end date. The end date may be null.
        return new Reserve()
                .setId(rs.getInt("id"))
                .setContractId(rs.getInt("cid"))
                .setTypeId(rs.getInt("typeId"))
                .setPeriod(new PeriodWithTime(rs.getTimestamp("dateCreate"), rs.getTimestamp("dateTo")))
                .setDateClose(rs.getTimestamp("dateClose"))
                .setSum(rs.getBigDecimal("sum"))
                .setComment(rs.getString("comment"))
         ;
    }

    private void addReservJob(Date date, int reserveId) {
        // The job goes to the "reserve" scheduler. The reserve id is passed as a string parameter
        // that ReserveJob reads back, and scheduler errors are rethrown as BGRuntimeException.
        JobScheduler jobExecutor = JobScheduler.getInstance("reserve", 0);

        HashMap<String, String> map =  new HashMap<>();
        map.put("reserveId", Integer.toString(reserveId));

        try {
            jobExecutor.schedule(ReserveJob.class, new ParameterMap.DefaultParameterMap(map), date);
        } catch (Exception ex) {
            throw new BGRuntimeException(ex);
        }
    }
}
