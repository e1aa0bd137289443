/*
 * Reads and writes the values of list-type object parameters in the object_list_value table. All
 * methods share the connection given to the constructor and build beans through
 * getListValueFromRs. updateValue chooses between insert and update by id and writes the generated
 * id back into the bean.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Управление списками значений параметров объектов
 */
public class ListValueManager
{
    /**
     * The connection is supplied by the caller and used by every method; this class never closes
     * it.
     */
    private Connection con;

    private static final String TABLE_NAME = "object_list_value";

    public ListValueManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Получить все значения типа "Список" для параметров
     * @return мапа где ключ - ИД значения
     * @throws SQLException
     */
    public Map<Integer, ListValue> getValuesMap() throws SQLException
    {
        Map<Integer, ListValue> result = new HashMap<>();

        String query = "SELECT * FROM " + TABLE_NAME;

        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                ListValue value = getListValueFromRs(rs);
                // Values are keyed by their id; if two rows had the same id, the later one would
                // replace the earlier.
                result.put(value.getId(), value);
            }
        }
        return result;
    }

    /**
     * Получить значение
     * @param id ИД значения
     * @return {@link ListValue}
     */
    public ListValue getValue(int id) throws SQLException
    {
        ListValue result = null;

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);
            try(ResultSet rs = ps.executeQuery())
            {
                // If several rows matched, the last one read would be kept; with no matching row
                // the method returns null.
                while (rs.next())
                {
                    result = getListValueFromRs(rs);
                }
            }
        }
        return result;
    }

    /**
     * Получить значения, привязанные к параметру типа "Список"
     * @param listParamId ИД параметра
     * @return {@link List<ListValue>}
     */
    public List<ListValue> getValues(int listParamId) throws SQLException
    {
        List<ListValue> result = new ArrayList<>();

        // Values of one parameter come back sorted by title; an unknown parameter id gives an
        // empty list, not null.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE param_id=? ORDER BY title";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, listParamId);
            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getListValueFromRs(rs));
                }
            }
        }
        return result;
    }

    /**
     * Обновить значение
     * @param value {@link ListValue}
     */
    public void updateValue(ListValue value) throws SQLException
    {
        // A null value fails with NullPointerException before any SQL runs.
        Objects.requireNonNull(value);

        // Example: a value with id 12 becomes an UPDATE of row 12, while id 0 or any negative id
        // becomes an INSERT.
        boolean update = value.getId() > 0;

        String query = update
                ? "UPDATE " + TABLE_NAME + " SET param_id=?, title=? WHERE id=?"
                : "INSERT INTO " + TABLE_NAME + " (param_id, title) VALUES (?, ?)";

        // Generated keys are requested in both branches, but they are only read after an insert.
        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setInt(index++, value.getParamId());
            ps.setString(index++, value.getTitle());

            // The id is bound as the third placeholder only for the UPDATE form; the INSERT has
            // just two.
            if(update)
                ps.setInt(index++, value.getId());

            ps.executeUpdate();

            if(!update)
            {
                // установить сгенерированный ИД
                value.setId(ServerUtils.lastInsertId(ps));
            }
        }
    }

    /**
     * Удалить значение
     * @param id ИД значения
     */
    public void deleteValue(int id) throws SQLException
    {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);
            // Deleting an id that does not exist changes no rows and raises no error.
            ps.executeUpdate();
        }
    }

    private ListValue getListValueFromRs(ResultSet rs) throws SQLException
    {
        // Columns are read by name, so the mapping does not depend on the column order returned by
        // SELECT *.
        return new ListValue(rs.getInt("id"), rs.getString("title"))
                .setParamId(rs.getInt("param_id"));
    }

}
