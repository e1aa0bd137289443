/*
 * Reads and writes contract object types: each row of object_type is paired with the set of module
 * ids linked to it in object_type_module. Loading a row runs a second query for those links.
 * Saving writes the type row and then rewrites its links. Deletion removes the row through the
 * base class and then clears its links, while lookup by title and the full list go through the
 * base class's generic queries.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Contract object type DAO.
 *
 */
public class ContractObjectTypeDao
    extends AbstractDirectoryIdDao<ContractObjectType>
{
    public ContractObjectTypeDao(Connection con)
    {
        super(con, "object_type", 0);
    }

    /**
     * Maps the current row to a bean and then queries object_type_module on the same connection
     * for that id, so each loaded type costs one extra query; a type with no links gets an empty
     * set.
     */
    @Override
    protected ContractObjectType getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        ContractObjectType result = new ContractObjectType().setId(rs.getInt("id")).setTitle(rs.getString("title")).setEntityTitleMacros(rs.getString("name_macros"))
            .setComment(rs.getString("comment")).setHidden(rs.getBoolean("ishidden"));

        Set<Integer> moduleIds = new HashSet<>();

        String query = "SELECT mid FROM object_type_module WHERE type_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, result.getId());

            try (ResultSet rs2 = ps.executeQuery())
            {
                while (rs2.next())
                    moduleIds.add(rs2.getInt(1));
            }
        }

        result.setModuleIds(moduleIds);

        return result;
    }

    @Override
    protected void updateImpl(ContractObjectType contractObjectType)
        throws BGException, SQLException
    {
        Objects.requireNonNull(contractObjectType);

        // An id above zero means UPDATE of the existing row; zero or negative means INSERT, and
        // the generated key is written back into the bean so the link statements below use the new
        // id.
        final boolean update = contractObjectType.getId() > 0;
        String query = update
            ? "UPDATE " + tableName + " SET title=?, name_macros=?, comment=?, ishidden=? WHERE id=?"
            : "INSERT INTO " + tableName + " (title, name_macros, comment, ishidden) VALUES (?, ?, ?, ?)";

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setString(index++, contractObjectType.getTitle());
            ps.setString(index++, contractObjectType.getEntityTitleMacros());
            ps.setString(index++, contractObjectType.getComment());
            ps.setBoolean(index++, contractObjectType.isHidden());

            if (update)
                ps.setInt(index++, contractObjectType.getId());

            ps.executeUpdate();

            if (!update)
                contractObjectType.setId(ServerUtils.lastInsertId(ps));
        }

        // Links are replaced wholesale: all old rows for the type are deleted and the current
        // module set is batch-inserted, so a module dropped from the set disappears and an empty
        // set leaves the type with no links.
        query = "DELETE FROM object_type_module WHERE type_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractObjectType.getId());

            ps.executeUpdate();
        }

        query = "INSERT INTO object_type_module SET type_id=?, mid=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractObjectType.getId());

            for (Integer moduleId : contractObjectType.getModuleIds())
            {
                ps.setInt(2, moduleId);
                ps.addBatch();
            }

            ps.executeBatch();
        }
    }

    @Override
    protected int deleteImpl(int id) throws BGException, SQLException
    {
        // The base class result is what this method returns; the link cleanup below does not
        // change it.
        int result = super.deleteImpl(id);

        String query = "DELETE FROM object_type_module WHERE type_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);

            ps.executeUpdate();
        }

        return result;
    }

    /**
     * Looks the type up by exact title through the base class get with a title=? condition.
     */
    @Override
    public ContractObjectType getDirectoryItem(String title)
            throws Exception
    {
        return super.get("title=?", title);
    }

    public List<ContractObjectType> directoryItems()
            throws Exception
    {
        return super.list(null, null, new Object[0]);
    }
}
