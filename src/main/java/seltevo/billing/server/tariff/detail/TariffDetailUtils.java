/*
 * Gathers usage detail per contract, cost type and service during tariff calculation and writes it
 * to a monthly, per-module tariff_detail table. Tariff nodes call processRequest to append values
 * to the request's "costTypeList". putTariffDetail merges that list, or a single fallback cost
 * type total, into a shared map keyed by TariffDetailKey. flushTariffDetail prepares the table and
 * deletes earlier rows for the configured cost types, then writes the summable values and clears
 * the map. It then runs processTakeAllCostType, which reruns each contract's tariff tree for the
 * "range take all" cost types and fills the map again for a second write. Cost type settings come
 * from module setup keys under "tariff_detail.cost_type.".
 */
package seltevo.billing.server.tariff.detail;

import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TariffDetailUtils {

    /**
     * These calc type values are matched against each cost type's ".calc_type" setting, which
     * defaults to 1 (CALC_TYPE_COMMON).
     */
    public static final int CALC_TYPE_COMMON = 1;
    public static final int CALC_TYPE_MAX = 2;

    /**
     * Обработка запроса расчёта тарифа: если в ответе задан тип стоимости,
     * в список ответа "costTypeList" добавляются данные по объему
     * предоставленных услуг.
     */
    public static final void processRequest(
            final TariffRequest request, final int contractId,
            Integer serviceId, final long takedAmount, final float takedCost,
            final long nodeAmount, final float cost, final long divisor) {

        // Without a "costType" response parameter the node produces no detail at all.
        Integer costType = (Integer) request.getResponseParam("costType");
        if (costType != null) {

            // A missing service is stored as 0, so the key always has an int service id.
            if (serviceId == null)
                serviceId = 0;

            @SuppressWarnings("unchecked")
            List<TariffDetailValue> tariffDetailList = (List<TariffDetailValue>) request.getResponseParam("costTypeList");
            // The list is created once and stored back in the response, so later nodes of the same
            // request append to the same list.
            if (tariffDetailList == null)
                request.setResponseParam("costTypeList", tariffDetailList = new ArrayList<TariffDetailValue>(4));

            // нулевой объем не учитывается
            if (takedAmount > 0) {

                // This set arrives only on requests built by processTakeAllCostType. The full-node
                // cost is computed in double because nodeAmount is cast first, e.g. 1000 * 2.5 /
                // 100 = 25.0 with no integer division.
                @SuppressWarnings("unchecked")
                Set<Integer> tariffDetailRangeTakeAllSet = (Set<Integer>) request.getRequestParam("costTypeRangeTakeAllSet");

                // для типов стоимости с учётом на весь диапазон берётся полный объем ноды,
                // такие значения помечаются false и не суммируются
                if (tariffDetailRangeTakeAllSet != null && tariffDetailRangeTakeAllSet.contains(costType))
                    tariffDetailList.add(new TariffDetailValue(contractId, costType, serviceId, nodeAmount, (double) nodeAmount * cost / divisor, false));
                else
                    tariffDetailList.add(new TariffDetailValue(contractId, costType, serviceId, takedAmount, takedCost));
            }
        }
    }

    /**
     * Сохранение или обновление собранных данных об объемах предоставленных услуг.
     *
     * @param tariffDetailMap хранилище для данных об объемах предоставленных услуг
     * @param calcReq расчитываемый тариф
     * @param fullCost стоимость ноды с учетом части месяца в котором она была активна
     * @param fullAmount объем ноды с учетом части месяца в котором она была активна
     */
    public static final void putTariffDetail(
            final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
            final TariffRequest calcReq,
            final int contractId,
            final int serviceId,
            final double fullCost,
            final long fullAmount) {

        @SuppressWarnings("unchecked")
        List<TariffDetailValue> tariffDetailValueList = (List<TariffDetailValue>) calcReq.getResponseParam("costTypeList");
        // Each list entry is merged under the serviceId argument, not the entry's own serviceId,
        // so entries for different services fold into one key.
        if (tariffDetailValueList != null) {
            assert tariffDetailValueList instanceof RandomAccess;
            for (int i = 0, n = tariffDetailValueList.size(); i < n; i++) {
                TariffDetailValue v = tariffDetailValueList.get(i);

                // The first value seen for a key is copied and stored as both key and value. Later
                // values are summed only if the stored one is summable; a stored range-take-all
                // value keeps its first amount and cost.
                TariffDetailValue tariffDetailValue = tariffDetailMap.get(new TariffDetailKey(contractId, v.typeId, serviceId));
                if (tariffDetailValue == null) {
                    tariffDetailValue = new TariffDetailValue(contractId, v.typeId, serviceId, v.amount, v.cost, v.notRangeAll);
                    tariffDetailMap.put(tariffDetailValue, tariffDetailValue);
                } else if (tariffDetailValue.notRangeAll) {
                    // подсчёт данных
                    tariffDetailValue.cost += v.cost;
                    tariffDetailValue.amount += v.amount;
                }
            }
        }
        else {
            // Without a list, the node totals fullCost and fullAmount are added to the single
            // response cost type, e.g. an existing cost of 10 plus a fullCost of 5 gives 15.
            Integer costTypeId = (Integer) calcReq.getResponseParam("costType");
            if (costTypeId != null) {
                TariffDetailValue tariffDetailValue = tariffDetailMap.get(new TariffDetailKey(contractId, costTypeId, serviceId));
                // A new entry starts at zero amount and cost and is summable, so the additions
                // below give it its first values.
                if (tariffDetailValue == null)
                    tariffDetailMap.put(
                            tariffDetailValue = new TariffDetailValue(contractId, costTypeId, serviceId),
                            tariffDetailValue);

                tariffDetailValue.cost += fullCost;
                tariffDetailValue.amount += fullAmount;
            }
        }
    }

    /**
     * Сохранение объема предоставленных услуг в таблицу tariff_detail.
     *
     * @param tariffDetailMap хранилище объемов предоставленных услуг по
     *            лицевым счетам.
     * @return количество записей
     * @throws SQLException
     */
    public static final int flushTariffDetail(
            final Logger logger,
            final String module,
            final DefaultServerSetup setup,
            final ModuleSetup moduleSetup,
            final Connection con,
            final int moduleId,
            final Calendar startMonth,
            final Calendar endMonth,
            final String workingContracts,
            final long groups,
            final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
            final Set<Integer> tariffDetailRangeTakeAllSet,
            final int calcType
                                             ) throws SQLException {

        logger.info("Flush tariff detail...");

        // имя помесячной таблицы tariff_detail модуля
        String tariffDetailTableName = ServerUtils.getModuleMonthTableName("tariff_detail", startMonth.getTime(), moduleId);

        // Списке идентификаторов типов учитываемых услуг
        Set<Integer> costTypes = getCostTypeIdSet(moduleSetup, calcType);
        // The joined ids go straight into the SQL IN list; the delete below is skipped when no
        // cost type has this calc type.
        String costTypeIds = Utils.toString(costTypes);

        // Existing tables get the cost precision and the sid column applied; errors, such as the
        // column already being there, are swallowed so the flush continues.
        if(ServerUtils.tableExists(con, tariffDetailTableName))
        {
            try (Statement stmt = con.createStatement()) {
                // на всякий случай
                try {
                    stmt.executeUpdate("ALTER TABLE " + tariffDetailTableName + " MODIFY cost DECIMAL(12,5) NOT NULL");
                }
                catch(SQLException e) { }

                // на всякий случай
                try {
                    stmt.executeUpdate("ALTER TABLE " + tariffDetailTableName + " ADD sid int(11) NOT NULL DEFAULT 0");
                }
                catch(SQLException e) {}
            }

            // удаляем все данные за обрабатываемый период, для перезаписи
            if (costTypes.size() > 0) {
                StringBuilder sb = new StringBuilder();

                sb.append("DELETE tariff_detail.* FROM ");
                sb.append(tariffDetailTableName).append(" as tariff_detail ");

                if (Utils.notBlankString(workingContracts)) {
                    // имеем список договоров
                    sb.append("WHERE tariff_detail.cid IN (" + workingContracts + ") AND ");
                } else if (groups != 0) {
                    // битовая маска групп договоров
                    sb.append("LEFT JOIN contract ON contract.id=tariff_detail.cid ");
                    // A contract is in scope when its group mask shares at least one bit with the
                    // requested groups.
                    sb.append("WHERE contract.gr&" + groups + ">0 AND ");
                } else {
                    // без ограничения по договорам
                    sb.append("WHERE ");
                }

                // дополнительное условие
                sb.append("tariff_detail.cost_type_id IN (" + costTypeIds + ")");

                try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
                    ps.executeUpdate();
                }
            }
        }
        else
        {
            String query = "CREATE TABLE " + tariffDetailTableName
                    + " (cid int(11) NOT NULL, sid int(11) NOT NULL, "
                    + "cost_type_id int(11) NOT NULL, "
                    + "amount bigint(20) NOT NULL, "
                    + "cost DECIMAL(12,5) NOT NULL, "
                    + "KEY cid (cid)"
                    + ")";

            ServerUtils.checkAndCreatePeriodicTableName(con, tariffDetailTableName, query);
        }

        // Contract ids written in either pass are collected and handed to the recalculation step;
        // lastCid only skips re-adding the same contract on consecutive entries.
        Set<Integer> cids = new HashSet<Integer>(512);
        int lastCid = -1;

        String insertQuery = "INSERT INTO " + tariffDetailTableName
                + " (cid, cost_type_id, sid, amount, cost)"
                + " VALUES (?,?,?,?,?)";

        try (PreparedStatement ps = con.prepareStatement(insertQuery)) {

            // записываем данные по лицевым счетам
            for (TariffDetailValue v : tariffDetailMap.values()) {
                // The first pass writes only summable values; range-take-all values from normal
                // calculation are left out and replaced by recalculated ones.
                if (v.notRangeAll) {
                    if (lastCid != v.getContractId()) {
                        lastCid = v.getContractId();
                        cids.add(v.getContractId());
                    }

                    ps.setInt(1, v.getContractId());
                    ps.setInt(2, v.typeId);
                    ps.setInt(3, v.serviceId);
                    ps.setLong(4, v.amount);
                    ps.setDouble(5, v.cost);

                    ps.executeUpdate();
                }
            }

            // The count includes every map entry, written or not. The map is then cleared so the
            // recalculation can reuse it as its collector.
            int result = tariffDetailMap.size();
            tariffDetailMap.clear();

            // перерасчёт типов стоимости с учётом на весь диапазон действия учетной услуги
            processTakeAllCostType(
                logger,
                module,
                moduleSetup,
                con,
                moduleId,
                tariffDetailTableName,
                costTypeIds,
                workingContracts,
                startMonth,
                endMonth,
                cids,
                tariffDetailMap,
                tariffDetailRangeTakeAllSet,
                calcType
                                  );

            // The recalculated entries are added to the count before they are written.
            result += tariffDetailMap.size();

            // записываем данные по лицевым счетам
            for (TariffDetailValue v : tariffDetailMap.values()) {

                // The second pass writes only range-take-all values, reusing the same prepared
                // insert, so summable values produced by the recalculation are not stored.
                if(!v.notRangeAll) {

                    if(lastCid != v.getContractId())
                    {
                        lastCid = v.getContractId();
                        cids.add(v.getContractId());
                    }

                    ps.setInt(1, v.getContractId());
                    ps.setInt(2, v.typeId);
                    ps.setInt(3, v.serviceId);
                    ps.setLong(4, v.amount);
                    ps.setDouble(5, v.cost);

                    ps.executeUpdate();
                }
            }

            logger.info("Flush tariff detail: [" + result + " records]");

            return result;
        }
    }

    /**
     * Принудительный расчёт типов стоимости с учётом на весь диапазон:
     * для договоров с заданной в настройке учетной услугой, активной в периоде,
     * старые данные удаляются и тариф рассчитывается заново.
     *
     * @throws SQLException
     */
    private static final void processTakeAllCostType(
            final Logger logger,
            final String module,
            final ModuleSetup moduleSetup,
            final Connection con,
            final int moduleId,
            final String tariffDetailTableName,
            final String costTypeIds,
            final String workingContracts,
            final Calendar startMonth,
            final Calendar endMonth,
            final Set<Integer> cids,
            final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
            final Set<Integer> tariffDetailRangeTakeAllSet,
            int calcType
            ) throws SQLException {
        ContractManager contractManager = new ContractManager(con);

        for (Integer costTypeRangeTakeAllId: tariffDetailRangeTakeAllSet) {
            // Each range-take-all cost type names its service in the "range_take_all.sid" setting;
            // a missing or non-positive value skips that type.
            int sid = moduleSetup.getInt("tariff_detail.cost_type."+costTypeRangeTakeAllId+".range_take_all.sid", 0);
            if (sid > 0) {

                // A contract may have several rows for the service; this set makes it recalculate
                // once per cost type.
                Set<Integer> affectedContracts = new HashSet<>();

                // договоры с учетной услугой sid, активной в периоде
                String selectQuery = "SELECT cid, date1, date2 FROM contract_service WHERE sid=? AND " +
                        "(date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" +
                        (Utils.notBlankString(workingContracts) ? " AND cid IN (" + workingContracts + ")" : "");

                // The parameters bind date1 to the month end and date2 to the month start, which
                // selects services overlapping the month.
                try (PreparedStatement ps = con.prepareStatement(selectQuery)) {
                    ps.setInt(1, sid);
                    ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
                    ps.setDate(3, TimeUtils.convertCalendarToSqlDate(startMonth));

                    // удаляем старые данные из учета, что бы не было суммирования!
                    String clearQuery =
                            "DELETE FROM " + tariffDetailTableName
                                    + " WHERE " + (Utils.notBlankString(workingContracts) ?
                                    " cid IN (" + workingContracts + ") AND "
                                    : "")
                                    + "cost_type_id=" + costTypeRangeTakeAllId;

                    // All rows of this cost type are removed within the working contracts, or in
                    // the whole table when none are given, before the fresh values are calculated;
                    // this happens before the select is executed.
                    try (PreparedStatement clearPS = con.prepareStatement(clearQuery)) {
                        clearPS.executeUpdate();
                    }

                    // перерасчитываем
                    // выбираем все учетные услуги активные на указанном диапазоне:
                    // дата начала <= концу месяца и дата окончания >= началу месяца

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            int contractId = rs.getInt(1);
                            if (!affectedContracts.contains(contractId)) {
                                Calendar fromDate = TimeUtils.convertDateToCalendar(rs.getDate(2));
                                Calendar toDate = TimeUtils.convertDateToCalendar(rs.getDate(3));

                                // The service range is clamped to the month, e.g. a service that
                                // started last month is calculated from startMonth.
                                if (fromDate == null || TimeUtils.dateBefore(fromDate, startMonth))
                                    fromDate = startMonth;
                                if (toDate == null || TimeUtils.dateBefore(endMonth, toDate))
                                    toDate = endMonth;

                                TariffRequest calcReq = new TariffRequest();
                                calcReq.setRequestParam("cid", contractId);
                                calcReq.setRequestParam("action", "calculate");
                                calcReq.setRequestParam("month_time", startMonth);

                                float part = TimeUtils.getPart(fromDate, toDate, startMonth, endMonth);

                                calcReq.setRequestParam("sid", sid);
                                calcReq.setRequestParam("time", fromDate);
                                calcReq.setRequestParam("amount", 1L);
                                calcReq.setRequestParam("part", part);
                                // Passing the set lets processRequest in the tree nodes mark this
                                // cost type's values as non-summable full-node values.
                                calcReq.setRequestParam("costTypeRangeTakeAllSet", tariffDetailRangeTakeAllSet);

                                TariffTreeSet tts = contractManager.getRealtimeTariffTreeSet(contractId, fromDate.getTime(), module, moduleId, true);

                                // The tree is chosen at the clamped start date; with no tree the
                                // contract is skipped but still counted as handled.
                                TariffModuleTree tree = tts.getTree(fromDate.getTime());
                                if (tree != null) {
                                    // 1. сброс
                                    TariffRequest tariffRequest = new TariffRequest();
                                    tariffRequest.setRequestParam("cid", contractId);
                                    tariffRequest.setRequestParam("action", "reset");
                                    // A reset request for the contract is run before the
                                    // calculation, so earlier state in the tree does not affect
                                    // it.
                                    tree.processRequest(tariffRequest);

                                    // 2. расчёт
                                    tree.processRequest(calcReq);

                                    if (calcReq.wasAccepted()) {
                                        // Dropping costType means that if no list was built,
                                        // putTariffDetail has no fallback type and records
                                        // nothing; the zero totals passed next are therefore never
                                        // added.
                                        calcReq.dropResponseParam("costType");

                                        putTariffDetail(tariffDetailMap, calcReq, contractId, sid, 0, 0);
                                    }
                                }
                            }
                            // The contract is marked even when no tree was found or the request
                            // was not accepted, so it is not tried again for this cost type.
                            affectedContracts.add(contractId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Получение списка типов стоимости с указанным типом расчёта
     * (calc_type, по умолчанию 1).
     */
    public static final Set<Integer> getCostTypeIdSet(final ModuleSetup moduleSetup, final int calcType) {
        // Only keys after the prefix that parse to a positive id count. Their calc_type is read
        // from the same sub-map with a default of 1. For example, a setting
        // "tariff_detail.cost_type.7" together with "tariff_detail.cost_type.7.calc_type=2" puts 7
        // into the set for calc type 2.
        Set<Integer> result = new HashSet<>();

        ParameterMap typeMap = moduleSetup.sub("tariff_detail.cost_type.");
        for (Map.Entry<String, String> e : typeMap.entrySet()) {
            int id = Utils.parseInt(e.getKey(), 0);
            if (id > 0) {
                int typeCalcType = Utils.parseInt(typeMap.get(id + ".calc_type", null), 1);
                if (calcType == typeCalcType)
                    result.add(id);
            }
        }

        return result;
    }

    /**
     * Получение списка ид-ов типов стоимости с указанным типом расчёта
     * в виде строки через запятую.
     */
    public static final String getCostTypeIdString(final ModuleSetup moduleSetup, final int calcType) {
        Set<Integer> result = getCostTypeIdSet(moduleSetup, calcType);
        if (result.size() == 0)
            return "";

        // Ids are joined with commas in HashSet order and the trailing comma is cut, e.g. {3, 7}
        // gives "3,7"; an empty set returns "" before this point.
        StringBuilder ids = new StringBuilder(result.size() * 5);
        for (Integer id : result) {
            ids.append(id);
            ids.append(",");
        }

        if (ids.length() > 0)
            ids.setLength(ids.length() - 1);

        return ids.toString();
    }

    /**
     * Collects the cost types whose "range_take_all" setting is exactly 1; keys are read the same
     * way as in getCostTypeIdSet.
     */
    public static final Set<Integer> getCostTypeRangeTakeAllIdSet(final ModuleSetup moduleSetup) {
        Set<Integer> result = new HashSet<>(8);

        ParameterMap typeMap = moduleSetup.sub("tariff_detail.cost_type.");
        for (Map.Entry<String, String> e : typeMap.entrySet()) {
            int id = Utils.parseInt(e.getKey(), 0);
            if (id > 0 && Utils.parseInt(typeMap.get(id + ".range_take_all", null), 0) == 1) {
                result.add(id);
            }
        }

        return result;
    }
}
