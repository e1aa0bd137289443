/*
 * Reads rows of the installed_modules table into BGInstalledModule beans, optionally filtered by
 * component type and ordered by title, and deletes rows by module name. list builds one
 * placeholder per requested type and binds each type's lower-cased enum name. It then drops rows
 * whose name is in a fixed ignore set before mapping the remaining rows through getFromRS.
 * getFromRS upper-cases the stored type back into the enum, so stored type values must match a
 * ComponentType constant apart from case.
 */
package ru.seltevo.bgbilling.kernel.module.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;

/**
 * DAO для работы с установленными модулями.
 */
public class InstalledModulesDao extends AbstractIdDao<BGInstalledModule> {

    public static final String TABLE_INSTALLED_MODULES = "installed_modules";

    /**
     * Rows with these names are left out of every list result, whatever types were asked for.
     */
    private final Set<String> ignoreComponent = new HashSet<>(Arrays.asList("ipn", "dialup", "phone", "voiceip"));

    public InstalledModulesDao(Connection con) {
        super(con, TABLE_INSTALLED_MODULES);
    }

    public List<BGInstalledModule> list(ComponentType... types) throws SQLException {
        List<BGInstalledModule> result = new ArrayList<>();
        String query = "SELECT id, enabled, type, name, title, version, pack_client, pack_server FROM "+tableName;
        // With null or no types the query has no WHERE clause and returns every row.
        if (types != null && types.length > 0) {
            // One placeholder per type, so two types give " WHERE type IN ( ?,? )".
            query += " WHERE type IN ( "+Arrays.asList(types).stream().map(type->"?").collect(Collectors.joining(","))+" )";
        }
        query += " ORDER BY title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            if (types != null && types.length > 0) {
                for (ComponentType type : types) {
                    // Binds start at JDBC index 1 and follow the order of the placeholders, using
                    // values such as "module" for ComponentType.MODULE.
                    ps.setString(index++, type.name().toLowerCase());
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Ignored names are filtered in Java after the query, so the title order of
                    // the kept rows is unchanged; a null name is not in the set and is kept.
                    if(skipComponent(rs.getString("name"))) {
                        continue;
                    }
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    private boolean skipComponent(final String name) {
        return ignoreComponent.contains(name);
    }

    /**
     * Removes every row with this name, whether there are none or several.
     */
    public void deleteByName(String name) throws SQLException {
        String query = "DELETE FROM "+tableName+" WHERE name=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }

    @Override
    protected void updateImpl(BGInstalledModule bgInstalledModule) throws SQLException {

    }

    @Override
    protected BGInstalledModule getFromRS(ResultSet rs) throws SQLException {
        // An unknown type value makes valueOf throw IllegalArgumentException, and a NULL type
        // throws NullPointerException.
        return new BGInstalledModule()
                .setId(rs.getInt("id"))
                .setEnabled(rs.getBoolean("enabled"))
                .setType(ComponentType.valueOf(rs.getString("type").toUpperCase()))
                .setName(rs.getString("name"))
                .setTitle(rs.getString("title"))
                .setVersion(rs.getString("version"))
                .setPackageClient(rs.getString("pack_client"))
                .setPackageServer(rs.getString("pack_server"));
    }

}
