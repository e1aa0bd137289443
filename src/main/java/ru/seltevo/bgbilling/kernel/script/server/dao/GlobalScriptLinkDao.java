/*
 * Maps global_script_link rows (id, title and class name) to GlobalScriptLink beans. It saves them
 * through the inherited id-based DAO methods and lists all links ordered by title.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;

public class GlobalScriptLinkDao extends AbstractIdDao<GlobalScriptLink> {
    public GlobalScriptLinkDao(Connection con) {
        super(con, "global_script_link");
    }

    @Override
    protected GlobalScriptLink getFromRS(ResultSet rs) throws SQLException {
        return new GlobalScriptLink()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setClassName(rs.getString("class_name"));
    }

    @Override
    protected void updateImpl(GlobalScriptLink globalScriptLink) throws SQLException {
        // The order of these column names must match the order of the two setString calls. index
        // ends at 3 when handed to the base class.
        List<String> fields = Arrays.asList("title", "class_name");
        try (PreparedStatement ps = prepareStatement(globalScriptLink, fields)) {
            int index = 1;
            ps.setString(index++, globalScriptLink.getTitle());
            ps.setString(index++, globalScriptLink.getClassName());
            executeUpdate(globalScriptLink, index, ps);
        }
    }

    public List<GlobalScriptLink> getList() throws SQLException
    {
        // The empty condition selects every link, ordered by title.
        return list("", "title");
    }
}
