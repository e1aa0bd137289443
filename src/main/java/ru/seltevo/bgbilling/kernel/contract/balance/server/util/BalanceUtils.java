/*
 * Keeps a per-contract, per-month balance table (contract_balance, keyed by cid, yy and mm) in
 * step with payments, charges and account rows, and reads balances back from it. Each month row
 * holds four sums: summa2 from contract_payment, summa4 from contract_charge, summa3 from rounded
 * contract_account amounts, and summa1, which the transit methods fill with the previous existing
 * month's closing value summa1 + summa2 - summa3 - summa4. Every writer first updates or inserts
 * the month row, then pushes the new closing value forward through all later existing months, so
 * the order of those two steps matters. Some writers publish a ContractBalanceChangedEvent for the
 * month they rewrote. All SQL runs on the connection given to the constructor, apart from the
 * first statements of setAccount, which use the connection passed to it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.util;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class BalanceUtils
    extends BGLogger
    implements AutoCloseable
{
    /**
     * Table interpolated into most queries; the contract_account, contract_payment and
     * contract_charge tables are named literally in their queries.
     */
    private static final String TABLE_CONTRACT_BALANCE = "contract_balance";

    /**
     * Connection supplied by the caller. close() does not close it, so the caller keeps ownership
     * of its lifecycle and transaction.
     */
    private Connection con = null;
    private ContractDao contractDao;
    private ReserveDao reserveDao;

    public BalanceUtils(Connection con)
    {
        this.con = con;
    }

    /**
     * Creates the ContractDao on first use and caches it in the field, so later calls and close()
     * see the same instance.
     */
    private ContractDao getContractDao()
    {
        return Optional.ofNullable(contractDao).orElseGet(() -> contractDao = new ContractDao(con, 0));
    }

    /**
     * Same lazy pattern as getContractDao, for the reserve lookups done only when a balance is
     * asked for with reserve.
     */
    private ReserveDao getReserveDao()
    {
        return Optional.ofNullable(reserveDao).orElseGet(() -> reserveDao = new ReserveDao(con));
    }

    /**
     * Reads summa1 + summa2 (carried-in amount plus payments) when the month row exists, and
     * otherwise the full closing value of the latest earlier row. Reserve is not applied, and a
     * BGException from loading the contract reaches the caller.
     */
    public BigDecimal getSaldo(Date time, int contractId)
            throws Exception
    {
        return getBalance(TimeUtils.convertDateToLocalDate(time), contractId,
                "summa1 + summa2", "summa1 + summa2 - summa3 - summa4", false);
    }

    public BigDecimal getBalance(Date time, int contractId)
    {
        return getBalance(TimeUtils.convertDateToLocalDate(time), contractId);
    }

    /**
     * Full closing balance including reserve. Returns zero, after logging, when the contract
     * cannot be loaded; other failures are handled inside the private overload.
     */
    public BigDecimal getBalance(LocalDate localDate, int contractId)
    {
        try
        {
            return getBalance(localDate, contractId,
                    "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4", true);
        }
        catch (BGException ex)
        {
            logError(ex);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Same expressions and reserve handling as getBalance(LocalDate, int), taking a java.util.Date
     * instead.
     */
    public BigDecimal getBalanceOut(Date time, int contractId)
    {
        try
        {
            return getBalance(TimeUtils.convertDateToLocalDate(time), contractId,
                    "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4", true);
        }
        catch (BGException ex)
        {
            logError(ex);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Skips the contract lookup by id, so the caller must pass a non-null contract; no checked
     * exception can occur here.
     */
    public BigDecimal getBalance(Date time, Contract contract)
    {
        return getBalance(TimeUtils.convertDateToLocalDate(time), contract,
                "summa1 + summa2 - summa3 - summa4", "summa1 + summa2 - summa3 - summa4", true);
    }

    /**
     * Reads only summa1, the value carried in from the previous month, when the month row exists;
     * with no row it falls back to the full closing value of the latest earlier month, without
     * reserve.
     */
    public BigDecimal getBalanceSumma1(Date time, int contractId)
    {
        try
        {
            return getBalance(TimeUtils.convertDateToLocalDate(time), contractId,
                    "summa1", "summa1 + summa2 - summa3 - summa4", false);
        }
        catch (BGException ex)
        {
            logError(ex);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Loads the contract by id and returns zero when none is found, so unknown ids never reach the
     * SQL below.
     */
    private BigDecimal getBalance(LocalDate localDate, int contractId, String selectEquation,
            String selectFromPrevMonth, boolean withReserve)
        throws BGException
    {
        Contract contract = getContractDao().get(contractId);
        if(contract == null)
            return BigDecimal.ZERO;
        return getBalance(localDate, contract, selectEquation, selectFromPrevMonth, withReserve);
    }

    /**
     * The two column expressions are spliced into SQL text and must be built from constants, as
     * the callers here do. The current month uses selectEquation and an earlier month uses
     * selectFromPrevMonth, because an earlier row's closing value is what the asked-for month
     * would carry in. Any SQL or reserve error is logged and the sum read so far, or zero, is
     * returned.
     */
    private BigDecimal getBalance(LocalDate localDate, Contract contract, String selectEquation,
            String selectFromPrevMonth, boolean withReserve)
    {
        BigDecimal summa = BigDecimal.ZERO;
        // Dependent sub-contracts keep no balance of their own; their balance is read from the
        // super-contract's rows.
        int contractId = contract.isDependSub()?contract.getSuperContractId():contract.getId();
        try
        {
            boolean sumFound = false;

            String query = "SELECT "+selectEquation+" FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=? AND yy=? AND mm=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);
                ps.setInt(2, localDate.getYear());
                ps.setInt(3, localDate.getMonthValue());
                try(ResultSet rs = ps.executeQuery())
                {
                    if(rs.next())
                    {
                        summa = rs.getBigDecimal(1);
                        sumFound = true;
                    }
                }
            }

            if(!sumFound)
            {
                // Runs only when the exact month is missing, so the <= comparison finds the newest
                // earlier month. Comparing yy*12 + mm orders months across years: March 2024 gives
                // 24291, and a December 2023 row at 24288 qualifies.
                query = "SELECT " + selectFromPrevMonth + " FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?) ORDER BY yy DESC, mm DESC LIMIT 1";
                try(PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setInt(1, contractId);
                    ps.setInt(2, localDate.getYear());
                    ps.setInt(3, localDate.getMonthValue());
                    try(ResultSet rs = ps.executeQuery())
                    {
                        if(rs.next())
                        {
                            summa = rs.getBigDecimal(1);
                        }
                    }
                }
            }

            // Without reserve the raw table value is returned. Otherwise ReserveDao adjusts it
            // using the contract (not the super id) and the date.
            if (!withReserve)
            {
                return summa;
            }

            return getReserveDao().getBalanceWithReserve(contract, summa, localDate);
        }
        catch(Exception ex)
        {
            logError(ex);
        }

        return summa;
    }

    /**
     * Upsert of one service amount for a contract and month. The INSERT lists values without
     * column names, so they must match the table's column order yy, mm, cid, sid, summa. On a
     * duplicate key only summa is replaced with the same value.
     */
    public void setContractAccount(int contractId, LocalDate time, int serviceId, BigDecimal summa)
            throws BGException
    {
        String query = "INSERT INTO contract_account VALUES ( ?, ?, ?, ?, ? ) ON DUPLICATE KEY UPDATE summa=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, time.getYear());
            ps.setInt(2, time.getMonthValue());
            ps.setInt(3, contractId);
            ps.setInt(4, serviceId);
            ps.setBigDecimal(5, summa);
            ps.setBigDecimal(6, summa);
            ps.executeUpdate();
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Adds to an existing amount. When no row matched, the amount is written as a new row through
     * setContractAccount. For example, adding 50 to a month with no row creates a row with summa
     * 50, and a second call makes it 100.
     */
    public void addContractAccount(int contractId, LocalDate time, int serviceId, BigDecimal addSum)
            throws BGException
    {
        String query = "UPDATE contract_account SET summa=summa+? WHERE cid=? AND sid=? AND yy=? AND mm=?";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setBigDecimal(1, addSum);
            ps.setInt(2, contractId);
            ps.setInt(3, serviceId);
            ps.setInt(4, time.getYear());
            ps.setInt(5, time.getMonthValue());
            if ( ps.executeUpdate() == 0 )
            {
                setContractAccount(contractId, time, serviceId, addSum);
            }
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Adds summa to summa3 for the month. For a sub-contract the same amount is added to the
     * super-contract's row as well. Calendar months are zero-based, hence the + 1.
     */
    public void addBalanceAccount(Contract contract, Calendar time, BigDecimal summa)
            throws BGException
    {
        String query = "UPDATE "+TABLE_CONTRACT_BALANCE+" SET summa3=summa3+? WHERE yy=? AND mm=? AND cid"
                + (contract.isSub()?" IN (?, ?)":"=?");

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int mustUpdateCount = 1;
            int index = 1;
            ps.setBigDecimal(index ++, summa);
            ps.setInt(index ++, time.get(Calendar.YEAR));
            ps.setInt(index ++, time.get(Calendar.MONTH) + 1);
            ps.setInt(index ++, contract.getId());
            if (contract.isSub())
            {
                mustUpdateCount = 2;
                ps.setInt(index ++, contract.getSuperContractId());
            }
            int updateCount = ps.executeUpdate();
            // Fewer updated rows than expected means at least one month row is missing;
            // recomputing from contract_account creates it and carries the closing value forward.
            if (updateCount != mustUpdateCount)
            {
                setBalanceFromAccount(contract, time);
            }
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Walks month by month from the first day of the given month up to, but not including, the
     * current month, carrying each month's closing value into the next. It works on a clone, so
     * the caller's Calendar is left unchanged.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void transitBalanceToCurdate1(int contractId, Calendar time)
    {
        Calendar now = new GregorianCalendar();
        now.set(Calendar.DATE, 1);

        time = (Calendar)time.clone();
        time.set(Calendar.DATE, 1);

        while(TimeUtils.dateBefore(time, now))
        {
            transitBalance(contractId, time);
            time.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Rewrites summa1 for every existing month strictly after the given month, in ascending order.
     * Each month then picks up the closing value of the row before it, which the previous
     * iteration may just have changed. Example: rows for Jan, Feb and Mar and a call with Jan:
     * Feb.summa1 becomes Jan's closing value, then Mar.summa1 becomes Feb's newly recomputed
     * closing value. Errors are logged, not thrown.
     */
    private void transitBalanceToLastExist(int contractId, Calendar time)
    {
        List<Calendar> list = new ArrayList<Calendar>();

        String query = "SELECT yy, mm FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=? AND ( (yy=? AND mm>?) OR yy>? ) ORDER BY yy, mm";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, time.get(Calendar.YEAR));
            ps.setInt(index++, time.get(Calendar.MONTH)+1);
            ps.setInt(index++, time.get(Calendar.YEAR));
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    // Calendar months are zero-based, so the stored 1-12 month is shifted back by
                    // one.
                    list.add(new GregorianCalendar(rs.getInt(1), rs.getInt(2)-1, 1));
                }
            }
        }
        catch(Exception ex)
        {
            logError(ex);
        }

        String querySelect = "SELECT summa1 + summa2 - summa3 - summa4 FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=? AND ( yy<? OR ( yy=? AND mm<? ) ) ORDER BY yy DESC, mm DESC LIMIT 1";
        String queryUpdate = "UPDATE "+TABLE_CONTRACT_BALANCE+" SET summa1=? WHERE cid=? AND yy=? AND mm=?";

        try(PreparedStatement psSelect = con.prepareStatement(querySelect);
            PreparedStatement psUpdate = con.prepareStatement(queryUpdate))
        {
            // Declared outside the loop, so a month with no earlier row keeps the value found for
            // the previous month, starting from zero.
            BigDecimal summa = BigDecimal.ZERO;

            for(Calendar cal : list)
            {
                int index = 1;

                int yy = cal.get(Calendar.YEAR);
                int mm = cal.get(Calendar.MONTH) + 1;

                psSelect.setInt(index++, contractId);
                psSelect.setInt(index++, yy);
                psSelect.setInt(index++, yy);
                psSelect.setInt(index++, mm);
                try(ResultSet rs = psSelect.executeQuery())
                {
                    if(rs.next())
                    {
                        summa = rs.getBigDecimal(1);
                    }
                }

                index = 1;
                psUpdate.setBigDecimal(index++, summa);
                psUpdate.setInt(index++, contractId);
                psUpdate.setInt(index++, yy);
                psUpdate.setInt(index++, mm);
                psUpdate.executeUpdate();
            }
        }
        catch(Exception ex)
        {
            logError(ex);
        }
    }

    /**
     * Copies the closing value of the latest row at or before month t into summa1 of the following
     * month. It creates that row with summa2, summa3 and summa4 at zero when it does not exist.
     * With no earlier row the carried value is zero. Failures of each statement are logged and the
     * next step still runs.
     */
    private void transitBalance(int contractId, Calendar t)
    {
        Calendar time = (Calendar)t.clone();
        BigDecimal summa = BigDecimal.ZERO;

        int yy = time.get(Calendar.YEAR);
        int mm = time.get(Calendar.MONTH)+1;

        String query = "SELECT summa1 + summa2 - summa3 - summa4 FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=? AND yy*12 + mm<=? ORDER BY yy*12 + mm DESC LIMIT 1";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            // Single month key. December 2023 gives 2023*12 + 12 = 24288, which also matches any
            // earlier month; the DESC order and LIMIT 1 pick the latest.
            ps.setInt(2, yy*12 + mm);
            try(ResultSet rs = ps.executeQuery())
            {
                if(rs.next())
                {
                    summa = summa.add(rs.getBigDecimal(1));
                }
            }
        }
        catch(Exception ex)
        {
            logError(ex);
        }

        // Adding one month to December rolls into January of the next year, so the target yy and
        // mm are recomputed from the Calendar.
        time.add(Calendar.MONTH, 1);
        boolean insert = false;

        yy = time.get(Calendar.YEAR);
        mm = time.get(Calendar.MONTH)+1;

        query = "UPDATE "+TABLE_CONTRACT_BALANCE+" SET summa1=? WHERE cid=? AND yy=? AND mm=?";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setBigDecimal(1, summa);
            ps.setInt(2, contractId);
            ps.setInt(3, yy);
            ps.setInt(4, mm);
            // Zero updated rows means the next month has no row yet; the insert below creates it.
            // If the update itself fails, insert stays false and nothing is inserted.
            insert = ps.executeUpdate() == 0;
        }
        catch(Exception ex)
        {
            logError(ex);
        }
        if(insert)
        {
            query = "INSERT INTO "+TABLE_CONTRACT_BALANCE+" SET yy=?, mm=?, cid=?, summa1=?, summa2=0, summa3=0, summa4=0";

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, yy);
                ps.setInt(2, mm);
                ps.setInt(3, contractId);
                ps.setBigDecimal(4, summa);
                ps.executeUpdate();
            }
            catch(Exception ex)
            {
                logError(ex);
            }
        }
    }

    /**
     * True only when the month row exists and at least one of summa2, summa3 or summa4 is
     * positive; summa1 is ignored. Query errors are logged and yield false.
     */
    public boolean wasMoveByAccount(Calendar time, int contractId)
    {
        boolean result = false;

        String query = "SELECT * FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=? AND yy=? AND mm=? AND ( summa2>0 OR summa3>0 OR summa4>0 )";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.setInt(2, time.get(Calendar.YEAR));
            ps.setInt(3, time.get(Calendar.MONTH)+1);
            result = ps.executeQuery().next();
        }
        catch(Exception ex)
        {
            logError(ex);
        }

        return result;
    }

    /**
     * Loads the contract by id and does nothing when it does not exist.
     */
    public void updateBalance(Date date, int contractId)
        throws BGException
    {
        Contract contract = getContractDao().get(contractId);
        if(contract != null)
            updateBalance(date, contract);
    }

    /**
     * Recomputes payments, charges and accounts for one month from the source tables. For a
     * super-contract (super id -1) with dependent subs, the sums include the subs' rows, and all
     * three are written to the super-contract's own row.
     */
    public void updateBalance(Date date, Contract contract)
        throws BGException
    {
        int contractId = contract.getId();
        String cids = String.valueOf(contractId);
        if ( contract.getSuperContractId() == -1 && Utils.notBlankString( contract.getDependSubList() ) )
        {
            cids += "," + contract.getDependSubList();
        }

        try
        {
            BigDecimal summa2 = BigDecimal.ZERO;
            BigDecimal summa4 = BigDecimal.ZERO;
            BigDecimal summa3 = BigDecimal.ZERO;

            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            // Day is set to 1 so the payment and charge range runs from the first of this month up
            // to, not including, the first of next month.
            cal.set(Calendar.DATE, 1);

            java.sql.Date fromDate = TimeUtils.convertDateToSqlDate(cal.getTime());

            int yy = cal.get(Calendar.YEAR);
            int mm = cal.get(Calendar.MONTH)+1;

            cal.add(Calendar.MONTH, 1);
            java.sql.Date toDate = TimeUtils.convertDateToSqlDate(cal.getTime());

            String query = "SELECT sum(summa) FROM contract_payment WHERE cid IN ( "+cids+" ) AND dt>=? AND dt<?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setDate(1, fromDate);
                ps.setDate(2, toDate);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        // SUM over no rows yields SQL NULL, which maskNull turns into a value
                        // usable as zero.
                        summa2 = Utils.maskNull(rs.getBigDecimal(1));
                    }
                }
            }

            query = "SELECT sum(summa) FROM contract_charge WHERE cid IN ( "+cids+" ) AND dt>=? AND dt<?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setDate(1, fromDate);
                ps.setDate(2, toDate);
                try(ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        summa4 = Utils.maskNull(rs.getBigDecimal(1));
                    }
                }
            }

            // Each amount is rounded to two decimals before summing, matching the other summa3
            // computations here.
            query = "SELECT sum( ROUND(summa,2) ) FROM contract_account WHERE cid IN ( "+cids+" ) AND yy=? AND mm=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, yy);
                ps.setInt(2, mm);
                try(ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        summa3 = Utils.maskNull(rs.getBigDecimal(1));
                    }
                }
            }

            query = "UPDATE "+TABLE_CONTRACT_BALANCE+" SET summa2=?, summa4=?, summa3=? WHERE cid=? AND yy=? AND mm=?";

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setBigDecimal(1, summa2);
                ps.setBigDecimal(2, summa4);
                ps.setBigDecimal(3, summa3);
                ps.setInt(4, contractId);
                ps.setInt(5, yy);
                ps.setInt(6, mm);
                // A missing row is inserted without summa1. Then, for a contract with its own
                // balance, the previous month's closing value is carried into it.
                if (ps.executeUpdate() == 0)
                {

                    query = "INSERT INTO "+TABLE_CONTRACT_BALANCE+" SET yy=?, mm=?, cid=?, summa2=?, summa4=?, summa3=?";

                    try (PreparedStatement psInsert = con.prepareStatement(query))
                    {
                        psInsert.setInt(1, yy);
                        psInsert.setInt(2, mm);
                        psInsert.setInt(3, contractId);
                        psInsert.setBigDecimal(4, summa2);
                        psInsert.setBigDecimal(5, summa4);
                        psInsert.setBigDecimal(6, summa3);
                        psInsert.executeUpdate();

                        Calendar lastMonth = TimeUtils.convertDateToCalendar(date);
                        lastMonth.add(Calendar.MONTH, -1);
                        // Dependent subs take no transit, since their balance lives on the
                        // super-contract.
                        if (!contract.isDependSub())
                        {
                            transitBalance(contractId, lastMonth);
                        }
                    }
                }
            }

            // After the month is rewritten, an owning contract pushes its closing value into all
            // later months. A dependent sub instead has its super recomputed, whose cid list
            // includes this sub's rows.
            if (!contract.isDependSub())
            {
                cal = new GregorianCalendar();
                cal.setTime(date);

                transitBalanceToLastExist(contractId, cal);
            }
            else
            {
                updateBalance(date, contract.getSuperContractId());
            }
        }
        catch(SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Calls updateBalance for each existing month row from dateFrom's month onward, oldest first,
     * so each later month can pick up the closing value just recomputed before it. Errors are
     * logged and stop the loop.
     */
    public void recalculateBalance(int contractId, Date dateFrom)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTime(dateFrom);

        int yy = cal.get(Calendar.YEAR);
        int mm = cal.get(Calendar.MONTH)+1;

        String query = "SELECT yy, mm FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=? AND (yy>? OR ( yy=? AND mm >=? )) ORDER BY yy, mm";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.setInt(index++, yy);
            ps.setInt(index++, yy);
            ps.setInt(index++, mm);
            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    updateBalance(new GregorianCalendar(rs.getInt(1), rs.getInt(2)-1, 1).getTime(), contractId);
                }
            }
        }
        catch(Exception ex)
        {
            logError(ex);
        }
    }

    /**
     * Looks up the contract through ContractDao's static method and quietly does nothing when it
     * is not found.
     */
    public void setBalanceFromAccount(int contractId, Calendar time)
        throws BGException
    {
        Contract contract = ContractDao.getContract(con, contractId);
        if(contract == null)
            return;

        setBalanceFromAccount(contract, time);
    }

    /**
     * The lowPrior flag is ignored; this forwards to the two-argument variant.
     */
    @Deprecated
    public void setBalanceFromAccount(int contractId, Calendar time, boolean lowPrior)
        throws BGException
    {
        setBalanceFromAccount(contractId, time);
    }

    /**
     * Sets summa3 for the month to the rounded sum of contract_account, including dependent subs
     * when called for a super-contract. It inserts the row, with a transit from the previous
     * month, when missing. SQL errors are logged, not thrown, and propagation still runs
     * afterward.
     */
    public void setBalanceFromAccount(Contract contract, Calendar time)
        throws BGException
    {
        int contractId = contract.getId();
        String cids = String.valueOf(contract.getId());
        if ( contract.getSuperContractId() == -1 && Utils.notBlankString( contract.getDependSubList() ) )
        {
            cids += "," + contract.getDependSubList();
        }

        try
        {
            String query = "SELECT SUM( ROUND(summa,2) ) FROM contract_account WHERE yy=? AND mm=? AND cid IN ("+cids+")";
            BigDecimal sum = BigDecimal.ZERO;

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, time.get(Calendar.YEAR));
                ps.setInt(2, time.get(Calendar.MONTH)+1);
                try(ResultSet rs = ps.executeQuery())
                {
                    if(rs.next())
                    {
                        sum = Utils.maskNull(rs.getBigDecimal(1));
                    }
                }
            }

            query = "UPDATE "+TABLE_CONTRACT_BALANCE+" SET summa3=? WHERE yy=? AND mm=? AND cid=?";

            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setBigDecimal(1, sum);
                ps.setInt(2, time.get(Calendar.YEAR));
                ps.setInt(3, time.get(Calendar.MONTH)+1);
                ps.setInt(4, contractId);
                if(ps.executeUpdate() == 0)
                {
                    query = "INSERT INTO "+TABLE_CONTRACT_BALANCE+" SET yy=?, mm=?, cid=?, summa3=?";
                    try(PreparedStatement psInsert = con.prepareStatement(query))
                    {
                        psInsert.setInt(1, time.get(Calendar.YEAR));
                        psInsert.setInt(2, time.get(Calendar.MONTH)+1);
                        psInsert.setInt(3, contractId);
                        psInsert.setBigDecimal(4, sum);
                        psInsert.executeUpdate();

                        Calendar lastMonth = (Calendar)time.clone();
                        lastMonth.add(Calendar.MONTH, -1);
                        if(!contract.isDependSub())
                            transitBalance(contractId, lastMonth);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            logError(ex);
        }

        // A dependent sub forwards to its super-contract by id, so the super's summa3 is
        // recomputed over its own and its subs' accounts.
        if(!contract.isDependSub())
        {
            transitBalanceToLastExist(contractId, time);
        }
        else
        {
            setBalanceFromAccount(contract.getSuperContractId(), time);
        }
    }

    /**
     * Static, so at most one setAccount pass runs at a time in the JVM, whatever the BalanceUtils
     * instance.
     */
    private final static Object setAccountMutex = new Object();

    /**
     * Replaces all contract_account rows for the given services and month with the amounts in
     * costCache, then recomputes summa3 for every affected contract. It runs in three passes:
     * contracts that have a super id of 0 or above, then the sums of sub_mode 0 subs grouped by
     * super, then super-contracts (super id -1) with their subs' sums added. The publisher is
     * closed in finally even when SQL fails. sids is required and is spliced into the SQL.
     */
    public void setAccount(Connection con, Logger logger, Calendar month, ServiceCostCache costCache, String sids, String cids,
            List<Integer> contractLabelIds)
            throws SQLException
    {
        @SuppressWarnings("resource") final PoolEventPublisher<ContractBalanceChangedEvent> balanceEP = EventProcessor.getInstance().newPoolEventPublisher(ContractBalanceChangedEvent.class, 0);
        try
        {
            synchronized(setAccountMutex)
            {
                String andCidPart = "";
                // An explicit cid list takes precedence over label ids. With neither, the delete
                // and recompute cover every contract that has rows for the services.
                if ( Utils.notBlankString( cids ) )
                {
                    andCidPart = " AND cid IN (" + cids + ")";
                }
                else if ( contractLabelIds != null && !contractLabelIds.isEmpty() )
                {
                    andCidPart = " AND cid IN (SELECT cll.contract_id FROM contract_label_link AS cll WHERE label_id IN ( "+ Utils.toString( contractLabelIds ) +" ))";
                }

                int yy = month.get(Calendar.YEAR);
                int mm = month.get(Calendar.MONTH) + 1;

                // Contracts that had rows before the delete are collected first, so those that get
                // no new rows still have their summa3 recomputed, down to zero.
                Set<Integer> contractForSetBalance = new HashSet<Integer>();

                String query = "SELECT cid FROM contract_account WHERE sid IN ( "+sids+") AND yy=? AND mm=?" + andCidPart;
                try (PreparedStatement psSelect = con.prepareStatement(query))
                {
                    psSelect.setInt(1, yy);
                    psSelect.setInt(2, mm);
                    try(ResultSet rs = psSelect.executeQuery())
                    {
                        while(rs.next())
                        {
                            contractForSetBalance.add(rs.getInt(1));
                        }
                    }
                }

                query = "DELETE FROM contract_account WHERE yy=? AND mm=? AND sid IN ("+sids+")"+andCidPart;
                try(PreparedStatement psDelete = con.prepareStatement(query))
                {
                    psDelete.setInt(1, yy);
                    psDelete.setInt(2, mm);
                    psDelete.executeUpdate();
                }

                // REPLACE overwrites any row with the same key left over, so duplicates in the
                // cache keep the last amount.
                query = "REPLACE INTO contract_account SET yy=?, mm=?, cid=?, sid=?, summa=?";
                try(PreparedStatement psReplace = con.prepareStatement(query))
                {
                    psReplace.setInt(1, yy);
                    psReplace.setInt(2, mm);

                    int cnt = 0;

                    for(CostSum costSum : costCache.getAmounts())
                    {
                        psReplace.setInt(3, costSum.contractId);
                        psReplace.setInt(4, costSum.serviceId);
                        psReplace.setBigDecimal(5, costSum.cost);
                        psReplace.executeUpdate();

                        contractForSetBalance.add(costSum.contractId);

                        if (logger != null && logger.isDebugEnabled())
                        {
                            if(++cnt % 1000 == 0)
                                logger.debug(String.valueOf(cnt));
                        }
                    }
                }

                if(logger != null)
                    logger.debug("Setting balances for independ and subs...");

                String contracts = Utils.toString(contractForSetBalance);
                if(contractForSetBalance.size() > 0)
                {
                    // The RIGHT JOIN keeps contracts that no longer have account rows this month;
                    // their NULL sum becomes zero through maskNull.
                    query = "SELECT contract.id, SUM(ROUND(account.summa,2)), contract.scid, contract.sub_mode"
                            + " FROM contract_account AS account RIGHT JOIN contract ON (account.cid=contract.id AND account.yy=? AND account.mm=?)"
                            + " WHERE contract.scid>=0 "
                            + " AND contract.id IN ("+contracts+") GROUP BY contract.id ";

                    try(PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, yy);
                        ps.setInt(2, mm);
                        if(logger != null)
                            logger.info("Selected.");
                        try(ResultSet rs = ps.executeQuery())
                        {
                            int cnt = 0;
                            while(rs.next())
                            {
                                int contractId = rs.getInt(1);
                                BigDecimal sum = Utils.maskNull(rs.getBigDecimal(2));
                                int superId = rs.getInt(3);
                                int subMode = rs.getInt(4);

                                // A super id of 0 or sub_mode 1 means the contract carries its own
                                // running balance, so only those get transit. Other subs just have
                                // summa3 stored.
                                boolean transitBalance = superId == 0 || subMode == 1;

                                setBalanceFromAccount(contractId, month, yy, mm, transitBalance, sum, balanceEP);

                                if(logger != null)
                                {
                                    if(logger.isDebugEnabled() && ++cnt % 1000 == 0)
                                        logger.debug(String.valueOf(cnt));
                                }
                            }
                        }
                    }

                    if(logger != null)
                        logger.debug("Selecting sub account");

                    Map<Integer, BigDecimal> accountSuper = new HashMap<Integer, BigDecimal>();
                    // Sums the accounts of sub_mode 0 subs per super, for supers that are
                    // themselves affected or are the super of an affected sub. This lets a change
                    // in one sub refresh its super.
                    query = "SELECT contract.scid, SUM(ROUND(account.summa,2))"
                            + " FROM contract_account AS account RIGHT JOIN contract ON ( account.cid=contract.id AND account.yy=? AND account.mm=? )"
                            + " WHERE contract.scid>0 "
                            + " AND ( contract.scid IN ("+contracts+") OR contract.scid IN (SELECT DISTINCT scid FROM contract WHERE scid>0 AND id IN ("+contracts+")) ) "
                            + " AND contract.sub_mode=? GROUP BY contract.scid ";
                    try(PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, yy);
                        ps.setInt(2, mm);
                        ps.setInt(3, 0);

                        try(ResultSet rs = ps.executeQuery())
                        {
                            while(rs.next())
                            {
                                accountSuper.put(rs.getInt(1), Utils.maskNull(rs.getBigDecimal(2)));
                            }
                        }
                    }

                    // Union of the affected contracts and the supers found above; only those with
                    // super id -1 pass the next query.
                    Set<Integer> fullSuperSet = new HashSet<Integer>(contractForSetBalance);
                    fullSuperSet.addAll(accountSuper.keySet());

                    if(logger != null)
                        logger.debug("Setting balance for super...");

                    query = "SELECT contract.id, SUM(ROUND(account.summa,2))"
                            + " FROM contract_account AS account RIGHT JOIN contract ON (account.cid=contract.id AND account.yy=? AND account.mm=?)"
                            + " WHERE contract.scid=-1 AND contract.id IN ("+Utils.toString(fullSuperSet)+") GROUP BY contract.id ";

                    try(PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, yy);
                        ps.setInt(2, mm);

                        try(ResultSet rs = ps.executeQuery())
                        {
                            int cnt = 0;

                            while(rs.next())
                            {
                                int contractId = rs.getInt(1);
                                BigDecimal sum = Utils.maskNull(rs.getBigDecimal(2));
                                // remove() ensures each super's sub sum is added at most once.
                                // Example: super 10 with own accounts 100 and sub_mode 0 subs
                                // summing 30 and 20 gets summa3 = 100 + 50 = 150.
                                BigDecimal subSum = accountSuper.remove(contractId);
                                if(subSum != null)
                                    sum = sum.add(subSum);

                                setBalanceFromAccount(contractId, month, yy, mm, true, sum, balanceEP);

                                if(logger != null)
                                {
                                    if(logger.isDebugEnabled() && ++cnt % 1000 == 0)
                                        logger.debug(String.valueOf(cnt));
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            balanceEP.close();
        }
    }

    /**
     * Per-contract writer for setAccount. It sets summa3 to the given sum, inserting the row when
     * missing, and runs the transit steps only when transitBalance is true. It then publishes a
     * ContractBalanceChangedEvent with event type 2. SQL errors propagate to setAccount; publish
     * errors are only logged.
     */
    private void setBalanceFromAccount(int contractId, Calendar time, int yy, int mm, boolean transitBalance, BigDecimal summa,
            final PoolEventPublisher<ContractBalanceChangedEvent> balanceEP) throws SQLException
    {
        String query = "UPDATE "+TABLE_CONTRACT_BALANCE+" SET summa3=? WHERE yy=? AND mm=? AND cid=?";

        try(PreparedStatement psUpdateBalance = con.prepareStatement(query))
        {
            psUpdateBalance.setBigDecimal(1, summa);
            psUpdateBalance.setInt(2, yy);
            psUpdateBalance.setInt(3, mm);
            psUpdateBalance.setInt(4, contractId);
            if(psUpdateBalance.executeUpdate() == 0)
            {
                query = "INSERT INTO "+TABLE_CONTRACT_BALANCE+" SET yy=?, mm=?, cid=?, summa3=?";
                try(PreparedStatement psInsertBalance = con.prepareStatement(query))
                {
                    psInsertBalance.setInt(1, yy);
                    psInsertBalance.setInt(2, mm);
                    psInsertBalance.setInt(3, contractId);
                    psInsertBalance.setBigDecimal(4, summa);
                    psInsertBalance.executeUpdate();

                    // The transit from the previous month is needed only for a newly inserted row,
                    // since an existing row already has its summa1.
                    if(transitBalance)
                    {
                        Calendar lastMonth = (Calendar)time.clone();
                        lastMonth.add(Calendar.MONTH, -1);
                        transitBalance(contractId, lastMonth);
                    }
                }
            }

        }

        if(transitBalance)
        {
            transitBalanceToLastExist(contractId, time);
        }
        try
        {
            balanceEP.publish(new ContractBalanceChangedEvent(contractId, 2, yy, mm, summa));
        }
        catch ( Exception ex )
        {
            logError(ex);
        }
    }

    /**
     * Returns the first day of the latest month that has a balance row, using the super-contract
     * for dependent subs. Returns null when no row exists or the query fails.
     */
    public Date getLastBalanceMonth(Contract contract)
    {
        Date result = null;

        int contractId = contract.getId();
        if(contract.isDependSub())
            contractId = contract.getSuperContractId();
        String query = "SELECT yy, mm FROM "+TABLE_CONTRACT_BALANCE+" WHERE cid=" + contractId + " ORDER BY yy DESC, mm DESC LIMIT 1";

        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            if(rs.next())
                result = new GregorianCalendar(rs.getInt(1), rs.getInt(2)-1, 1).getTime();
        }
        catch(Exception ex)
        {
            logError(ex);
        }

        return result;
    }

    /**
     * Rounded account total for the given services in one month. The contract id list comes from
     * ContractUtils; when that yields null, zero is returned without querying.
     */
    public BigDecimal getAccountSumma(int contractId, Calendar month, String sids)
        throws BGException
    {
        BigDecimal result = BigDecimal.ZERO;

        int yy = month.get(Calendar.YEAR);
        int mm = month.get(Calendar.MONTH)+1;

        String cids;
        try
        {
            cids = ContractUtils.getCidsStringForQuery(contractId, 2, con);
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }

        if(cids == null)
            return result;

        String query = "SELECT SUM(ROUND(summa,2)) FROM contract_account WHERE yy=? AND mm=? AND sid IN ("+sids+") AND cid IN ("+cids+")";

        try
        {
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, yy);
                ps.setInt(2, mm);
                try(ResultSet rs = ps.executeQuery())
                {
                    if(rs.next())
                        result = Utils.maskNull(rs.getBigDecimal(1));
                }
            }
        }
        catch(SQLException e)
        {
            throw new BGException(e);
        }

        return result;
    }

    /**
     * Sets summa4 from the month's charges and publishes with event type 4.
     */
    public void updateBalanceFromCharges(int contractId, LocalDate month)
            throws NullPointerException, SQLException
    {
        updateBalanceFromX(contractId, month, "contract_charge", "summa4", 4);
    }

    /**
     * Sets summa2 from the month's payments and publishes with event type 3.
     */
    public void updateBalanceFromPayments(int contractId, LocalDate month)
            throws NullPointerException, SQLException
    {
        updateBalanceFromX(contractId, month, "contract_payment", "summa2", 3);
    }

    /**
     * Recomputes one column for a single contract id; unlike updateBalance, dependent subs' rows
     * are not added in. The sum covers dates from the first of the month up to the first of the
     * next. A new row gets a transit from the previous month, then later months are propagated and
     * an event is published. SQL errors from the select, update or insert propagate.
     */
    private void updateBalanceFromX(int contractId, LocalDate month, String tableName, String columnName, int eventType)
        throws NullPointerException, SQLException
    {
        // Fails fast with NullPointerException on a null month, before any SQL runs.
        Objects.requireNonNull(month);
        LocalDate fromDate = month.withDayOfMonth( 1 );
        LocalDate toDate = fromDate.plusMonths( 1);

        BigDecimal sum = BigDecimal.ZERO;
        String query = "SELECT sum(summa) FROM "+tableName+" WHERE cid=? AND dt>=? AND dt<?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.setDate(2, TimeUtils.convertLocalDateToSqlDate(fromDate));
            ps.setDate(3, TimeUtils.convertLocalDateToSqlDate(toDate));

            try(ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    sum = Utils.maskNull(rs.getBigDecimal(1));
                }
            }
        }

        int rowUpdate = 0;
        query = "UPDATE "+TABLE_CONTRACT_BALANCE+" SET "+columnName+"=? WHERE yy=? AND mm=? AND cid=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setBigDecimal(1, sum);
            ps.setInt(2, fromDate.getYear());
            ps.setInt(3, fromDate.getMonthValue());
            ps.setInt(4, contractId);
            rowUpdate = ps.executeUpdate();
        }

        if(rowUpdate == 0)
        {
            query = "INSERT INTO "+TABLE_CONTRACT_BALANCE+" SET yy=?, mm=?, cid=?, "+columnName+"=?";
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, fromDate.getYear());
                ps.setInt(2, fromDate.getMonthValue());
                ps.setInt(3, contractId);
                ps.setBigDecimal(4, sum);
                ps.executeUpdate();
            }

            // Only a freshly inserted row lacks summa1, so the previous month's closing value is
            // carried in before propagation.
            transitBalance(contractId, TimeUtils.convertLocalDateTimeToCalendar(fromDate.minusMonths( 1).atStartOfDay()));
        }

        transitBalanceToLastExist(contractId, TimeUtils.convertLocalDateTimeToCalendar(fromDate.atStartOfDay()));

        @SuppressWarnings("resource")
        final PoolEventPublisher<ContractBalanceChangedEvent> balanceEP = EventProcessor.getInstance().newPoolEventPublisher(
                ContractBalanceChangedEvent.class, 0);
        try
        {
            balanceEP.publish(new ContractBalanceChangedEvent(contractId, eventType, fromDate.getYear(), fromDate.getMonthValue(),
                    sum));
        }
        catch ( Exception ex )
        {
            logError(ex);
        }
        finally
        {
            balanceEP.close();
        }
    }

    /**
     * Closes only the ContractDao, and only if it was created. Failures are logged rather than
     * thrown.
     */
    @Override
    public void close()
    {
        try
        {
            if ( contractDao != null )  contractDao.close();
        }
        catch ( BGException ex )
        {
            logError( "error close BalanceUtils", ex );
        }
    }
}
