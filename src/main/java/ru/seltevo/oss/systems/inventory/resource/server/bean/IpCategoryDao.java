/*
 * Maps rows of the module's IP category table to IpCategory beans and back, using the inherited
 * id-based DAO for reading, writing and listing. Categories are stored flat with a parent id, and
 * root() assembles all of them into one tree under a root with id 0 that is built in memory, not
 * read from the table.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;

public class IpCategoryDao extends AbstractIdDao<IpCategory>
{
    public IpCategoryDao(Connection con, int moduleId) {
        super(con, "inv_ip_category", moduleId);
    }

    /**
     * Copies the four columns of the current row by name; the caller owns the cursor and advances
     * it.
     */
    protected IpCategory getFromRS(ResultSet rs) throws SQLException
    {
        IpCategory result = new IpCategory();
        result.setId(rs.getInt("id"));
        result.setParentId(rs.getInt("parentId"));
        result.setTitle(rs.getString("title"));
        result.setComment(rs.getString("comment"));
        return result;
    }

    protected void updateImpl(IpCategory ipCategory) throws SQLException
    {
        // Parameters are bound by position from 1, so the order of these names must match the
        // order of the set calls below; executeUpdate then receives the next free index, 4 after
        // these three fields.
        List<String> fields = Arrays.asList("parentId", "title", "comment");
        try(PreparedStatement ps = prepareStatement(ipCategory, fields))
        {
            int index = 1;
            ps.setInt(index++, ipCategory.getParentId());
            ps.setString(index++, ipCategory.getTitle());
            ps.setString(index++, ipCategory.getComment());
            executeUpdate(ipCategory, index, ps);
        }
    }

    /**
     * The id-0 root is not a table row; every stored category is passed to TreeUtils.tree to be
     * attached beneath it.
     */
    public IpCategory root() throws Exception {
        IpCategory root = new IpCategory();
        root.setId(0);
        root.setTitle("Категории IP ресурсов");
        return TreeUtils.tree(list(null, null), root);
    }

    /**
     * Overrides the no-argument list with the same two-null call that root() uses.
     */
    @Override
    public List<IpCategory> list() throws SQLException {
        return list(null, null);
    }
}
