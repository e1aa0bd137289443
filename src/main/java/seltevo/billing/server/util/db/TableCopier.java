/*
 * Copies rows of a table into the same table with one INSERT ... SELECT. copyRecord builds the
 * column list from metadata, gives each column its source value, a ? parameter or a raw SQL
 * expression, and returns a generated key. updateColumn sets one column on the rows that a where
 * clause selects. Table names, column names, where clauses and expression values go into the SQL
 * text as given; only parameter values and updateColumn's value are bound.
 */
package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Копирование строк таблицы с заменой значений части колонок.
 */
public class TableCopier
{
    private final Connection con;

    public TableCopier(Connection con)
    {
        this.con = con;
    }

    /**
     * Копирует строки tableName, отобранные условием where; колонки из values получают новые значения,
     * автоинкрементная колонка - новое значение.
     *
     * @return код (автоинкремент) первой новой строки, 0 - если его нет или ничего не скопировано
     */
    public int copyRecord(String tableName, String where, Map<String, ColumnValue> values)
        throws SQLException
    {
        List<String> columns = new ArrayList<String>();
        // LIMIT 0 fetches no rows, only the metadata needed for the column list.
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " LIMIT 0"))
        {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                // Auto-increment columns are left out so the database assigns new keys, unless
                // values names them. For a table with id AUTO_INCREMENT and title, and no id entry
                // in values, only title is copied.
                if (!md.isAutoIncrement(i) || values.containsKey(md.getColumnName(i)))
                {
                    columns.add(md.getColumnName(i));
                }
            }
        }

        StringBuilder select = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (String column : columns)
        {
            if (select.length() > 0)
            {
                select.append(", ");
            }
            ColumnValue value = values.get(column);
            if (value == null)
            {
                // Backticks quote the name, so columns such as `default` work.
                select.append('`').append(column).append('`');
            }
            else if (value.isParameter())
            {
                select.append('?');
                // params follows the order of the ? marks, which is the order of columns.
                params.add(value.getValue());
            }
            else
            {
                select.append(value.getValue());
            }
        }

        String query = "INSERT INTO " + tableName + " (`" + String.join("`, `", columns) + "`) SELECT " + select + " FROM " + tableName
            + " WHERE " + where;
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            for (int i = 0; i < params.size(); i++)
            {
                Object param = params.get(i);
                // A plain java.util.Date becomes a Timestamp so the time of day is bound;
                // java.sql.Date and Timestamp pass unchanged.
                if (param instanceof java.util.Date && !(param instanceof java.sql.Date) && !(param instanceof java.sql.Timestamp))
                {
                    param = new java.sql.Timestamp(((java.util.Date)param).getTime());
                }
                ps.setObject(i + 1, param);
            }
            // When no row matched where, there is no generated key to read.
            if (ps.executeUpdate() == 0)
            {
                return 0;
            }
            return ServerUtils.lastInsertId(ps);
        }
    }

    /**
     * Устанавливает значение колонки в строках, отобранных условием where.
     */
    public void updateColumn(String tableName, String column, String value, String where)
        throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET `" + column + "`=? WHERE " + where))
        {
            ps.setString(1, value);
            ps.executeUpdate();
        }
    }
}
