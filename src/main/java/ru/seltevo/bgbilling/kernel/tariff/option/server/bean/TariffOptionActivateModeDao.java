/*
 * Reads and saves the activation modes of a tariff option in the tariff_option_activate_mode
 * table, over one JDBC connection supplied by the caller. Single reads and date-filtered lists
 * both turn rows into objects through getFromRS; the list query also left-joins
 * contract_charge_types so each mode carries its charge type title. Saving takes the full mode
 * list of one option: each mode is updated by id or inserted, its id is written back into the
 * object, and then every row of that option whose id was not in the list is deleted. Every
 * SQLException is rethrown wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TariffOptionActivateModeDao {
    /**
     * Every method uses this connection and none closes it, so opening, committing and closing it
     * are left to the caller.
     */
    private Connection con;

    public TariffOptionActivateModeDao(Connection con) {
        this.con = con;
    }

    /**
     * Returns null when no row has this id. The table is aliased as mode so that getFromRS can
     * read its mode.-prefixed column labels. No charge type is joined here, so the type title is
     * not loaded.
     */
    public TariffOptionActivateMode get(int modeId) throws BGException {
        TariffOptionActivateMode result = null;
        String query = "SELECT * FROM tariff_option_activate_mode AS mode WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, modeId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    result = getFromRS(rs, false);
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    public List<TariffOptionActivateMode> getOptionActivateModeList(int optionId, Date date) throws BGException {
        List<TariffOptionActivateMode> result = new ArrayList<>();
        String query = "SELECT mode.*, type.title FROM tariff_option_activate_mode AS mode LEFT JOIN contract_charge_types AS type ON mode.charge_type_id=type.id WHERE mode.option_id=? ";
        // With a date, only modes whose date1..date2 range contains it are returned. A null bound
        // on either side counts as open, so a mode with both bounds null matches any date.
        if (date != null) {
            query += "AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)";
        }
        query += "ORDER BY id";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, optionId);
            if (date != null) {
                java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
                // The same date fills both placeholders of the range check, and the option id
                // always stays parameter 1.
                ps.setDate(2, sqlDate);
                ps.setDate(3, sqlDate);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    result.add(getFromRS(rs, true));
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Makes the stored modes of optionId match modeList. Example: rows 5, 7 and 9 exist, and the
     * list holds mode 5 plus a new mode with id 0. Mode 5 is updated and the new mode is inserted
     * and gets, say, id 12, so ids becomes {5, 12, -1} and rows 7 and 9 are deleted.
     */
    public void updateTariffOptionActivateModeList(int optionId, List<TariffOptionActivateMode> modeList) throws BGException {
        Set<Integer> ids = new HashSet<>();
        try (PreparedStatement insertPS = con
                .prepareStatement(
                        "INSERT INTO tariff_option_activate_mode (option_id, title, charge_type_id, charge_summa, period_mode, period_col, period_activate, "
                                + "deactivation_mode, reactivation_mode, delete_mode, delete_charge_mode, date1, date2) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        PreparedStatement.RETURN_GENERATED_KEYS);
                 PreparedStatement updatePS = con
                         .prepareStatement(
                                 "UPDATE tariff_option_activate_mode SET title=?, charge_type_id=?, charge_summa=?, period_mode=?, "
                                         + "period_col=?, period_activate=?, deactivation_mode=?, reactivation_mode=?, delete_mode=?, "
                                         + "delete_charge_mode=?, date1=?, date2=? WHERE id=?")) {
            // Both statements are prepared once and rebound for each mode. update must run before
            // ids.add, because it may replace the mode's id with a newly generated one.
            for (TariffOptionActivateMode mode : modeList) {
                update(optionId, mode, insertPS, updatePS);
                ids.add(mode.getId());
            }
            // Adding -1 keeps the NOT IN list non-empty, so with an empty modeList the statement
            // stays valid and deletes every mode of the option.
            ids.add(-1);
            try (PreparedStatement deletePS = con.prepareStatement("DELETE FROM tariff_option_activate_mode WHERE option_id=? AND id NOT IN (" + Utils.toString(ids) + ")")) {
                deletePS.setInt(1, optionId);
                deletePS.executeUpdate();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * A mode with a positive id is updated in place. If that update hits no row, the id is reset
     * to -1 so the same call falls through to the insert branch. The update binds no option_id, so
     * an existing row keeps its option, and modes with non-positive ids are always inserted.
     */
    private void update(int optionId, TariffOptionActivateMode mode, PreparedStatement insertPS, PreparedStatement updatePS) throws SQLException {
        if (mode.getId() > 0) {
            int index = 1;
            updatePS.setString(index++, mode.getTitle());
            updatePS.setInt(index++, mode.getChargeTypeId());
            updatePS.setBigDecimal(index++, mode.getChargeSumma());
            updatePS.setInt(index++, mode.getPeriodMode());
            updatePS.setInt(index++, mode.getPeriodCol());
            updatePS.setString(index++, mode.getActivatePeriod());
            updatePS.setInt(index++, mode.getDeactivationMode());
            updatePS.setInt(index++, mode.getReactivationMode());
            updatePS.setInt(index++, mode.getDeleteMode());
            updatePS.setInt(index++, mode.getDeleteChargeMode());
            updatePS.setDate(index++, TimeUtils.convertDateToSqlDate(mode.getDateFrom()));
            updatePS.setDate(index++, TimeUtils.convertDateToSqlDate(mode.getDateTo()));
            updatePS.setInt(index++, mode.getId());
            if (updatePS.executeUpdate() == 0) {
                mode.setId(-1);
            }
        }
        if (mode.getId() <= 0) {
            int index = 1;
            insertPS.setInt(index++, optionId);
            insertPS.setString(index++, mode.getTitle());
            insertPS.setInt(index++, mode.getChargeTypeId());
            insertPS.setBigDecimal(index++, mode.getChargeSumma());
            insertPS.setInt(index++, mode.getPeriodMode());
            insertPS.setInt(index++, mode.getPeriodCol());
            insertPS.setString(index++, mode.getActivatePeriod());
            insertPS.setInt(index++, mode.getDeactivationMode());
            insertPS.setInt(index++, mode.getReactivationMode());
            insertPS.setInt(index++, mode.getDeleteMode());
            insertPS.setInt(index++, mode.getDeleteChargeMode());
            insertPS.setDate(index++, TimeUtils.convertDateToSqlDate(mode.getDateFrom()));
            insertPS.setDate(index++, TimeUtils.convertDateToSqlDate(mode.getDateTo()));
            insertPS.executeUpdate();
            // The generated key is read from insertPS, which is why it was prepared with
            // RETURN_GENERATED_KEYS. The new id is stored in the caller's object.
            mode.setId(ServerUtils.lastInsertId(insertPS));
        }
    }

    /**
     * Column labels use the mode and type table aliases, so every query passed here must alias its
     * tables that way. type.title is read only when typeTitleLoad is set, because only the list
     * query joins contract_charge_types.
     */
    protected TariffOptionActivateMode getFromRS(ResultSet rs, boolean typeTitleLoad) throws SQLException {
        TariffOptionActivateMode result = new TariffOptionActivateMode();
        result.setId(rs.getInt("mode.id"));
        result.setOptionId(rs.getInt("mode.option_id"));
        result.setTitle(rs.getString("mode.title"));
        result.setChargeTypeId(rs.getInt("mode.charge_type_id"));
        result.setChargeSumma(rs.getBigDecimal("mode.charge_summa"));
        result.setPeriodMode(rs.getInt("mode.period_mode"));
        result.setPeriodCol(rs.getInt("mode.period_col"));
        result.setActivatePeriod(rs.getString("mode.period_activate"));
        result.setDeactivationMode(rs.getInt("mode.deactivation_mode"));
        result.setReactivationMode(rs.getInt("mode.reactivation_mode"));
        result.setDateFrom(rs.getDate("date1"));
        result.setDateTo(rs.getDate("date2"));
        result.setDeleteMode(rs.getInt("mode.delete_mode"));
        result.setDeleteChargeMode(rs.getInt("mode.delete_charge_mode"));
        if (typeTitleLoad) {
            result.setChargeTypeTitle(rs.getString("type.title"));
        }
        return result;
    }
}
