/*
 * Reads, writes and deletes contract payments in contract_payment over one JDBC connection
 * supplied by the caller. Each row is mapped to a Payment by getPaymentFromRs. Deleting copies
 * rows into contract_payment_deleted before removing them, so a deleted payment remains as an
 * archive row. zeroBalancePayment uses BalanceUtils to read the balance, posts a compensating
 * payment through updatePayment, and then asks BalanceUtils to update the balance. The deprecated
 * overloads at the end only adapt Calendar or String arguments and delegate to the current
 * methods.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 *
 * PaymentManager - класс для работы с платежами контракта в таблицах contract_payment и contract_payment_deleted
 *
 *
 */
public class PaymentManager {

    private static final String TABLE_CONTRACT_PYAMENT = "contract_payment";
    private static final String TABLE_CONTRACT_PYAMENT_DELETED = "contract_payment_deleted";

    /**
     * The caller owns this connection. No method here commits, rolls back or closes it, so the
     * creator of the manager sets the transaction boundaries.
     */
    private Connection con;

    public PaymentManager(Connection con) {
        this.con = con;
    }

    /**
     * A null period leaves only the contract filter, so every payment of the contract comes back
     * ordered by date.
     */
    public List<Payment> getPaymentList(int contractId) throws SQLException {
        return getPaymentList(contractId, null);
    }

