/*
 * Loads and saves tariff options in the tariff_option table through the generic id-based DAO it
 * extends, supplying the row mapping and the update binding. The three list methods only build a
 * where clause, a title ordering and positional parameters for the inherited list call. Set-valued
 * properties such as tariff ids, contract labels, depends and incompatible are stored as strings.
 * They are parsed with Utils.toIntegerSet when read and written back with Utils.toString, so the
 * two directions must stay matched.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TariffOptionDao extends AbstractIdDao<TariffOption> {
    public TariffOptionDao(Connection con) {
        super(con, "tariff_option");
    }

    public List<TariffOption> list(List<Integer> optionIds) throws SQLException {
        // A null or empty id list returns an empty list without querying, which also avoids an
        // empty IN clause.
        return optionIds != null && !optionIds.isEmpty() ? list("id IN ( " + Utils.toString(optionIds) + " )", "title", new Object[0]) : Collections.emptyList();
    }

    public List<TariffOption> list(String groupId, boolean showNotUsed) throws SQLException {
        List<Object> params = new ArrayList<>();
        if (groupId != null) params.add(groupId);
        // The leading true lets each optional condition start with AND. Example: groupId "3" with
        // showNotUsed false gives true AND tariff_option_group_id=? AND
        // tariff_option_no_used=false with params ["3"]. A null groupId with showNotUsed true
        // gives just true and lists all options.
        return list("true" + (groupId != null ? " AND tariff_option_group_id=?" : "") + (showNotUsed ? "" : " AND tariff_option_no_used=false"), "title", params.toArray());
    }

    public List<TariffOption> list(Date date) throws SQLException {
        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        // The date is bound twice, once for each end of the range, and a null date1 or date2
        // leaves that side open.
        return list("(date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)", "title", new Object[]{sqlDate, sqlDate});
    }

    @Override
    protected TariffOption getFromRS(ResultSet rs) throws SQLException {
        return new TariffOption()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setTariffIdSet(Utils.toIntegerSet(rs.getString("tariff_ids")))
                .setContractLabels(Utils.toIntegerSet(rs.getString("contract_labels")))
                .setComment(rs.getString("comment"))
                .setDescription(rs.getString("description"))
                .setConfig(rs.getString("config"))
                .setDateFrom(rs.getDate("date1"))
                .setDateTo(rs.getDate("date2"))
                .setDepends(Utils.toIntegerSet(rs.getString("depends")))
                .setIncompatible(Utils.toIntegerSet(rs.getString("incompatible")))
                .setHideForWeb(rs.getBoolean("hideForWeb"))
                .setHideForContractLabels(Utils.toIntegerSet(rs.getString("hide_for_web_contract_labels")))
                .setHideForContractGroupsMode(rs.getInt("hideForWebContractGroupsMode"))
                .setGroupId(rs.getString("tariff_option_group_id"))
                .setNoUsed(rs.getBoolean("tariff_option_no_used"));
    }

    @Override
    protected void updateImpl(TariffOption option) throws SQLException {
        // Parameters are bound by position, so this field order must match the order of the setter
        // calls below.
        List<String> fields = Arrays.asList("title", "tariff_ids", "contract_labels", "comment", "description", "config", "date1", "date2", "depends", "incompatible",
                "hideForWeb", "hide_for_web_contract_labels", "hideForWebContractGroupsMode",
                "tariff_option_group_id", "tariff_option_no_used");
        try (PreparedStatement ps = prepareStatement(option, fields)) {
            int index = 1;
            ps.setString(index++, option.getTitle());
            ps.setString(index++, Utils.toString(option.getTariffIdSet()));
            ps.setString(index++, Utils.toString(option.getContractLabels()));
            ps.setString(index++, option.getComment());
            ps.setString(index++, option.getDescription());
            ps.setString(index++, option.getConfig());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(option.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(option.getDateTo()));
            ps.setString(index++, Utils.toString(option.getDepends()));
            ps.setString(index++, Utils.toString(option.getIncompatible()));
            ps.setBoolean(index++, option.isHideForWeb());
            ps.setString(index++, Utils.toString(option.getHideForContractLabels()));
            ps.setInt(index++, option.getHideForContractGroupsMode());
            ps.setString(index++, option.getGroupId());
            ps.setBoolean(index++, option.isNoUsed());
            // After the fifteen field values, index is 16, the next free parameter position, and
            // is passed on together with the statement.
            executeUpdate(option, index, ps);
        }
    }
}
