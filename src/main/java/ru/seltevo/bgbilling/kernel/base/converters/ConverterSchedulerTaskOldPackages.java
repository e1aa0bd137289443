/*
 * Replaces old scheduler task class names with current ones in stored scheduler data, once per
 * database. runConverter checks a setup flag and fills packagesPaths. It then rewrites the class
 * column of scheduled_tasks and scheduled_class, updates dependent tasks of package tasks through
 * SchedulerDao, and finally sets the flag to "1". The mapping must be filled before the rename
 * methods run, because they only read it. A failure in any step is logged and leaves the flag
 * unset, so everything runs again on the next start; the UPDATEs match only old names, so rows
 * already renamed are left as they are.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.server.dao.SchedulerDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Конвертёр для задач планировщика с изменением старых путей на новые для уже созданных задач.
 */
public class ConverterSchedulerTaskOldPackages extends AbstractBGConverter {

    /**
     * Setup key whose value "1" marks that the conversion has completed.
     */
    private static final String NEED_CONVERT_KEY = "scheduler_converter_was_runned";

    /** Маппинг старых путей классов-задач на новые. */
    private final Map<String, String> packagesPaths = new HashMap<>();

    @Override
    public void runConverter(Connection connection) {
        // A missing or blank value counts as "0", so the conversion runs.
        boolean alreadyBeenRun = Utils.maskBlank(ServerUtils.getSetupValue(connection, NEED_CONVERT_KEY), "0").equals("1");

        // если конвертёр уже запускался то ничего не делаем
        if (alreadyBeenRun) {
            return;
        }

        getLogger().info("Конвертёр - изменение старых путей классов-задач планировщика на актуальные");
        // Must come before the rename calls, which would otherwise find an empty map and change
        // nothing.
        initPackagesPaths();

        try {
            // Both tables use the same class column and the same mapping.
            renamePackagePathsForTable(connection, "scheduled_tasks");
            renamePackagePathsForTable(connection, "scheduled_class");
            renamePackagePathsForDependentTasks(connection);

            // Set only after both tables and the dependent tasks were processed without an
            // exception.
            ServerUtils.setSetupValue(connection, NEED_CONVERT_KEY, "1");
            getLogger().info("Конвертирование завершено");
        } catch (Exception ex) {
            logError("Ошибка при изменении старых путей классов-задач планировщика", ex);
        }
    }

    /**
     * Изменяет старые пути на актуальные для переданной таблицы. Путь хранится в колонке `class`.
     * 
     * @param connection Контекст БД.
     * @param tableName Имя таблицы.
     * @throws SQLException
     */
    private void renamePackagePathsForTable(Connection connection, String tableName) throws SQLException {
        // One statement per table; each mapping entry adds one batch row, and rows whose class is
        // not an old name are untouched.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE " + tableName + " SET class=? WHERE class=?")) {
            // HashMap iteration order does not matter here: every new name starts with "ru." and
            // no old name does, so no update can feed another.
            for (String oldPath : packagesPaths.keySet()) {
                ps.setString(1, packagesPaths.get(oldPath));
                ps.setString(2, oldPath);
                ps.addBatch();
            }

            // All mapping entries for the table are sent together in one batch.
            ps.executeBatch();
        }
    }

    /**
     * Устанавливает новые пути для задач, которые зависят от обновляемых.
     * 
     * @param connection Контекст БД.
     */
    private void renamePackagePathsForDependentTasks(Connection connection) throws Exception {
        // Dependent tasks are reached through package tasks, not with a direct UPDATE on a table.
        SchedulerDao schedulerManager = new SchedulerDao(connection);
        // получаем пакетные задачи, обходим дочерние, заменяем путь и сохраняем
        for (PackageTaskData taskData : schedulerManager.getPackageTasks(-2, false)) {
            List<DependentTask> dependentTasks = taskData.getDependentTasks();
            if (Utils.notEmptyCollection(dependentTasks)) {
                for (DependentTask dependentTask : dependentTasks) {
                    // Names not in the mapping give null, which notBlankString rejects, so those
                    // tasks are left as they are.
                    String newClassName = packagesPaths.get(dependentTask.getClassName());
                    if (Utils.notBlankString(newClassName)) {
                        dependentTask.setClassName(newClassName);
                        // Saves the whole package task, including its changed dependent task, once
                        // for each renamed entry.
                        schedulerManager.updateTask(taskData);
                    }
                }
            }
        }
    }

    /**
     * Заполняет маппинг для замены: старый путь > новый путь.
     */
    private void initPackagesPaths() {
        // Keys must equal the stored class names exactly, for both the SQL equality and the map
        // lookup.
        packagesPaths.put("seltevo.billing.server.contract.CleanerContract",
                "ru.seltevo.bgbilling.kernel.contract.task.ContractCleaner");
        packagesPaths.put("seltevo.billing.server.load.TaskGenerator",
                "ru.seltevo.bgbilling.kernel.task.server.task.TaskGenerator");
        packagesPaths.put("seltevo.billing.server.contract.LimitRestorer",
                "ru.seltevo.bgbilling.kernel.contract.balance.server.task.LimitRestorer");
        packagesPaths.put("seltevo.billing.server.contract.DebtMailSender",
                "ru.seltevo.bgbilling.kernel.contract.balance.server.task.DebtMailSender");
        packagesPaths.put("seltevo.billing.server.contract.ContractStatusSetter",
                "ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter");
        packagesPaths.put("seltevo.billing.server.ticket.CheckCancelTask",
                "ru.seltevo.bgbilling.modules.ticket.server.CheckCancelTask");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.Calculator",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.Calculator");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.Synchronizer",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.Synchronizer");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.Locker",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.Locker");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.CardContractSetter",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.CardContractSetter");
        packagesPaths.put("seltevo.billing.server.cerbercrypt.StatusSetter",
                "ru.seltevo.bgbilling.modules.cerbercrypt.server.task.StatusSetter");
        packagesPaths.put("seltevo.billing.server.script.global.bean.GlobalScriptTimer",
                "ru.seltevo.bgbilling.kernel.script.server.task.GlobalScriptTimer");
        packagesPaths.put("seltevo.billing.server.load.TaskGenerator",
                "ru.seltevo.bgbilling.kernel.task.server.task.TaskGenerator");
    }

    @Override
    public String getDescription() {
        // Returned as the converter's human-readable description.
        return "Конвертёр для задач планировщика с изменением старых путей на новые для уже созданных задач";
    }
}
