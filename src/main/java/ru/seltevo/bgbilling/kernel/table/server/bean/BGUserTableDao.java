package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;

/**
 * Работа с таблицей <b>user_tables</b>.
 */
public class BGUserTableDao
    extends AbstractDao<BGUserTable>
{
    /**
     * Конструктор для работы с таблицей настроект пользователя.
     *
     * @param con соединение с БД для работы
     */
    public BGUserTableDao(Connection con)
    {
        // The table name passed here is the one the inherited tableName field holds for
        // updateImpl.
        super(con, "user_tables", 0);
    }

    /**
     * Получение настроек отображения таблцы для конкретно пользователя.
     *
     * @param userId  пользователь
     * @param module  модуль таблицы
     * @param tableId идентификатор таблицы
     * @return настройки таблицы или null, если их нет
     * @throws SQLException при работе с базой данных
     */
    public BGUserTable get(int userId, String module, String tableId)
            throws SQLException
    {
        BGUserTable userTable = null;
        final String query = "SELECT * FROM user_tables WHERE user_id=? AND table_module=? AND table_id=?";
        try (final PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, userId);
            ps.setString(index++, module);
            ps.setString(index++, tableId);
            try (final ResultSet rs = ps.executeQuery())
            {
                // If several rows match, the last one read is returned.
                while (rs.next())
                {
                    userTable = getFromRS(rs);
                }
            }
        }
        return userTable;
    }

    /**
     * Удаление записи из базы данных.
     *
     * @param userId     пользователь
     * @param module     модуль таблицы
     * @param tableId    идентификатор таблицы
     * @return результат удаления записи из базы данных
     * @throws SQLException при работе с базой данных
     */
    public boolean delete(int userId, String module, String tableId)
            throws SQLException
    {
        final String query = "DELETE FROM user_tables WHERE user_id=? AND table_module=? AND table_id=?";
        try (final PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, userId);
            ps.setString(2, module);
            ps.setString(3, tableId);
            // True only when at least one row was removed; a missing row gives false, not an
            // error.
            return ps.executeUpdate() > 0;
        }
    }

    @Override
    protected BGUserTable getFromRS(ResultSet rs)
            throws SQLException
    {
        return new BGUserTable()
            .setUserId(rs.getInt("user_id"))
            .setModule(rs.getString("table_module"))
            .setTableId(rs.getString("table_id"))
            .setWidths(rs.getString("widths"))
            .setPositions(rs.getString("positions"))
            .setHiddens(rs.getString("hiddens"));
    }

    /**
     * Saving replaces rather than updates: any existing row for the same user, module and table is
     * deleted, then a fresh row is inserted. Both statements run on the same connection, so
     * whether the pair is atomic depends on that connection's transaction mode.
     */
    @Override
    protected void updateImpl(BGUserTable userTable) throws SQLException {
        String query = "DELETE FROM " + tableName + " WHERE user_id=? AND table_module=? AND table_id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, userTable.getUserId());
            ps.setString(2, userTable.getModule());
            ps.setString(3, userTable.getTableId());
            ps.executeUpdate();
        }

        // INSERT ... SET is MySQL syntax, so this only runs on a MySQL-compatible database.
        query = "INSERT INTO " + tableName + " SET user_id=?, table_module=?, table_id=?, widths=?, positions=?, hiddens=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, userTable.getUserId());
            ps.setString(2, userTable.getModule());
            ps.setString(3, userTable.getTableId());
            ps.setString(4, userTable.getWidths());
            ps.setString(5, userTable.getPositions());
            ps.setString(6, userTable.getHiddens());
            ps.executeUpdate();
        }
    }
}
