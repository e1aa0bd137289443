/*
 * Base DAO for beans that are backed by a row in the shared "entity" table and carry entity
 * attributes. A save first creates or updates that entity row through linkEntity, then calls the
 * subclass's updateImpl, then saves the attributes; a delete removes the attributes before the
 * row. Lists LEFT JOIN "entity" on the table's entityId column and use SQL_CALC_FOUND_ROWS so
 * foundRows can fill the page's record count. Reading calls the subclass's getFromRSImpl, looks up
 * a missing spec id in "entity" and can also load attributes.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

public abstract class AbstractEntityDao<E extends Entity> extends AbstractEntityAttrDao<E> {

    static {
        try {
            // When the class loads, an AddressItemModifiedEventListener is built whose DAO factory
            // returns a stub with null table names, a mapper that returns null and an empty
            // updateImpl. Any failure is logged and class loading continues.
            new AddressItemModifiedEventListener() {
                @Override
                protected AbstractEntityAttrDao<?> newDao(ServerContext context) {
                    return new AbstractEntityDao<Entity>(context.getConnection(), null, null, context.getModuleId(), context.getUserId()) {
                        @Override
                        protected Entity getFromRSImpl(ResultSet rs) {
                            return null;
                        }
                        @Override
                        protected void updateImpl(Entity b) {
                        }
                    };
                }
            };
        } catch (Throwable t) {
            BGLogger.error(t);
        }
    }

    public AbstractEntityDao(Connection con, String tableName, String entityTableSuffix, int moduleId, int userId) {
        // Uses the shared ENTITY_SUPPORT as the attribute support.
        this(con, tableName, entityTableSuffix, ENTITY_SUPPORT, moduleId, userId);
    }

    public AbstractEntityDao(Connection con, String tableName, String entityTableSuffix, EntityAttrDaoSupport entityAttrDaoSupport, int moduleId, int userId) {
        super(con, tableName, entityTableSuffix, entityAttrDaoSupport, moduleId, userId);
    }

    protected void linkEntity(Entity entity) throws BGException {

        // A new entity row is created for a new bean, or for a bean that has a spec but no entity
        // yet. For example, id 0 inserts, and so does id 12 with spec 3 and entityId 0; the
        // generated key becomes the entityId.
        if ((entity.getId() <= 0) || (entity.getEntitySpecId() > 0 && entity.getEntityId() == 0)) {
            String query = "INSERT INTO entity (entitySpecId, title) VALUES (?, ?)";
            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, entity.getEntitySpecId());
                ps.setString(2, "");
                ps.executeUpdate();
                // Получаем id новосозданной entity
                entity.setEntityId(ServerUtils.lastInsertId(ps));
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        } else {
            // For an existing link, the spec id is rewritten only when it is positive. The title
            // is always set to an empty string.
            if(entity.getEntitySpecId() > 0) {
                String query = "UPDATE entity SET entitySpecId=?, title=? WHERE id=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setInt(1, entity.getEntitySpecId());
                    ps.setString(2, "");
                    ps.setInt(3, entity.getEntityId());
                    ps.executeUpdate();
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            } else {
                String query = "UPDATE entity SET title=? WHERE id=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setString(1, "");
                    ps.setInt(2, entity.getEntityId());
                    ps.executeUpdate();
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            }
        }
    }

    /**
     * SQLException is passed to the caller unwrapped.
     */
    protected void unlinkEntity(int entityId) throws SQLException {
        String query = "DELETE FROM entity WHERE entity.id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, entityId);
            ps.executeUpdate();
        }
    }

    @Override
    public void update(final E b) throws BGException, SQLException {
        // linkEntity runs first so entityId is already set when updateImpl runs. Attributes are
        // keyed by b.getId(), so they are written last.
        linkEntity(b);
        updateImpl(b);

        updateEntityAttributes(b.getId(), b.getEntityAttributes());
    }

    @Override
    public int delete(int id) throws Exception {
        // The attributes go first: their DELETE joins the row by its id.
        deleteEntityAttributes(id);

        return super.deleteImpl(id);
    }

    @Override
    protected List<E> list(boolean loadAttributes, Page page, String what, String join, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... param) throws BGException {
        try {
            // SQL_CALC_FOUND_ROWS makes the server count all matching rows, ignoring LIMIT, for
            // the page total.
            if(what == null) {
                what = "SQL_CALC_FOUND_ROWS " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle";
            } else {
                what = "SQL_CALC_FOUND_ROWS " + what + ", entity.entitySpecId, entity.title as entityTitle";
            }
            // The computed what value is the select list: the given or full table columns plus
            // entity fields.
            List<E> result = listImpl(loadAttributes, page, what, "LEFT JOIN entity ON entity.id=" + tableName + ".entityId", join, entityFilter, filter, groupBy, orderBy, param);
            // FOUND_ROWS refers to the last SELECT on the connection, so it must be read right
            // after listImpl.
            Page.setRecordCount(page, ServerUtils.foundRows(con));

            return result;
        } catch (SQLException ex) {
            // If processException returns normally, the caller gets an empty list.
            processException(ex);
        }
        return Collections.emptyList();
    }

    @Override
    protected E getFromRS(final ResultSet rs, boolean loadAttributes) throws SQLException, BGException {
        final E result = getFromRSImpl(rs);
        // The spec id is looked up only when the mapper left it unset but an entity id exists; a
        // missing entity row yields 0. This costs one extra query per such row.
        if (result.getEntityId() > 0 && result.getEntitySpecId() <= 0) {
            try (PreparedStatement ps = con.prepareStatement("SELECT entitySpecId FROM entity WHERE id=?")) {
                ps.setInt(1, result.getEntityId());
                try (ResultSet specRs = ps.executeQuery()) {
                    result.setEntitySpecId(specRs.next() ? specRs.getInt(1) : 0);
                }
            }
        }
        if (loadAttributes) {
            result.setEntityAttributes(getEntityAttributes(result.getEntitySpecId(), result.getId(), false));
        }
        return result;
    }

    /**
     * Реализация заполнения бина сущностью.
     */
    protected abstract E getFromRSImpl(ResultSet rs) throws SQLException, BGException;

    /**
     * Always loads attributes and returns the rows together with the page. On failure the Result
     * holds an empty list and no page.
     */
    protected Result<E> list(Page page, String filter, String orderBy, Object... param) throws BGException {
        try {
            List<E> result = listImpl(true, page, "SQL_CALC_FOUND_ROWS " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle", "LEFT JOIN entity ON entity.id=" + tableName + ".entityId", null, null, filter, null, orderBy, param);
            Page.setRecordCount(page, ServerUtils.foundRows(con));

            return new Result<>(result, page);
        } catch (SQLException e) {
            processException(e);
        }
        return new Result<>(Collections.emptyList());
    }

    protected List<E> listImpl(Page page, String filter, String orderBy, Object... param) throws BGException, SQLException {
        // Unlike the other lists, this one joins no entity table and does not count found rows.
        return listImpl(true, page, tableName + ".*", null, null, null, filter, null, orderBy, param);
    }

    @Override
    protected E getFromRS(ResultSet rs) throws SQLException, BGException {
        // The default mapping always loads attributes.
        return getFromRS(rs, true);
    }
}
