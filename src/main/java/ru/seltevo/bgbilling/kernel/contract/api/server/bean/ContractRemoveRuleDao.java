/*
 * Maps rows of the contract_remove_rule table to ContractRemoveRule objects and writes them back,
 * on top of AbstractIdDao, which supplies the connection, the table name and the generic list.
 * getFromRS builds one rule from the current row, and updateImpl either inserts or updates
 * depending on the id. The rule type decides which extra columns matter. A TIME rule is always
 * given MONTH as its by-time type, both when read and when written. Only a BALANCE rule keeps a
 * stored by-time type and a balance.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractRemoveRule;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;

public class ContractRemoveRuleDao extends AbstractIdDao<ContractRemoveRule> {
    public ContractRemoveRuleDao(Connection con) {
        super(con, "contract_remove_rule", 0);
    }

    @Override
    public List<ContractRemoveRule> list(String filter, String orderBy, Object... params) throws BGException {
        // Passes filter, order and parameters to the inherited list unchanged.
        return super.list(filter, orderBy, params);
    }

    @Override
    protected ContractRemoveRule getFromRS(ResultSet rs) throws SQLException, BGException {
        ContractRemoveRule removeRule = new ContractRemoveRule();

        removeRule.setId(rs.getInt("id"));
        removeRule.setTitle(rs.getString("title"));
        removeRule.setComment(rs.getString("comment"));
        // Both bounds go from SQL timestamp to java.util.Date to LocalDate, the reverse of the
        // single conversion used when writing.
        removeRule.setDateFrom(TimeUtils.convertDateToLocalDate(TimeUtils.convertTimestampToDate(rs.getTimestamp("date_from"))));
        removeRule.setDateTo(TimeUtils.convertDateToLocalDate(TimeUtils.convertTimestampToDate(rs.getTimestamp("date_to"))));
        // Labels and statuses are kept as one string column each and parsed into integer lists.
        // updateImpl writes them with Utils.toString, so both sides must agree on the format.
        removeRule.setLabels(Utils.toIntegerList(rs.getString("labels")));
        removeRule.setStatuses(Utils.toIntegerList(rs.getString("statuses")));

        ContractRemoveRule.RemoveRuleType removeRuleType = ContractRemoveRule.RemoveRuleType.getType(rs.getInt("rule_type"));

        removeRule.setRemoveRuleType(removeRuleType);
        // The null check covers codes for which getType returns no type; such a rule keeps neither
        // a by-time type nor a balance.
        if ((removeRuleType != null) && removeRuleType.equals(ContractRemoveRule.RemoveRuleType.TIME)) {
            // A TIME rule ignores the stored type_remove_by_time column and is forced to MONTH,
            // matching what updateImpl writes for every non-BALANCE rule.
            removeRule.setTypeRuleRemoveByTime(ContractRemoveRule.TypeRuleRemoveByTime.MONTH);
        } else if ((removeRuleType != null) && removeRuleType.equals(ContractRemoveRule.RemoveRuleType.BALANCE)) {
            // Only a BALANCE rule reads its stored by-time type and balance.
            removeRule.setTypeRuleRemoveByTime(ContractRemoveRule.TypeRuleRemoveByTime.getTypeRule(rs.getInt("type_remove_by_time")));
            removeRule.setBalance(rs.getBigDecimal("balance"));
        }
        // time_count is read for every rule type, including a null one.
        removeRule.setTimeCount(rs.getInt("time_count"));

        return removeRule;
    }

    @Override
    protected void updateImpl(ContractRemoveRule removeRule) throws BGException, SQLException {
        if (removeRule.getRemoveRuleType() == null) {
            throw new BGException("Не указан тип правила удаления!");
        }

        String set = " SET title=?, comment=?, date_from=?, date_to=?, labels=?, statuses=?, rule_type=?, type_remove_by_time=?, time_count=?, balance=?";

        // An id above zero gives "UPDATE ... SET ... WHERE id=?". An id of zero or less gives
        // "INSERT INTO ... SET ...", which has no WHERE clause and so no eleventh parameter.
        String query = ( removeRule.getId() > 0 ? "UPDATE " : "INSERT INTO " ) + tableName + set + (removeRule.getId() > 0 ? " WHERE id=?" : "");

        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Parameters are bound in the order of the SET list. After balance the index is 11,
            // which is the position of the WHERE id placeholder.
            int index = 1;
            ps.setString(index++, removeRule.getTitle());
            ps.setString(index++, removeRule.getComment());
            ps.setTimestamp(index++, TimeUtils.convertLocalDateToTimestamp(removeRule.getDateFrom()));
            ps.setTimestamp(index++, TimeUtils.convertLocalDateToTimestamp(removeRule.getDateTo()));
            ps.setString(index++, Utils.toString(removeRule.getLabels()));
            ps.setString(index++, Utils.toString(removeRule.getStatuses()));
            ps.setInt(index++, removeRule.getRemoveRuleType().ordinal());
            // For a BALANCE rule, getTypeRuleRemoveByTime must be non-null or ordinal() throws.
            // Any other rule type stores MONTH's ordinal, whatever its own field holds.
            ps.setInt(index++, removeRule.getRemoveRuleType().equals(ContractRemoveRule.RemoveRuleType.BALANCE) ? removeRule.getTypeRuleRemoveByTime().ordinal(): ContractRemoveRule.TypeRuleRemoveByTime.MONTH.ordinal());
            ps.setInt(index++, removeRule.getTimeCount());
            ps.setBigDecimal(index++, removeRule.getBalance());
            if(removeRule.getId() > 0) {
                ps.setInt(index, removeRule.getId());
            }
            ps.executeUpdate();
        }
    }
}
