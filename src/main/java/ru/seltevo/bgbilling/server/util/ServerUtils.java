/*
 * Static helpers shared across the server: generated keys and found-row counts, table checks and
 * creation of per-month and per-module tables, the setup_value key/value table, deleting rows or
 * turning them into DOM or StAX XML, removing characters not allowed in XML, closing JDBC objects
 * with logged errors, socket readers and writers, and uptime text. Connections come from the
 * caller and stay open. Depending on the method, errors are either thrown as SQLException or
 * logged and replaced by a default value. Several queries use MySQL syntax such as FOUND_ROWS,
 * DATABASE(), INSERT ... SET and ON DUPLICATE KEY UPDATE.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.ParameterMapKey;
import ru.seltevo.common.TimeUtils;

/**
 * Служебные функции сервера: работа с таблицами и соединениями, значения таблицы setup_value, сокеты.
 */
public class ServerUtils
{
    private static final Logger logger = LogManager.getLogger();

    public static int lastInsertId(PreparedStatement ps)
        throws SQLException
    {
        // The long is cast to int, so an id above the int range is truncated.
        return (int)lastInsertLongId(ps);
    }

    public static long lastInsertLongId(PreparedStatement ps)
        throws SQLException
    {
        try (ResultSet rs = ps.getGeneratedKeys())
        {
            // Returns 0 when no generated key row is returned.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /**
     * Число строк последнего запроса с SQL_CALC_FOUND_ROWS.
     */
    public static int foundRows(Connection con)
        throws SQLException
    {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT FOUND_ROWS()"))
        {
            // FOUND_ROWS refers to the connection's previous query, so this must run on the same
            // connection right after the SQL_CALC_FOUND_ROWS query.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public static boolean tableExists(Connection con, String tableName)
    {
        // Only the connection's current schema is searched. An SQL error is logged and reported as
        // "not existing".
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?"))
        {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next();
            }
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    public static boolean columnExist(Connection con, String tableName, String columnName)
        throws SQLException
    {
        DatabaseMetaData md = con.getMetaData();
        // JDBC getColumns takes name patterns, so "_" and "%" in the names act as wildcards. The
        // connection's current catalog is used.
        try (ResultSet rs = md.getColumns(con.getCatalog(), null, tableName, columnName))
        {
            return rs.next();
        }
    }

    public static void dropExistTable(Connection con, String tableName)
        throws SQLException
    {
        try (Statement st = con.createStatement())
        {
            // IF EXISTS means a missing table causes no error.
            st.executeUpdate("DROP TABLE IF EXISTS " + tableName);
        }
    }

    /**
     * Создаёт периодическую (помесячную) таблицу запросом query, если её ещё нет.
     * В запросе имя таблицы может быть задано как "_table_".
     */
    public static void checkAndCreatePeriodicTableName(Connection con, String tableName, String query)
        throws SQLException
    {
        // The check and the create are separate statements. Every "_table_" in the query is
        // replaced; for example, "CREATE TABLE _table_ (...)" with tableName "session_5" creates
        // session_5.
        if (!tableExists(con, tableName))
        {
            try (Statement st = con.createStatement())
            {
                st.executeUpdate(query.replace("_table_", tableName));
            }
        }
    }

    public static String getMonthTableName(String prefix, Date date)
    {
        // The suffix is the year followed by the two-digit month (yyyyMM) in the default time
        // zone. A new SimpleDateFormat is created on each call because the class is not safe to
        // share between threads.
        return prefix + "_" + new SimpleDateFormat("yyyyMM").format(date);
    }

    public static String getModuleTableName(String prefix, int moduleId)
    {
        return prefix + "_" + moduleId;
    }

    public static String getModuleMonthTableName(String prefix, Date date, int moduleId)
    {
        // The module suffix comes before the month: prefix "log" and module 3 give "log_3_"
        // followed by yyyyMM.
        return getMonthTableName(getModuleTableName(prefix, moduleId), date);
    }

    public static String getModuleMonthTableName(String prefix, LocalDate date, int moduleId)
    {
        // The LocalDate is converted to a Date through TimeUtils and then formatted as above.
        return getModuleMonthTableName(prefix, TimeUtils.convertLocalDateToDate(date), moduleId);
    }

    /**
     * Отмечает время изменения данных с ключом key (обычно имя таблицы) в table_modification.
     */
    public static void changeLastModificationTime(Connection con, String key)
        throws SQLException
    {
        // The first call inserts a row; later calls with the same key update dt when table_name
        // hits a unique key.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO table_modification SET table_name=?, dt=NOW() ON DUPLICATE KEY UPDATE dt=NOW()"))
        {
            ps.setString(1, key);
            ps.executeUpdate();
        }
    }

    public static String getSetupValue(Connection con, String key)
    {
        return getSetupValue(con, key, null);
    }

    /**
     * Значение из setup_value; при ошибке БД (пишется в журнал) - def.
     */
    public static String getSetupValue(Connection con, String key, String def)
    {
        try (PreparedStatement ps = con.prepareStatement("SELECT value FROM setup_value WHERE name=?"))
        {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery())
            {
                // A missing row also gives def; a row whose value is NULL gives null.
                return rs.next() ? rs.getString(1) : def;
            }
        }
        catch (SQLException e)
        {
            logger.error("Error read setup value " + key, e);
            return def;
        }
    }

    /**
     * Записывает значение в setup_value; ошибка БД пишется в журнал.
     */
    public static void setSetupValue(Connection con, String key, String value)
    {
        // value is bound twice, once for the insert branch and once for the update branch. Errors
        // are only logged, so the caller cannot tell whether the write succeeded.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO setup_value SET name=?, value=? ON DUPLICATE KEY UPDATE value=?"))
        {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.setString(3, value);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            logger.error("Error write setup value " + key, e);
        }
    }

    /**
     * Удаляет строки таблицы с keyColumn=keyValue; если задан returnColumn - возвращает его значения у удалённых строк.
     */
    public static List<String> deleteRowsFromTable(Connection con, String tableName, String keyColumn, String keyValue, String returnColumn)
        throws SQLException
    {
        List<String> result = new ArrayList<String>();
        // The select runs before the delete, so the returned values come from the rows matched
        // just before they are deleted.
        if (returnColumn != null)
        {
            try (PreparedStatement ps = con.prepareStatement("SELECT " + returnColumn + " FROM " + tableName + " WHERE " + keyColumn + "=?"))
            {
                ps.setString(1, keyValue);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        result.add(rs.getString(1));
                    }
                }
            }
        }
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE " + keyColumn + "=?"))
        {
            ps.setString(1, keyValue);
            ps.executeUpdate();
        }
        return result;
    }

    /**
     * Добавляет в parent по элементу на каждую строку таблицы с keyColumn=keyValue (имя элемента - имя таблицы,
     * атрибуты - колонки); возвращает значения returnColumn этих строк.
     *
     * @param like сравнение keyColumn через LIKE
     * @param where дополнительное условие
     * @param orderBy порядок строк
     */
    public static List<String> addItemsFromRS(Connection con, Element parent, String tableName, String keyColumn, String keyValue,
                                              String returnColumn, boolean like, String where, String orderBy)
        throws SQLException
    {
        List<String> result = new ArrayList<String>();
        // If the table is missing, the result is an empty list and parent is left unchanged.
        if (!tableExists(con, tableName))
        {
            return result;
        }
        // where is wrapped in parentheses, so an OR inside it stays combined with the key
        // condition. With like set to true, a keyValue such as "5%" matches by prefix.
        String query = "SELECT * FROM " + tableName + " WHERE " + keyColumn + (like ? " LIKE ?" : "=?")
            + (where != null ? " AND (" + where + ")" : "") + (orderBy != null ? " ORDER BY " + orderBy : "");
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setString(1, keyValue);
            try (ResultSet rs = ps.executeQuery())
            {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next())
                {
                    Element row = parent.getOwnerDocument().createElement(tableName);
                    for (int i = 1; i <= md.getColumnCount(); i++)
                    {
                        String value = rs.getString(i);
                        // NULL columns produce no attribute rather than an empty one.
                        if (value != null)
                        {
                            // The column label is used, so an alias such as "a AS b" becomes
                            // attribute b.
                            row.setAttribute(md.getColumnLabel(i), value);
                        }
                    }
                    parent.appendChild(row);
                    if (returnColumn != null)
                    {
                        // returnColumn is read by name from the current row and must be among the
                        // selected columns.
                        result.add(rs.getString(returnColumn));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Пишет строки в виде элементов с именем таблицы и атрибутами-колонками.
     */
    public static void resultSetToXML(ResultSet rs, XMLStreamWriter writer, String tableName)
        throws SQLException, XMLStreamException
    {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next())
        {
            // Writes one empty element per row and consumes the cursor. At the end the writer is
            // flushed but not closed.
            writer.writeEmptyElement(tableName);
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                String value = rs.getString(i);
                if (value != null)
                {
                    writer.writeAttribute(md.getColumnLabel(i), value);
                }
            }
        }
        writer.flush();
    }

    /**
     * Убирает из текста и атрибутов символы, недопустимые в XML.
     */
    public static void prepareElementToSerialize(Node node)
    {
        if (node == null)
        {
            return;
        }
        // The attributes are cleaned first; text and CDATA nodes then have their own value
        // cleaned, and recursion into the children covers the whole subtree depth-first.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null)
        {
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Node attr = attributes.item(i);
                attr.setNodeValue(clean(attr.getNodeValue()));
            }
        }
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            node.setNodeValue(clean(node.getNodeValue()));
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            prepareElementToSerialize(children.item(i));
        }
    }

    private static String clean(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || Character.isSurrogate(c))
            {
                result.append(c);
            }
        }
        return result.toString();
    }

    public static void closeConnection(Connection con)
    {
        if (con != null)
        {
            try
            {
                // For a connection from DefaultServerSetup's pool, close returns it to the pool
                // and clears its borrow record.
                con.close();
            }
            catch (SQLException e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public static void commitConnection(Connection con)
    {
        if (con != null)
        {
            try
            {
                // JDBC commit throws when auto-commit is on, so commit is called only when
                // auto-commit is off.
                if (!con.getAutoCommit())
                {
                    con.commit();
                }
            }
            catch (SQLException e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Закрывает запросы (null пропускаются).
     */
    public static void recycle(Statement... statements)
    {
        // Each statement is closed on its own: a failure is logged and the remaining statements
        // are still closed.
        for (Statement st : statements)
        {
            if (st != null)
            {
                try
                {
                    st.close();
                }
                catch (SQLException e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    public static BufferedReader getSocketIn(Socket socket)
        throws java.io.IOException
    {
        // Reads as UTF-8 regardless of the platform default; the socket's streams are wrapped and
        // the socket is not closed here.
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    public static PrintWriter getSocketOut(Socket socket)
        throws java.io.IOException
    {
        // Writes as UTF-8; auto-flush is on, so println, printf and format send data right away.
        return new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    /**
     * Время работы с момента startTime.
     */
    public static String uptimeStatus(Date startTime)
    {
        // Uptime is counted in whole seconds; for example, 90061 s gives 1 d 1 h 1 min 1 s.
        long uptime = (System.currentTimeMillis() - startTime.getTime()) / 1000;
        long days = uptime / 86400;
        long hours = (uptime % 86400) / 3600;
        long minutes = (uptime % 3600) / 60;
        long seconds = uptime % 60;
        return "Uptime:\t" + days + " d " + hours + " h " + minutes + " min " + seconds + " s (started " + startTime + ")";
    }

    /**
     * Ключ настройки с именем fieldName из класса ключей (перечисления или класса с константами); null, если нет.
     */
    public static ParameterMapKey getParameterMapKey(Class<? extends ParameterMapKey> clazz, String fieldName)
    {
        if (clazz == null)
        {
            return null;
        }
        try
        {
            // getField finds only public fields, and get(null) works only for static ones, which
            // includes enum constants. Any failure gives null: a missing field, an instance field,
            // or a value that is not a ParameterMapKey.
            return (ParameterMapKey)clazz.getField(fieldName).get(null);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
