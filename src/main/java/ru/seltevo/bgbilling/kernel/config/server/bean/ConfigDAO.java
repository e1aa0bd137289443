/*
 * Reads and writes module configurations in the module_config table, one row per configuration
 * with module id, title, text, editor id, active flag and edit time. Reads go through the
 * inherited query helpers, which build each ConfigData in getFromRS, and saving goes through
 * updateImpl. A module can hold several configurations: setActiveModuleConfig marks one as active,
 * and getActiveConfig and getActiveModuleConfig read it back as a full bean or as bare text.
 */
package ru.seltevo.bgbilling.kernel.config.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.common.TimeUtils;

public class ConfigDAO extends AbstractIdDao<ConfigData> {
    public ConfigDAO(Connection con) {
        super(con, "module_config");
    }

    public List<ConfigData> list(int modulId) throws SQLException {
        return list(modulId, true);
    }

    public ConfigData getActiveConfig(int modulId) throws SQLException {
        return get("active=true AND mid=?", modulId);
    }

    public List<ConfigData> list(int modulId, boolean loadConfig) throws SQLException {
        // Rows are filtered by module id. When loadConfig is false, the text is still read but is
        // then blanked to an empty string, so callers get the metadata without the body.
        List<ConfigData> list = super.list("mid=?", "title", modulId);

        if (!loadConfig) {
            list.forEach(configData -> {
                configData.setConfig("");
            });
        }

        return list;
    }

    @Override
    protected ConfigData getFromRS(ResultSet rs) throws SQLException {
        return new ConfigData()
                .setId(rs.getInt("id"))
                .setModuleId(rs.getInt("mid"))
                .setTitle(rs.getString("title"))
                .setConfig(rs.getString("config"))
                .setUserId(rs.getInt("uid"))
                .setActive(rs.getBoolean("active"))
                .setLastEdited(rs.getTimestamp("dt"));
    }

    @Override
    protected void updateImpl(ConfigData config) throws SQLException {
        Objects.requireNonNull(config);

        // The sign of the id is passed to the helpers that build the statement and its WHERE
        // clause, so an existing row must carry its positive id before saving.
        final boolean update = config.getId() > 0;

        int c = 1;
        String query = sqlCommandAndTable(update) + " SET mid=?, dt=?, title=?, uid=?, config=?, active=?" + sqlWhereId(update);

        try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setInt(c++, config.getModuleId());
            ps.setTimestamp(c++, TimeUtils.convertDateToTimestamp(config.getLastEdited()));
            ps.setString(c++, config.getTitle());
            ps.setInt(c++, config.getUserId());
            ps.setString(c++, config.getConfig());
            ps.setBoolean(c++, config.isActive());

            // After the six setters c equals 7, the next unused parameter index, which is handed
            // to executeUpdate along with the bean and the statement.
            executeUpdate(config, c, ps);
        }
    }

    public void setActiveModuleConfig(int moduleId, int configId) throws SQLException {
        // Sets active to the result of id=?, so the chosen row becomes true and every other row of
        // the module becomes false. For module 5 with rows 10, 11 and 12 and configId 11, only row
        // 11 stays active. A configId outside the module leaves no row active.
        final String query = "UPDATE " + tableName + " SET active=(id=?) WHERE mid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, configId);
            ps.setInt(2, moduleId);
            ps.executeUpdate();
        }
    }

    public String getActiveModuleConfig(int moduleId) throws SQLException {
        String config = null;
        final String query = "SELECT config FROM " + tableName + " WHERE mid=? AND active=1 LIMIT 1";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    config = rs.getString(1);
                }
            }
        }
        // Stays null when the module has no active row.
        return config;
    }
}
