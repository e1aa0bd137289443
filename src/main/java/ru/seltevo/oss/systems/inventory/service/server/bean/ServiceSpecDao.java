/*
 * Stores service specifications as a tree in the inv_service_spec table, linked through parentId,
 * and exposes them through the Directory interface. updateImpl inserts or updates a row, and
 * getFromRSImpl reads a row back into a ServiceSpec. list builds a filtered query and passes it to
 * the inherited list. move changes the parent of several items after it checks the tree returned
 * by directoryItems for cycles. The other Directory methods delegate to the inherited get, update
 * and delete.
 */
package ru.seltevo.oss.systems.inventory.service.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

/**
 * Работа со справочником услуг.
 */
public class ServiceSpecDao extends AbstractEntityDao<ServiceSpec> implements Directory<ServiceSpec>
{
    /**
     * The module and the user both default to 0.
     */
    public ServiceSpecDao( Connection con)
    {
        this(con, 0, 0);
    }

    public ServiceSpecDao( Connection con, int moduleId)
    {
        this(con, moduleId, 0);
    }

    public ServiceSpecDao( Connection con, int moduleId, int userId)
    {
        super(con, "inv_service_spec", null, moduleId, userId);
    }

    @Override
    protected void updateImpl( ServiceSpec b) throws BGException, SQLException
    {
        // An id of zero or less marks a new specification. It is inserted, and the generated key
        // is written back into the bean so the caller gets the new id.
        if (b.getId() <= 0) {
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + tableName +
                    " (entityId, parentId, title, moduleId, identifier, dateFrom, dateTo" +
                    ", comment, description) VALUES (?,?,?,?,?,?,?,?,?)",
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, b.getEntityId());
            ps.setInt(2, b.getParentId());
            ps.setString(3, b.getTitle());
            ps.setInt(4, b.getModuleId());
            ps.setString(5, b.getIdentifier());
            ps.setDate(6, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
            ps.setDate(7, TimeUtils.convertDateToSqlDate(b.getDateTo()));
            ps.setString(8, b.getComment());
            ps.setString(9, b.getDescription());
            ps.executeUpdate();
            // This works only because the statement was prepared with RETURN_GENERATED_KEYS.
            b.setId(ServerUtils.lastInsertId(ps));
            }
        } else {
            // parentId is not in the SET list, so an existing item's parent changes only through
            // move.
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET entityId=?, title=?, moduleId=?, " +
                    "identifier=?, dateFrom=?, dateTo=?, comment=?, description=? WHERE id=?"
            )) {
            ps.setInt(1, b.getEntityId());
            ps.setString(2, b.getTitle());
            ps.setInt(3, b.getModuleId());
            ps.setString(4, b.getIdentifier());
            ps.setDate(5, TimeUtils.convertDateToSqlDate(b.getDateFrom()));
            ps.setDate(6, TimeUtils.convertDateToSqlDate(b.getDateTo()));
            ps.setString(7, b.getComment());
            ps.setString(8, b.getDescription());
            ps.setInt(9, b.getId());
            ps.executeUpdate();
            }
        }
    }

    /**
     * Each condition has a boolean flag before it, and a true flag switches that condition off.
     * moduleId below 0 searches all modules, and a null date or a blank title disables its own
     * check. The two dates select specifications whose validity overlaps the given period.
     * Example: for 1 to 31 March, a spec valid from 15 March with no end matches, but one that
     * ended on 28 February does not.
     */
    public List<ServiceSpec> list(int moduleId, Date dateFrom, Date dateTo, String title, List<FilterEntityAttr> entityFilter) throws BGException
    {
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);

        // The order of the parameter array must match the placeholders. The requested dateTo is
        // compared with the dateFrom column, and the requested dateFrom with the dateTo column.
        return super.list(true, null, null, null, entityFilter,
                "(? OR moduleId=?) AND (? OR dateFrom IS NULL OR dateFrom<=?) AND (? OR dateTo IS NULL OR ?<=dateTo)" +
                        " AND (? OR " + tableName + ".title LIKE ?)",
                tableName + ".id",
                null,
                new Object[]{moduleId < 0, moduleId,
                        sqlDateTo == null, sqlDateTo, sqlDateFrom == null, sqlDateFrom,
                        Utils.isBlankString(title), "%" + title + "%"});
    }

    @Override
    protected ServiceSpec getFromRSImpl( ResultSet rs) throws SQLException, BGException
    {
        // Reads back every column that updateImpl writes, plus the id.
        return new ServiceSpec().setId(rs.getInt("id"))
                .setEntityId(rs.getInt("entityId"))
                .setTitle(rs.getString("title"))
                .setParentId(rs.getInt("parentId"))
                .setModuleId(rs.getInt("moduleId"))
                .setIdentifier(rs.getString("identifier"))
                .setDateFrom(rs.getDate("dateFrom"))
                .setDateTo(rs.getDate("dateTo"))
                .setComment(rs.getString("comment"))
                .setDescription(rs.getString("description"));
    }

    /**
     * Перемещение объектов из одного родителя к другому.
     *
     * @param newParentId новый родительский объект
     * @param children дочерние объекты
     * @throws BGException в случае ошибки
     */
    public void move(int newParentId,  Set<Integer> children) throws BGException
    {
        // A new parent of 0 is accepted, but a negative id, a null set or an empty set is rejected
        // before any database work.
        if (newParentId < 0 || children == null || children.size() == 0)
            throw new BGIllegalArgumentException();

        try {
            // The whole directory is loaded so each moved item's subtree can be rebuilt in memory.
            List<ServiceSpec> list = directoryItems();
            for (Integer id : children) {
                // If the target parent lies inside the subtree of an item being moved, the move
                // would create a cycle. Example: with A→B→C, moving A under C is rejected because
                // C is found in A's subtree.
                Node child = TreeUtils.tree(list, id);
                if (TreeUtils.find(child, newParentId) != null)
                    throw new BGMessageException("Невозможно переместить родительский объект в дочерний.");
            }

            // The child ids are written into the query text, and only the parameter for the new
            // parent is bound.
            String query = "UPDATE " + tableName + " SET parentId=? WHERE id IN (" + Utils.toString(children) + ")";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, newParentId);
                ps.executeUpdate();
            }
        }
        catch (SQLException e) {
            // SQL failures are wrapped so that callers only see BGException.
            throw new BGException(e);
        }
    }

    @Override
    public ServiceSpec getDirectoryItem( int id) throws Exception
    {
        return get(id);
    }

    @Override
    public ServiceSpec getDirectoryItem( String title) throws Exception
    {
        return get("title=?", title);
    }

    @Override
    public List<ServiceSpec> directoryItems() throws SQLException
    {
        try {
            // A module of -1 and null filters switch every condition off, so this returns all
            // records. Any failure is rethrown unchecked as BGRuntimeException.
            return list(-1, null, null, null, null);
        } catch (Exception ex) {
            throw new BGRuntimeException(ex);
        }
    }

    @Override
    public ServiceSpec updateDirectoryItem( ServiceSpec serviceSpec) throws Exception
    {
        // update fills in the id for new items, so the returned bean carries the stored id.
        update(serviceSpec);
        return serviceSpec;
    }

    @Override
    public int deleteDirectoryItem( int id) throws Exception
    {
        return delete(id);
    }
}
