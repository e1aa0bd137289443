/*
 * Stores user right rules in table user_right_rule through the inherited id-based DAO helpers.
 * getFromRS maps a row and decodes the type byte through RightType, and getUserRightRules lists
 * the rules of one right group by group_id. updateImpl, reached through update, treats an id below
 * 1 as a new rule. For a new rule it first looks for an identical row so that no duplicate is
 * inserted; if none is found, it writes the five rule columns with INSERT, and for an existing
 * rule it writes them with UPDATE.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RightType;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;

public class UserRightRuleDao extends AbstractIdDao<UserRightRule> {

	public UserRightRuleDao(Connection con) {
		super(con, "user_right_rule");
	}

	public List<UserRightRule> getUserRightRules(int rightGroupId) throws SQLException {
		return list("group_id=?", "title", rightGroupId);
	}

	@Override
	protected UserRightRule getFromRS(ResultSet rs) throws SQLException {
		return new UserRightRule()
				.setId(rs.getInt("id"))
				.setRightGroupId(rs.getInt("group_id"))
				.setTitle(rs.getString("title"))
				.setModuleId(rs.getInt("module_id"))
				.setRightType(RightType.getRightTypeByCode(rs.getByte("type")))
				.setActive(rs.getBoolean("active"))
				.setRule(rs.getString("rule"));
	}

	@Override
	public void update(UserRightRule userRightRule) throws SQLException {
		super.update(userRightRule);
	}

	@Override
	protected void updateImpl(UserRightRule userRightRule) throws SQLException {
		// Example: a rule with id 0 whose group, module, title, type and rule all match an
		// existing row takes that row's id, and nothing is written. If several rows match, the
		// loop leaves the id of the last row read.
		boolean insert = userRightRule.getId() < 1;
		if (insert) {
			String sql = "SELECT id FROM " + tableName
					+ " WHERE group_id=? AND module_id=? AND title=? AND type=? AND rule=?";
			try (PreparedStatement psSelect = con.prepareStatement(sql)) {
				int index = 1;
				psSelect.setInt(index++, userRightRule.getRightGroupId());
				psSelect.setInt(index++, userRightRule.getModuleId());
				psSelect.setString(index++, userRightRule.getTitle());
				psSelect.setByte(index++, userRightRule.getRightType().getCode());
				psSelect.setString(index++, userRightRule.getRule());
				try (ResultSet rs = psSelect.executeQuery()) {
					while (rs.next())
						userRightRule.setId(rs.getInt(1));
				}
			}
			if (userRightRule.getId() > 0)
				return;
		}
		// The active column, although read in getFromRS, is not among the written columns, so
		// saving a rule does not change it.
		String sql = (insert ? "INSERT INTO " : "UPDATE ") + tableName + " SET group_id=?, module_id=?, title=?, type=?, rule=?"
				+ (insert ? "" : " WHERE id=?");
		try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setInt(index++, userRightRule.getRightGroupId());
			ps.setInt(index++, userRightRule.getModuleId());
			ps.setString(index++, userRightRule.getTitle());
			ps.setByte(index++, userRightRule.getRightType().getCode());
			ps.setString(index++, userRightRule.getRule());
			// After five bindings index is 6, which is the position of the id placeholder in the
			// UPDATE form; it is handed to the inherited executeUpdate together with the rule.
			executeUpdate(userRightRule, index, ps);
		}
	}
}
