/*
 * Reads and writes rows of the contract_tariff_option table, where each row records one tariff
 * option connected to a contract, with its start, end, activation and deactivation data. list
 * returns full ContractTariffOption beans with the option title joined from tariff_option. The
 * realtime methods return lightweight ContractTariffOptionList period sets, either for one
 * contract or for all contracts, and one variant rounds starts down to the hour. updateImpl
 * inserts a new row when the bean has no positive id; otherwise it only closes or reopens an
 * existing row, guarding against double deactivation and invalid reactivation.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;

public class ContractTariffOptionDao
    extends AbstractIdDao<ContractTariffOption>
{
    public ContractTariffOptionDao(Connection con)
    {
        super(con, "contract_tariff_option");
    }

    /**
     * Shortcut with history off and non-active rows kept: it returns connections that have not
     * ended before date, including zero-length ones.
     */
    public List<ContractTariffOption> list(int contractId, Date date) throws SQLException {
        return list(contractId, date, false, true);
    }

    /**
     * A null date drops the period condition. With history=true only rows closed strictly before
     * date remain; otherwise rows with no end or ending at or after date remain.
     * needNonActive=false also drops rows whose time_from is not before time_to. Example with date
     * 100 and rows [50,80], [50,150], [50,open]: history false keeps the last two, history true
     * keeps only the first.
     */
    public List<ContractTariffOption> list(int contractId, Date date, boolean history, boolean needNonActive) throws SQLException {
        List<ContractTariffOption> result = new ArrayList<>();
        String query = "SELECT cto.*, `to`.title FROM contract_tariff_option AS cto LEFT JOIN tariff_option AS `to` ON cto.option_id=`to`.id WHERE cto.cid=? ";
        if(date!=null) {
            query += "AND (cto.time_to IS " + (history ? "NOT NULL AND ?>cto.time_to) " : "NULL OR ?<=cto.time_to) ");
        }
        if(!needNonActive) {
            query += "AND (cto.time_to IS NULL OR cto.time_from<cto.time_to) ";
        }
        query += "ORDER BY time_from";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            // The timestamp is bound only when the date clause was appended, since otherwise the
            // query has a single placeholder.
            if(date!=null) {
                ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(date));
            }
            try(ResultSet rs = ps.executeQuery()) {
                while(rs.next()) {
                    result.add(getFromRS(rs, true));
                }
            }
        }
        return result;
    }

    public ContractTariffOptionList getContractRealtimeTariffOptionList(int contractId, Date fromTime)
        throws SQLException
    {
        return getContractRealtimeTariffOptionList(con, contractId, fromTime);
    }

    /**
     * Rows that end before fromTime are dropped, as are closed rows whose start is not before
     * their end; rows with no end are always kept. Column 3 (option_id) becomes the item id and
     * column 4 (id) becomes contractOptionId.
     */
    public static ContractTariffOptionList getContractRealtimeTariffOptionList(Connection con, int contractId, Date fromTime)
        throws SQLException
    {
        List<ContractTariffOptionList.OptionItem> result = new ArrayList<>();
        String query = "SELECT time_from, time_to, option_id, id FROM contract_tariff_option WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(fromTime));
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new ContractTariffOptionList.OptionItem(rs.getInt(3), rs.getInt(4), rs.getTimestamp(1), rs.getTimestamp(2)));
                }
            }
        }
        return new ContractTariffOptionList(result);
    }

    public Map<Integer, ContractTariffOptionList> getContractRealtimeTariffOptionListMap(Date fromTime)
        throws SQLException
    {
        Map<Integer, ContractTariffOptionList> result = new HashMap<>( );
        // ORDER BY cid keeps each contract's rows together, and the loop relies on that: when cid
        // changes, the previous contract's items are stored and a new list is started. Example:
        // cids 3,3,7 store contract 3 with two items when 7 appears, and contract 7 after the
        // loop. curContractId starts at 0 and is stored only when positive, so rows with cid 0 or
        // below never reach the map. Contracts without matching rows get no entry at all.
        String query = "SELECT time_from, time_to, option_id, id, cid FROM contract_tariff_option WHERE time_to IS NULL OR (?<=time_to AND time_from<time_to) ORDER BY cid, time_from";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(fromTime));
            int contractId;
            int curContractId = 0;
            List<ContractTariffOptionList.OptionItem> optionItems = new ArrayList<>( );
            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    contractId = rs.getInt("cid");
                    if (curContractId != contractId) {
                        if (curContractId > 0) {
                            result.put(curContractId, new ContractTariffOptionList(optionItems));
                        }
                        optionItems = new ArrayList<>( );
                        curContractId = contractId;
                    }
                    optionItems.add(new ContractTariffOptionList.OptionItem(rs.getInt(3), rs.getInt(4), rs.getTimestamp(1), rs.getTimestamp(2)));
                }
                // Flushes the last contract, since no cid change follows it.
                if (curContractId > 0) {
                    result.put(curContractId, new ContractTariffOptionList(optionItems));
                }
            }
        }
        return result;
    }

    public ContractTariffOptionList getRoundContractRealtimeTariffOptionList(int contractId, Date fromTime) throws SQLException {
        return getRoundContractRealtimeTariffOptionList(con, contractId, fromTime);
    }

    /**
     * Uses the same row filter as getContractRealtimeTariffOptionList but shifts each period's
     * bounds before building the items.
     */
    public static ContractTariffOptionList getRoundContractRealtimeTariffOptionList(Connection con, int contractId, Date fromTime)
        throws SQLException
    {
        List<ContractTariffOptionList.OptionItem> result = new ArrayList<>( );
        String query = "SELECT time_from, time_to, option_id, id" +
            " FROM contract_tariff_option WHERE cid=? AND (time_to IS NULL OR (?<=time_to AND time_from<time_to)) ORDER BY time_from";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setTimestamp(2, TimeUtils.convertDateToTimestamp(fromTime));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Example for the start: 7,500,000 ms leaves a remainder of 300,000 against
                    // the 3,600,000 ms hour, so the start becomes 7,200,000; a null start becomes
                    // 0.
                    Timestamp from = rs.getTimestamp(1);
                    Timestamp to = rs.getTimestamp(2);
                    // начало округляется вниз до часа
                    long timeFrom = from != null ? ( from.getTime( ) - from.getTime( ) % 3600000L ) : 0;
                    // The end moves back 1 ms because ContractTariffOptionList.containsMillis
                    // compares the end inclusively, so a period ending at T no longer covers T
                    // itself. A null end becomes 0, which containsMillis treats as having no end.
                    long timeTo = to != null ? (to.getTime( ) - 1) : 0;
                    result.add(new ContractTariffOptionList.OptionItem(rs.getInt(3), rs.getInt(4), timeFrom, timeTo));
                }
            }
        }
        return new ContractTariffOptionList(result);
    }

    /**
     * userTitle falls back to an empty string when UserMap has no user for the row's uid.
     * optionTitle reads the joined to.title column only when titleLoad is true, so true fits only
     * queries that select that column, as list does.
     */
    private ContractTariffOption getFromRS(ResultSet rs, boolean titleLoad)
        throws SQLException
    {
        int userId = rs.getInt("uid");
        return new ContractTariffOption( )
            .setId(rs.getInt("id"))
            .setContractId(rs.getInt("cid"))
            .setTimeFrom(TimeUtils.convertTimestampToDate(rs.getTimestamp("time_from")))
            .setTimeTo(TimeUtils.convertTimestampToDate(rs.getTimestamp("time_to")))
            .setOptionId(rs.getInt("option_id"))
            .setOptionComment(rs.getString("option_comment"))
            .setActivatedMode(rs.getInt("activated_mode"))
            .setActivatedTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("activated_time")))
            .setDeactivatedTime(TimeUtils.convertTimestampToDate(rs.getTimestamp("deactivated_time")))
            .setChargeId(rs.getInt("charge_id"))
            .setSum(rs.getBigDecimal("summa"))
            .setUserId(userId)
            .setUserTitle(Optional.ofNullable(UserMap.getUser(userId))
                .map(IdTitle::getTitle).orElse(""))
            .setOptionTitle(titleLoad ? rs.getString("to.title") : "")
            ;
    }

    /**
     * Passes false, so to.title is not read and optionTitle is left empty.
     */
    @Override
    protected ContractTariffOption getFromRS(ResultSet rs)
        throws SQLException
    {
        return getFromRS(rs, false);
    }

    @Override
    public void update(ContractTariffOption contractTariffOption)
        throws SQLException
    {
        super.update(contractTariffOption);
    }

    /**
     * Calls updateImpl directly with the caller's flag instead of going through super.update as
     * the one-argument update does.
     */
    public void update(ContractTariffOption contractTariffOption, boolean checkDeactivated) throws SQLException {
        updateImpl(contractTariffOption, checkDeactivated);
    }

    /**
     * The one-argument form always applies the already-deactivated check.
     */
    @Override
    protected void updateImpl(ContractTariffOption contractOption)
        throws SQLException
    {
        updateImpl(contractOption, true);
    }

    protected void updateImpl(ContractTariffOption contractOption, boolean checkDeactivated)
        throws SQLException
    {
        // A positive id means an existing row to change; 0 or a negative id inserts a new row.
        boolean update = contractOption.getId() > 0;
        boolean timeToNotNull = contractOption.getTimeTo() != null;
        // An UPDATE has three cases. Closing with checkDeactivated matches only a still-open row,
        // so closing twice matches nothing. Closing without the check overwrites any existing end.
        // A null timeTo reopens the row and matches only a row that was both ended and marked
        // deactivated. The clause is built but not used for INSERT.
        String where = timeToNotNull ? (checkDeactivated ? " AND time_to IS NULL" : "") : " AND (time_to IS NOT NULL AND deactivated_time IS NOT NULL)";
        String query = update ? "UPDATE contract_tariff_option SET time_to=?, deactivated_time=?, uid=?, option_comment=? WHERE id=?" + where
                              : "INSERT INTO contract_tariff_option (cid, time_from, time_to, option_id, activated_mode, activated_time, deactivated_time, charge_id, summa, uid, option_comment) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The second argument equals Statement.RETURN_GENERATED_KEYS, which lets the new id be
        // read after an insert.
        try (PreparedStatement ps = con.prepareStatement(query, 1)) {
            int index = 1;
            // UPDATE changes only the end, the deactivation time, the user and the comment; start,
            // option, mode, charge and sum stay as stored. Placeholders must be bound in the SET
            // order, followed by id.
            if (update) {
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractOption.getTimeTo( )));
                // On closing, deactivated_time is set to the same moment as time_to; on reopening,
                // time_to becomes NULL and deactivated_time takes the bean's own value.
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(timeToNotNull ? contractOption.getTimeTo( ) : contractOption.getDeactivatedTime()));
                ps.setInt(index++, contractOption.getUserId());
                ps.setString(index++, contractOption.getOptionComment());
                ps.setInt(index++, contractOption.getId( ));
                // Zero affected rows means the WHERE guard did not match or the id does not exist.
                // This is reported as already deactivated when closing and as not reactivatable
                // when reopening.
                if(ps.executeUpdate() == 0) {
                    throw new BGRuntimeException(
                        timeToNotNull ? "Опция уже деактивирована!" : "Эту опцию нельзя реактивировать!"
                    );
                }
            } else {
                ps.setInt(index++, contractOption.getContractId());
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractOption.getTimeFrom()));
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractOption.getTimeTo()));
                ps.setInt(index++, contractOption.getOptionId());
                ps.setInt(index++, contractOption.getActivatedMode());
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractOption.getActivatedTime( )));
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(contractOption.getDeactivatedTime()));
                ps.setInt(index++, contractOption.getChargeId());
                ps.setBigDecimal(index++, contractOption.getSum());
                ps.setInt(index++, contractOption.getUserId());
                ps.setString(index++, contractOption.getOptionComment());
                ps.executeUpdate();
                // The generated key is written back into the bean, so a later call with the same
                // object updates this row instead of inserting another.
                contractOption.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

}