    /**
     * Метод возвращает список платежей по контракту за период
     *
     * @param contractId
     * @param period ru.seltevo.common.model.Period с полями dateFrom и dateTo. Если не заполнено dateFrom - берем с начала, если не заполнено dateTo - до конца,
     * если поля не заполнено целиком или оно null вернем всё
     * @return List<Payment> - список платежей, вообще может быть пустым
     * @throws SQLException
     */
    public List<Payment> getPaymentList(int contractId, Period period) throws SQLException {
        final List<Payment> result = new ArrayList<>();

        // Bind position counter. It advances only for placeholders that were actually appended, so
        // the bind steps below must test the same conditions in the same order as the clauses
        // above.
        int index = 1;
        String query = "SELECT * FROM " + TABLE_CONTRACT_PYAMENT + " WHERE cid=?";
        if (period != null) {
            if (period.getDateFrom() != null) {
                query += " AND dt>=?";
            }
            if (period.getDateTo() != null) {
                query += " AND dt<?";
            }
        }
        query += " ORDER BY dt";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            // contractId always takes position 1. The optional date bounds take 2, and 3 when both
            // are present.
            ps.setInt(index++, contractId);

            if (period != null && period.getDateFrom() != null) {
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
            }

            if (period != null && period.getDateTo() != null) {
                // The upper bound is the following day with a strict "<", which makes dateTo
                // inclusive. A period ending on day D yields dt < D+1, which keeps payments dated
                // D.
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(TimeUtils.getNextDay(period.getDateTo())));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getPaymentFromRs(rs));
                }
            }
        }
        // The result is empty rather than null when nothing matches.
        return result;
    }

    /**
     * Метод сохраняет или обновляет платеж
     *
     * @param payment
     * @throws BGException
     */
    public void updatePayment(Payment payment) throws BGException {
        try {
            if (payment != null) {
                // A negative id marks a payment not stored yet. An id of zero or above takes the
                // UPDATE branch and is treated as an existing row.
                if (payment.getId() < 0) {
                    String query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT + " (dt, cid, pt, uid, summa, comment) VALUES (?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
                        ps.setDate(1, TimeUtils.convertDateToSqlDate(payment.getDate()));
                        ps.setInt(2, payment.getContractId());
                        ps.setInt(3, payment.getTypeId());
                        ps.setInt(4, payment.getUserId());
                        ps.setBigDecimal(5, payment.getSum());
                        ps.setString(6, payment.getComment());
                        ps.executeUpdate();
                        // The generated key is written back into the caller's Payment. A second
                        // call with the same object therefore updates instead of inserting again.
                        payment.setId(ServerUtils.lastInsertId(ps));
                    }
                } else {
                    String query = "UPDATE " + TABLE_CONTRACT_PYAMENT + " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
                    try (PreparedStatement ps = con.prepareStatement(query)) {
                        ps.setDate(1, TimeUtils.convertDateToSqlDate(payment.getDate()));
                        ps.setInt(2, payment.getContractId());
                        ps.setInt(3, payment.getTypeId());
                        ps.setInt(4, payment.getUserId());
                        ps.setBigDecimal(5, payment.getSum());
                        ps.setString(6, payment.getComment());
                        // The id is the seventh placeholder, after the six column values in the
                        // same order as the INSERT.
                        ps.setInt(7, payment.getId());
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            // JDBC failures are rethrown wrapped in BGException. A null payment does nothing.
            throw new BGException(e);
        }
    }

    /**
     * Метод возвращает платёж по id. Если не находит, выходит null
     *
     * @param id
     * @return
     * @throws BGException
     */
    public Payment getPaymentById(int id) throws BGException {
        try {
            // Stays null when no row has this id.
            Payment result = null;
            String query = "SELECT * FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        result = getPaymentFromRs(rs);
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Метод удаляет платеж, перенося его в таблицу удалённых платежей.
     *
     * @param id - id платежа
     * @return - true если реально удалился платеж
     * @throws BGException
     */
    public boolean deletePayment(int id) throws BGException {
        // The copy into the deleted table must run before the DELETE, because afterwards the
        // SELECT would find nothing to archive.
        try {
            // INSERT ... SELECT * depends on both tables having the same columns in the same
            // order.
            String query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT_DELETED + " SELECT * FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }

            query = "DELETE FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id=?";
            boolean result;
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, id);
                // The result reflects only the DELETE count. For an unknown id it is false, and
                // the archive and lm statements touch zero rows.
                result = ps.executeUpdate() > 0;
            }

            // сброс времени изменения у перенесённой записи
            query = "UPDATE " + TABLE_CONTRACT_PYAMENT_DELETED + " SET lm=null WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /** Метод, устанавливающий обнуление баланса
     *
     * @param date
     * @param contractId
     * @param paymentTypeId
     * @throws BGException
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId) throws BGException {
        // Delegates with a fixed comment text for the virtual payment.
        zeroBalancePayment(date, contractId, paymentTypeId, "Виртуальный платеж для обнуления баланса");
    }

    /** Метод вносит платёж для обнуления баланса
     * @param date
     * @param contractId
     * @param paymentTypeId
     * @param paymentComment - платёж будет внесен с этим коментарием
     * @throws BGException
     */
    public void zeroBalancePayment(Date date, int contractId, int paymentTypeId, String paymentComment) throws BGException {
        // A null date makes the call a no-op.
        if (date != null) {
            try (BalanceUtils bu = new BalanceUtils(con)) {
                BigDecimal balance = bu.getBalance(date, contractId);
                // Only a negative balance produces a payment. A zero or positive balance leaves
                // the contract untouched.
                if (balance.compareTo(BigDecimal.ZERO) < 0) {
                    // Example: a balance of -150.00 on that date gives a payment of 150.00, which
                    // brings the balance to zero.
                    BigDecimal delta = balance.abs();
                    Payment payment = new Payment()
                            .setTypeId(paymentTypeId)
                            .setContractId(contractId)
                            .setDate(date)
                            .setSum(delta)
                            .setComment(paymentComment)
                            .setUserId(0);
                    // Stored through updatePayment, which inserts or updates according to the new
                    // object's id. The user id is set to 0 explicitly.
                    updatePayment(payment);
                    // The balance update is requested only after the payment has been written.
                    bu.updateBalance(date, contractId);
                }
            }
        }
    }

    /**
     * Columns are read by name, so SELECT * results are mapped regardless of column order. lm
     * becomes the payment's time of change.
     */
    private Payment getPaymentFromRs(ResultSet rs) throws SQLException {
        Payment payment = new Payment();
        payment.setId(rs.getInt("id"));
        payment.setContractId(rs.getInt("cid"));
        payment.setComment(rs.getString("comment"));
        payment.setDate(rs.getDate("dt"));
        payment.setTypeId(rs.getInt("pt"));
        payment.setSum(rs.getBigDecimal("summa"));
        payment.setUserId(rs.getInt("uid"));
        payment.setTimeChange(rs.getTimestamp("lm"));
        return payment;
    }

    /**
     * Проверяет, что список id состоит только из целых чисел через запятую
     */
    private static void checkIdList(String idList) throws SQLException {
        // Accepts one or more optionally negative integers separated by commas, with optional
        // whitespace, e.g. " 5, -2,17 ". Inputs such as "5;6" or "5," throw SQLException before
        // any SQL is built.
        if (!idList.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")) {
            throw new SQLException("Invalid id list: " + idList);
        }
    }

    /**
     * Returns payment list by id`s
     * @param idList
     * @return
     * @throws java.sql.SQLException
     */
    public List<Payment> getPaymentsById(String idList) throws SQLException {
        List<Payment> result = new ArrayList<>();
        // When Utils.isBlankString reports the list blank, an empty result is returned without
        // querying.
        if (Utils.isBlankString(idList))
            return result;
        checkIdList(idList);

        // The list is concatenated into the IN clause rather than bound, which is why checkIdList
        // runs first. For example, "3,7" gives WHERE id IN (3,7).
        String query = "SELECT * FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id IN (" + idList + ")";
        try (PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(getPaymentFromRs(rs));
            }
        }

        return result;
    }

    /**
     * Deletes payment list by id`s
     * @param idList
     * @throws SQLException
     */
    public void deletePaymentsById(String idList) throws SQLException {
        if (Utils.isEmptyString(idList)) {
            return;
        }
        checkIdList(idList);

        // Same archive-then-delete order as deletePayment. Here lm on the archived rows is not
        // reset, and the number of deleted rows is not returned.
        String query = "INSERT INTO " + TABLE_CONTRACT_PYAMENT_DELETED + " SELECT * FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id IN (" + idList + ")";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.executeUpdate();
        }

        query = "DELETE FROM " + TABLE_CONTRACT_PYAMENT + " WHERE id IN (" + idList + ")";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.executeUpdate();
        }
    }

    @Deprecated
    public void zeroBalancePayment(Calendar date, int contractId, int paymentTypeId) throws BGException {
        // A null Calendar makes the call a no-op. Otherwise its instant is passed on as a Date.
        if (date != null)
            zeroBalancePayment(date.getTime(), contractId, paymentTypeId);
    }

    @Deprecated
    public List<Payment> getPaymentList(int contractId, Calendar date1, Calendar date2) throws SQLException {
        // Both Calendars go into a Period, so getPaymentList applies the same inclusive-end-day
        // rule to date2.
        Period period = new Period();
        period.setDateFrom(TimeUtils.convertCalendarToDate(date1));
        period.setDateTo(TimeUtils.convertCalendarToDate(date2));
        return getPaymentList(contractId, period);
    }

    @Deprecated
    public void updatePayment(String id, Payment payment) throws BGException {
        if (payment != null) {
            // An id that Utils.parseInt cannot read gets the default -1, which updatePayment
            // treats as a new payment to insert.
            payment.setId(Utils.parseInt(id, -1));
            updatePayment(payment);
        }
    }

    /**
     * Same lookup as getPaymentById, kept under the older name.
     */
    @Deprecated
    public Payment getPaymentByID(int id) throws BGException {
        return getPaymentById(id);
    }

}
