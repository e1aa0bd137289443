package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Конвертер для добавления поля в таблицы реестров платежей {@code payment_register_item_*}.
 */
public class ConverterRegisterItemTables extends AbstractBGConverter {

    /**
     * Настроечный параметр, чтобы понимать нужно ли запускать данный конвертёр или он уже работал до этого.
     */
    private static final String NEED_CONVERT_KEY = "add_column_to_payment_register_item";

    @Override
    public void runConverter(Connection connection) {
        // A missing or blank setup value counts as "0", so the converter runs.
        boolean alreadyWasRun = Utils.maskBlank(ServerUtils.getSetupValue(connection, NEED_CONVERT_KEY), "0").equals("1");

        // если конвертёр уже запускался то ничего не делаем
        if (alreadyWasRun) {
            return;
        }

        try {
            for (String tableName : findAllTables(connection)) {
                // The column is added only where it is missing, so a repeated run does not try to
                // add it twice.
                if (!ServerUtils.columnExist(connection, tableName, "extra_params")) {
                    getLogger().info("Добавление колонки extra_params в таблицу: {}", tableName);
                    createColumnToTable(connection, tableName);
                }
            }
        } catch (Exception ex) {
            // The error is logged and the flag below is not set, so the run is repeated on the
            // next start.
            logError(ex);
            return;
        }

        // Marks the converter as done so that later starts skip it.
        ServerUtils.setSetupValue(connection, NEED_CONVERT_KEY, "1");
    }

    private List<String> findAllTables(Connection connection) throws SQLException {
        List<String> result = new ArrayList<>();

        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'payment_register_item%'")) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }

        return result;
    }

    /**
     * Созданиет новую колонку extra_params в переданную таблицу.
     *
     * @param connection Контекст БД.
     * @param tableName Имя таблицы.
     */
    private void createColumnToTable(Connection connection, String tableName) throws SQLException {
        try (Statement st = connection.createStatement()) {
            // The table name is built into the SQL string; it comes only from the SHOW TABLES
            // result.
            st.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN extra_params TEXT");
        }
    }

    @Override
    public String getDescription() {
        return "Конвертер для добавления поля в таблицы реестров платежей payment_register_item";
    }
}
