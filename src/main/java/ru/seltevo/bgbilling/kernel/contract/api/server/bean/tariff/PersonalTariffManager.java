package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Personal tariff manager.
 */
public class PersonalTariffManager {

    /** Name of table in DB (contract_tree_link). */
    private static final String TABLE_NAME = "contract_tree_link";

    /**
     * Connection is never closed here; the caller owns its lifecycle and transaction boundaries.
     */
    private Connection con;

    /**
     * Constructor.
     * 
     * @param con connection to DB
     */
    public PersonalTariffManager(Connection con) {
        this.con = con;
    }

    /**
     * Returns list of personal tariffs for contract.
     * 
     * @param contractId the contract id
     * @return list of {@link PersonalTariff}
     * @throws Exception if errors occur
     */
    public List<PersonalTariff> getPersonalTariffList(int contractId) throws Exception {
        List<PersonalTariff> result = new ArrayList<>();

        // Ordering by pos then date1 gives the display order; rows with equal pos are listed
        // chronologically.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=? ORDER BY pos, date1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRs(rs));
                }
            }
        }
        return result;
    }

    /**
     * Returns list of personal tariffs for contract for date.
     * 
     * @param contractId the contract id
     * @param time the date
     * @return list of {@link PersonalTariff}
     * @throws Exception if errors occur
     */
    public List<PersonalTariff> getPersonalTariffList(int contractId, Date time) throws Exception {
        List<PersonalTariff> result = new ArrayList<>();

        // A NULL date1 or date2 means the bound is open, so a row with both NULL matches every
        // date.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=? AND " + "(date1 IS NULL OR date1<=?) AND "
                + "(date2 IS NULL OR date2>=?) ORDER BY pos, date1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            ps.setDate(2, TimeUtils.convertDateToSqlDate(time));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(time));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRs(rs));
                }
            }
        }
        return result;
    }

    /**
     * Returns list of personal tariffs for contract for period.
     * 
     * @param contractId the contract id
     * @param date1 the date from
     * @param date2 the date to
     * @return list of {@link PersonalTariff}
     * @throws Exception if errors occur
     */
    public List<PersonalTariff> getPersonalTariffList(int contractId, Date date1, Date date2) throws Exception {
        List<PersonalTariff> result = new ArrayList<>();

        // Overlap test: a row intersects [date1, date2] when it starts no later than date2 and
        // ends no earlier than date1, hence the swapped parameters below.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=? AND " + "(date1 IS NULL OR date1<=?) AND "
                + "(date2 IS NULL OR date2>=?) ORDER BY pos, date1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            // date2 binds to "date1<=?" and date1 binds to "date2>=?"; swapping them would return
            // only rows covering the whole period.
            ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(date1));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRs(rs));
                }
            }
        }
        return result;
    }

    /**
     * Updates personal tariff.
     * 
     * @param tariff the personal tariff
     * @throws Exception if errors occur
     */
    public void updatePersonalTariff(PersonalTariff tariff) throws Exception {
        // An id of zero or less marks a new record that gets an INSERT; anything positive is an
        // UPDATE by id.
        boolean update = tariff.getId() > 0;

        // A new personal tariff needs its own tariff tree, created before the insert so its id can
        // be stored in tree_id.
        if (!update)
            tariff.setTreeId(new TariffTreeBuilder(con).createTree());

        // Both statements bind the same first six columns in the same order, so the shared setter
        // block below must match both column lists.
        String query = update ? "UPDATE " + TABLE_NAME + " SET " + "date1=?, " + "date2=?, " + "title=?, " + "pos=?, "
                + "title_web=?, " + "config=? WHERE id=?"
                : "INSERT INTO " + TABLE_NAME + " (" + "date1, " + "date2, " + "title, " + "pos, " + "title_web, "
                        + "config, " + "cid, " + "tree_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {

            int index = 1;
            ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(tariff.getDate1()));
            ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(tariff.getDate2()));
            ps.setString(index++, tariff.getTitle());
            ps.setInt(index++, tariff.getPos());
            // Null in title_web means "use the main title"; getFromRs reverses this by setting
            // useTitleInWeb when the column is null.
            ps.setString(index++, tariff.isUseTitleInWeb() ? null : tariff.getTitleWeb());
            ps.setString(index++, tariff.getConfig());

            // For an update only the id follows; cid and tree_id are never changed on an existing
            // row.
            if (update)
                ps.setInt(index++, tariff.getId());
            else {
                ps.setInt(index++, tariff.getContractId());
                ps.setInt(index++, tariff.getTreeId());
            }

            ps.executeUpdate();

            // Generated keys are requested for every statement but read only after an insert.
            if (!update)
                tariff.setId(ServerUtils.lastInsertId(ps));
        }
    }

    /**
     * Delete personal tariff.
     * 
     * @param id the personal tariff id
     * @throws Exception if errors occur
     */
    public void deletePersonalTariff(int id) throws Exception {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Return personal tariff.
     * 
     * @param id the personal tariff id
     * @return {@link PersonalTariff}
     * @throws Exception if errors occur
     */
    public PersonalTariff getPersonalTariff(int id) throws Exception {
        // Returns null when no row has this id.
        PersonalTariff result = null;

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    result = getFromRs(rs);
            }
        }
        return result;
    }

    /**
     * Returns personal tariff from result set.
     * 
     * @param rs the result set
     * @return {@link PersonalTariff}
     * @throws SQLException if errors occur
     */
    private PersonalTariff getFromRs(ResultSet rs) throws SQLException {
        PersonalTariff result = new PersonalTariff();

        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setTitle(rs.getString("title"));
        result.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
        result.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
        result.setTreeId(rs.getInt("tree_id"));
        result.setPos(rs.getInt("pos"));
        String titleWeb = rs.getString("title_web");
        // A null title_web is exposed as the main title, with useTitleInWeb=true, so callers
        // always get a non-null web title when title is set.
        result.setUseTitleInWeb(titleWeb == null);
        result.setTitleWeb(titleWeb == null ? result.getTitle() : titleWeb);
        result.setConfig(rs.getString("config"));

        return result;
    }

    /**
     * Returns tariff parents ids for personal tariffs.
     * 
     * @param contractId the contract id
     * @param date the date
     * @return set with parent tariff plan id
     * @throws Exception if errors occur
     */
    public Set<Integer> getParentTreeTariffIds(int contractId, Date date) throws Exception {
        Set<Integer> result = new HashSet<>();

        // The joins resolve personal tree to parent tree to tariff plan; rows without a matching
        // plan are dropped by "tariff_plan.id IS NOT NULL".
        String query = "SELECT tariff_plan.id FROM " + TABLE_NAME + " LEFT JOIN module_tariff_tree ON module_tariff_tree.tree_id=" + TABLE_NAME
                + ".tree_id LEFT JOIN tariff_plan ON tariff_plan.tree_id=module_tariff_tree.parent_tree WHERE " + TABLE_NAME
                + ".cid=? AND tariff_plan.id IS NOT NULL AND (? IS NULL OR (( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )))";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // The same value is bound to all three date placeholders, so a null date disables the
            // whole period check.
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            ps.setInt(1, contractId);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        }

        return result;
    }
}
