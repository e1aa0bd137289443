/*
 * Reads and saves per-template mail settings in the mail_config table, where a row is identified
 * by component id, module id and key together. Result rows become MailConfig objects through
 * getFromRS. updateImpl saves one config by trying an UPDATE on that triple, and falls back to an
 * INSERT with the same values when no row was affected.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;

public class MailConfigDao extends AbstractDao<MailConfig> {

	public MailConfigDao(Connection con)
	{
		super(con, "mail_config");
	}

	public List<MailConfig> list() throws SQLException
	{
		return list(null, null);
	}

	public MailConfig get(String componentId, int moduleId, String key) throws SQLException
	{
		// Placeholders bind in the order componentId, moduleId, key. Column names are quoted with
		// backticks because key is a reserved word in MySQL.
		return get("`component_id`=? AND `module_id`=? AND `key`=?", componentId, moduleId, key);
	}

	@Override
	protected MailConfig getFromRS(ResultSet rs) throws SQLException {
		// The three mode columns hold enum constant names. Enum.valueOf throws
		// IllegalArgumentException for an unknown name and NullPointerException for a SQL NULL, so
		// such a row cannot be read.
		return new MailConfig()
				.setComponentId(rs.getString("component_id"))
				.setModuleId(rs.getInt("module_id"))
				.setKey(rs.getString("key"))
				.setSubjectMode(MailConfig.SubjectMode.valueOf(rs.getString("subject_mode")))
				.setSubjectCustom(rs.getString("subject_custom"))
				.setPatternMode(MailConfig.PatternMode.valueOf(rs.getString("pattern_mode")))
				.setPatternCustom(rs.getString("pattern_custom"))
				.setHandlerMode(MailConfig.HandlerMode.valueOf(rs.getString("handler_mode")))
				.setHandlerCustom(rs.getString("handler_custom"))
				.setHandlerParams(rs.getString("handler_params"));
	}

	@Override
	protected void updateImpl(MailConfig mailConfig) throws SQLException {
		// A null config fails here before any statement runs; a null mode would fail later, on
		// name().
		Objects.requireNonNull(mailConfig);

		boolean update = false;

		String querySet = "subject_mode=?, subject_custom=?, pattern_mode=?, pattern_custom=?, handler_mode=?, handler_custom=?, handler_params=?";
		// The SET values come first and the key columns last, so the bind order below must follow
		// querySet and then the WHERE clause.
		String query = "UPDATE " + tableName + " SET " + querySet + " WHERE `component_id`=? AND `module_id`=? AND `key`=?";
		try (PreparedStatement psUpdate = con.prepareStatement( query ))
		{
			int index = 1;
			psUpdate.setString( index++, mailConfig.getSubjectMode().name() );
			psUpdate.setString( index++, mailConfig.getSubjectCustom() );
			psUpdate.setString( index++, mailConfig.getPatternMode().name() );
			psUpdate.setString( index++, mailConfig.getPatternCustom() );
			psUpdate.setString( index++, mailConfig.getHandlerMode().name() );
			psUpdate.setString( index++, mailConfig.getHandlerCustom() );
			psUpdate.setString( index++, mailConfig.getHandlerParams() );
			psUpdate.setString( index++, mailConfig.getComponentId() );
			psUpdate.setInt( index++, mailConfig.getModuleId() );
			psUpdate.setString( index++, mailConfig.getKey() );
			// executeUpdate returns the number of affected rows; zero means no row was changed for
			// this key, so the insert branch runs.
			update = psUpdate.executeUpdate() > 0;
		}

		if( !update )
		{
			// This uses the MySQL INSERT ... SET form. Here the key columns come first, so the
			// bind order differs from the update above.
			query = "INSERT INTO " + tableName + " SET `component_id`=?, `module_id`=?, `key`=?, " + querySet;
			try (PreparedStatement psInsert = con.prepareStatement( query ))
			{
				int index = 1;
				psInsert.setString( index++, mailConfig.getComponentId() );
				psInsert.setInt( index++, mailConfig.getModuleId() );
				psInsert.setString( index++, mailConfig.getKey() );
				psInsert.setString( index++, mailConfig.getSubjectMode().name() );
				psInsert.setString( index++, mailConfig.getSubjectCustom() );
				psInsert.setString( index++, mailConfig.getPatternMode().name() );
				psInsert.setString( index++, mailConfig.getPatternCustom() );
				psInsert.setString( index++, mailConfig.getHandlerMode().name() );
				psInsert.setString( index++, mailConfig.getHandlerCustom() );
				psInsert.setString( index++, mailConfig.getHandlerParams() );
				psInsert.executeUpdate();
			}
		}
	}

}
