/*
 * Stores named XSL patterns in the xsl_pattern table on top of the shared AbstractDao base. list
 * delegates to the base listImpl sorted by name, and getFromRS turns one row into an XslPattern.
 * updateImpl inserts a row, or replaces the update time and data when the insert hits a duplicate
 * key.
 */
package ru.seltevo.oss.kernel.xsl.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.oss.kernel.xsl.common.bean.XslPattern;

public class XslPatternDao
        extends AbstractDao<XslPattern>
{
    public XslPatternDao(Connection con) {
        super(con, "xsl_pattern");
    }

    public List<XslPattern> list() throws SQLException {
        return listImpl( null, null, "name" );
    }

    /**
     * Returns true only when at least one row with exactly this name was deleted. An unknown name
     * gives false, not an exception.
     */
    public boolean delete(String name) throws SQLException {
        String query = "DELETE FROM " + tableName + " WHERE name=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setString(index++, name);

            return ps.executeUpdate() > 0;
        }
    }

    @Override
    protected XslPattern getFromRS(ResultSet rs) throws SQLException {
        return new XslPattern()
                .setUpdateTime(rs.getLong("update_time"))
                .setName(rs.getString("name"))
                .setData(rs.getString("data"))
        ;
    }

    @Override
    protected void updateImpl(XslPattern xslPattern) throws SQLException {
        Objects.requireNonNull(xslPattern);

        // update_time and data are bound twice, once for the insert and once for the duplicate-key
        // branch, so the five placeholders must keep this order. The name is set only on insert.
        String query = "INSERT INTO " + tableName + " SET name=?, update_time=?, data=? ON DUPLICATE KEY UPDATE update_time=?, data=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            ps.setString(index++, xslPattern.getName());
            ps.setLong(index++, xslPattern.getUpdateTime());
            ps.setString(index++, xslPattern.getData());

            ps.setLong(index++, xslPattern.getUpdateTime());
            ps.setString(index++, xslPattern.getData());

            ps.executeUpdate();
        }
    }

}
