/*
 * Manages object types in object_type together with their links to billing modules in
 * object_type_module. Every read goes through getTypeFromRs, which also loads the type's module
 * ids, so each type row costs one extra query. updateType writes the type row first and then
 * replaces its module links. deleteType removes the type and then its links.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Управление типами объектов
 *
 */
public class ObjectTypeManager
{
    private Connection con;

    private static final String TABLE_NAME = "object_type";
    private static final String TABLE_NAME_MODULE = "object_type_module";

    public ObjectTypeManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Получить все типы объектов
     *
     * @return мапа Map(ИД типа, {@link ObjectType})
     */
    public Map<Integer, ObjectType> getTypeMap()
    {
        // Each type in the map carries its module list, because getTypeFromRs queries the module
        // table for every row.
        Map<Integer, ObjectType> result = new HashMap<>();
        String query = "SELECT * FROM " + TABLE_NAME;

        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                ObjectType type = getTypeFromRs(rs);
                result.put(type.getId(), type);
            }
        }
        catch (Exception e)
        {
            // FIXME: потеря исключения?
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Получить список типов объектов
     *
     * @param onlyVisible только видимые или все (видимые и скрытые)
     * @return {@link List <ObjectType>}
     */
    public List<ObjectType> getTypeList(boolean onlyVisible) throws BGException
    {
        List<ObjectType> result = new ArrayList<>();
        // With onlyVisible set, rows with ishidden other than 0 are filtered out; both forms are
        // ordered by title.
        String query = "SELECT * FROM " + TABLE_NAME + (onlyVisible ? " WHERE ishidden=0" : "") + " ORDER BY `title`";

        try
        {
            try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getTypeFromRs(rs));
                }
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Получить тип объекта
     *
     * @param id Ид типа объекта
     * @return {@link ObjectType}
     */
    public ObjectType getType(int id) throws BGException
    {
        ObjectType result = null;
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";

        try
        {
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery())
                {
                    // Only the first matching row is used; an unknown id returns null.
                    if (rs.next())
                    {
                        result = getTypeFromRs(rs);
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Обновить тип
     *
     * @param type {@link ObjectType}
     */
    public int updateType(ObjectType type) throws BGException
    {
        try
        {
            // A type with id 0 or below is inserted and gets a generated id; a positive id updates
            // the existing row with the same four fields.
            if (type.getId() <= 0)
            {
                String query = "INSERT INTO " + TABLE_NAME + " (title, name_macros, comment, ishidden) VALUES (?, ?, ?, ?)";
                try (PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS))
                {
                    ps.setString(1, type.getTitle());
                    ps.setString(2, type.getNameMakros());
                    ps.setString(3, type.getComment());
                    ps.setBoolean(4, type.isHidden());
                    ps.executeUpdate();
                    // The generated id is written into the type before the module links are saved,
                    // so those rows and the return value use the new id.
                    type.setId(ServerUtils.lastInsertId(ps));
                }
            }
            else
            {
                String query = "UPDATE " + TABLE_NAME + " SET title=?, name_macros=?, comment=?, ishidden=? WHERE id=?";
                try(PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setString(1, type.getTitle());
                    ps.setString(2, type.getNameMakros());
                    ps.setString(3, type.getComment());
                    ps.setBoolean(4, type.isHidden());
                    ps.setInt(5, type.getId());
                    ps.executeUpdate();
                }
            }

            // сначала удалить список привязанных биллинговых модулей и потом записать опять
            deleteTypeModules(type.getId());
            // After the delete, an empty module list leaves the type with no links. Example: a
            // type linked to modules 1 and 2 and saved with list [3] ends up linked only to 3.
            if (Utils.notEmptyCollection(type.getModuleList()))
            {
                String query = "INSERT INTO " + TABLE_NAME_MODULE + " (type_id, mid) VALUES (?, ?)";
                try(PreparedStatement ps = con.prepareStatement(query))
                {
                    // The type id is bound once; only the module id changes between batch entries,
                    // and the whole list is sent in one executeBatch.
                    ps.setInt(1, type.getId());
                    for (Integer mid : type.getModuleList())
                    {
                        ps.setInt(2, mid);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
        // The return value is the existing id for an update, or the newly generated id for an
        // insert.
        return type.getId();
    }

    /**
     * Удалить
     *
     * @param id Ид типа
     */
    public void deleteType(int id) throws BGException
    {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";

        try
        {
            try(PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, id);
                ps.executeUpdate();
                // The type row is deleted before its module links. A failure in either step
                // surfaces as BGException, wrapping the SQLException.
                deleteTypeModules(id);
            }
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Удалить привязки к биллинговым модулям для типа
     *
     * @param id ИД типа
     * @throws SQLException
     */
    private void deleteTypeModules(int id) throws SQLException
    {
        // удалить все привязки к модулям для типа
        String query = "DELETE FROM " + TABLE_NAME_MODULE + " WHERE type_id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * The module query runs while the caller's result set is still open on the same connection,
     * once per type row read.
     */
    private ObjectType getTypeFromRs(ResultSet rs) throws SQLException
    {
        int id = rs.getInt("id");
        return new ObjectType()
            .setId(id)
            .setTitle(rs.getString("title"))
            .setNameMakros(rs.getString("name_macros"))
            .setComment(rs.getString("comment"))
            .setHidden(rs.getBoolean("ishidden"))
            .setModuleList(getModuleListByType(id));
    }

    /**
     * Получить биллинговые модули, привязанные к типу
     *
     * @param typeId ИД типа
     * @return {@link List <Integer>}
     */
    private List<Integer> getModuleListByType(int typeId) throws SQLException
    {
        List<Integer> moduleList = new ArrayList<>();
        String query = "SELECT mid FROM " + TABLE_NAME_MODULE + " WHERE type_id=?";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, typeId);
            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // The mid column is read by position, since the query selects only that one
                    // column.
                    moduleList.add(rs.getInt(1));
                }
            }
        }
        return moduleList;
    }

}
