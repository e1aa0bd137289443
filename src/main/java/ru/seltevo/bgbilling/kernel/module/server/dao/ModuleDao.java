/*
 * Maps the module table to BGModule beans holding only id, name and title. list returns all
 * modules, or only those with a given name, ordered by title. updateImpl writes title and name
 * through the inherited prepareStatement and executeUpdate helpers, which work out the statement
 * and the id handling.
 */
package ru.seltevo.bgbilling.kernel.module.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

public class ModuleDao extends AbstractIdDao<BGModule> {

    public static final String TABLE_MODULE = "module";

    public ModuleDao(Connection con) {
        super(con, TABLE_MODULE);
    }

    public List<BGModule> list(String name) throws SQLException {
        List<BGModule> result = new ArrayList<>();
        // A null name drops the WHERE clause and lists every module; otherwise only rows with that
        // exact name are returned.
        String query = "SELECT * FROM "+tableName+ (name != null ? " WHERE name=?":"")+" ORDER BY title";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            if (name != null) {
                ps.setString(1, name);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getFromRS(rs));
                }
            }
        }
        return result;
    }

    @Override
    protected BGModule getFromRS(ResultSet rs) throws SQLException {
        return new BGModule()
                .setId(rs.getInt("id"))
                .setName(rs.getString("name"))
                .setTitle(rs.getString("title"));
    }

    @Override
    protected void updateImpl(BGModule bgModule) throws SQLException {
        Objects.requireNonNull(bgModule, "bgModule must be not null");

        // The column list order must match the binding order below: title first, then name.
        try (PreparedStatement ps = prepareStatement(bgModule, Arrays.asList("title", "name"))) {
            int index = 1;
            ps.setString(index++, bgModule.getTitle());
            ps.setString(index++, bgModule.getName());

            // After the two binds index is 3, and executeUpdate continues binding from that
            // position.
            executeUpdate(bgModule, index, ps);
        }
    }
}
