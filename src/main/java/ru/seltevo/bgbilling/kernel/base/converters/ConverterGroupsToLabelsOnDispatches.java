/*
 * Rewrites each contract-group send condition of the Dispatch plugin's dispatches as a
 * contract-label condition and saves every dispatch that has conditions. runConverter returns
 * early unless the plugin is registered. It then stores the connection and creates the DispatchDao
 * in fields that convertConditionsOnDispatchList relies on, so that method must run after them.
 * Group bit indices become label ids shifted by two, and ids with no matching label in the
 * database are dropped. Exceptions are logged, not rethrown.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.Dispatch;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractGroupCondition;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.DispatchContractLabelCondition;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;
import ru.seltevo.bgbilling.plugins.dispatch.server.dao.DispatchDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;

/**
 * Конвертирование условий отпраки рассылок по группам договора в условие по меткам договоров.
 */
public class ConverterGroupsToLabelsOnDispatches extends AbstractBGConverter {

    /**
     * Set by runConverter before convertConditionsOnDispatchList builds its label DAO from it.
     */
    private Connection connection;
    private DispatchDao dispatchDao;

    @Override
    public void runConverter(Connection connection) {
        // When the plugin is not registered, nothing is read or written.
        BGPluginServer dispatchPlugin = findDispatchPlugin();
        if (dispatchPlugin == null) {
            return;
        }

        getLogger().info("Запуск конвертёра для плагина Dispatch");
        this.connection = connection;
        dispatchDao = new DispatchDao(connection);

        try {
            List<Dispatch> dispatchList = dispatchDao.getList();

            getLogger().info("Всего рассылок для обработки=" + dispatchList.size());

            // An empty list ends the run here, after its size has been logged.
            if (Utils.isEmptyCollection(dispatchList)) {
                return;
            }

            convertConditionsOnDispatchList(dispatchList);

            getLogger().info("Конвертёр для плагина Dispatch закончил работу");
        } catch (Exception ex) {
            // An exception from reading or updating stops the loop, so dispatches after the
            // failing one are not processed.
            logError(ex);
        }
    }

    /**
     * Находит плагин Dispatch.
     *
     * @return Плагин Dispatch или null, если он не найден.
     */
    private BGPluginServer findDispatchPlugin() {
        BGPluginManagerServer pluginManager = BGPluginManagerServer.getManager();
        // Matches on the plugin's own id, not the map key, and returns the first match.
        for (Map.Entry<String, BGPluginServer> plugin : pluginManager.getPluginsMap().entrySet()) {
            if ("ru.seltevo.bgbilling.plugins.dispatch".equals(plugin.getValue().getId()) ) {
                return plugin.getValue();
            }
        }
        return null;
    }

    /**
     * Конвертирование условий отпраки рассылок по группам договора в условие по меткам договоров.
     *
     * @param dispatchList Список рассылок для обработки.
     * @throws Exception Возникает в случае ошибки.
     */
    private void convertConditionsOnDispatchList(List<Dispatch> dispatchList) throws Exception {
        // Existing label ids are read once before the loop and checked later with List.contains
        // for each group id.
        ContractLabelDao contractLabelManager = new ContractLabelDao(connection);

        // получаем все метки для проверки что такая есть
        var allLabelIds = contractLabelManager.getContractLabelItemList(false).stream()
                .mapToInt(Id::getId)
                .boxed()
                .toList();

        // обрабатываем рассылки
        for (Dispatch dispatch : dispatchList) {
            List<DispatchCondition> conditions = dispatch.getConditions();

            // Dispatches without conditions are skipped and not written back.
            if (Utils.isEmptyCollection(conditions)) {
                continue;
            }

            // The new list keeps the original order: each group condition is replaced in place and
            // every other condition is copied unchanged.
            List<DispatchCondition> newConditions = new ArrayList<>();
            for (DispatchCondition condition : conditions) {
                if (condition instanceof DispatchContractGroupCondition) {

                    getLogger().info("Было найдено старое условие отправки по группам договора для рассылки: " + dispatch.getTitle());

                    // For example, a group bit at index 3 becomes candidate label id 5, which is
                    // kept only if label 5 exists.
                    long groups = ((DispatchContractGroupCondition)condition).getGroups();
                    // индекс бита группы переводится в id метки со сдвигом на 2
                    List<Integer> groupsIds = Utils.toIntegerList(Utils.maskToEnum(groups)).stream()
                            .mapToInt(x -> x + 2)
                            .boxed()
                            .toList();

                    // выбиарем id меток которые реально существуют в базе
                    var selectedLabelIds = new ArrayList<Integer>();
                    for (Integer groupId : groupsIds) {
                        if (allLabelIds.contains(groupId)) {
                            selectedLabelIds.add(groupId);
                        }
                    }

                    // создаём условие по меткам с найденными id
                    var contractLabelCondition = new DispatchContractLabelCondition();
                    // The set removes duplicate ids; if no candidate label exists, the group
                    // condition is still replaced by a label condition with an empty set.
                    contractLabelCondition.setLabels(new HashSet<>(selectedLabelIds));
                    newConditions.add(contractLabelCondition);
                    // Skips the copy below so the old group condition is not also kept.
                    continue;
                }

                newConditions.add(condition);
            }

            dispatch.setConditions(newConditions);
            // Written back even when no group condition was found, with the same conditions in the
            // same order.
            dispatchDao.update(dispatch);
        }
    }

    @Override
    public String getDescription() {
        return "Конвертирование групп в метки для плагина Dispatch";
    }
}
