/*
 * Moves automatic contract removal rules from the contract_delete_time and contract_delete_money
 * tables into the storage behind ContractRemoveRuleDao. runConverter returns early unless the
 * setup value contractAutoRemoveRules is "0" or blank, reads both tables into one list, writes
 * each rule through the DAO and then sets the value to "1". Each row becomes one rule in
 * createContractRemoveRuleByRS, which converts dates, maps group bits to label ids and reads
 * key=value lines from the params column. Any exception is logged and leaves the setup value
 * unchanged, so the conversion runs again next time.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractRemoveRule;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractRemoveRuleDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Конвертация правил автоматического удаления договоров со старой схемы (2 общие таблицы для двух типов правил) в
 * новую (одна таблица для всех типов правил).
 */
public class ConverterRemoveContractRules extends AbstractBGConverter {
    @Override
    public void runConverter(Connection connection) {
        // A missing or blank value counts as "0", so a database that never had the setting is
        // converted.
        boolean needConvert = Utils.maskBlank(ServerUtils.getSetupValue(connection,
                "contractAutoRemoveRules"), "0").equals("0");
        //После конвертации значение настройки меняется на 1.
        if(!needConvert){
            return;
        }

        getLogger().info("Конвертирование правил автоматического удаления договоров");
        // try-with-resources closes the DAO after the rules are written or after a failure.
        try (ContractRemoveRuleDao removeRuleDao = new ContractRemoveRuleDao(connection)) {
            // Time rules are listed first, then balance rules, and they are written in that order.
            List<ContractRemoveRule> convertedFromOldRules = new ArrayList<>(getRemoveRulesByTimeType(connection));
            convertedFromOldRules.addAll(getRemoveRulesByBalance(connection));
            getLogger().info("Всего правил автоматического удаления договоров: {}", convertedFromOldRules.size());

            for (ContractRemoveRule convertedRule : convertedFromOldRules) {
                removeRuleDao.update(convertedRule);
            }
            // Reached only after every rule has been passed to the DAO without an exception.
            ServerUtils.setSetupValue(connection, "contractAutoRemoveRules", "1");
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Reads every row of the old time-based table; each row is built with type TIME.
     */
    private List<ContractRemoveRule> getRemoveRulesByTimeType(Connection connection) throws SQLException {
        List<ContractRemoveRule> l = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("select * from contract_delete_time")) {
            while (rs.next()) {
                l.add(createContractRemoveRuleByRS(rs, ContractRemoveRule.RemoveRuleType.TIME));
            }
        }
        getLogger().info("Правил для конвертации с типом \"По времени\" ={}", l.size());
        return l;
    }

    /**
     * Same as the time-based reader, but for the money table and type BALANCE.
     */
    private List<ContractRemoveRule> getRemoveRulesByBalance(Connection connection) throws SQLException {
        List<ContractRemoveRule> l = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("select * from contract_delete_money")) {
            while (rs.next()) {
                l.add(createContractRemoveRuleByRS(rs, ContractRemoveRule.RemoveRuleType.BALANCE));
            }
        }
        getLogger().info("Правил для конвертации с типом \"По сумме\" ={}", l.size());
        return l;
    }

    private ContractRemoveRule createContractRemoveRuleByRS(ResultSet rs,
                                                            ContractRemoveRule.RemoveRuleType type) throws SQLException {
        // Dates pass through java.util.Date before becoming LocalDate values.
        ContractRemoveRule removeRule = new ContractRemoveRule()
                .setRemoveRuleType(type)
                .setTitle(rs.getString("name"))
                .setComment(rs.getString("comment"))
                .setDateFrom(TimeUtils.convertDateToLocalDate(TimeUtils.convertSqlDateToDate(rs.getDate("date1"))))
                .setDateTo(TimeUtils.convertDateToLocalDate(TimeUtils.convertSqlDateToDate(rs.getDate("date2"))))
                .setTimeCount(rs.getInt("time"));

        //Индексы битов групп переводятся в id меток со сдвигом на 2
        List<Integer> groups = Utils.toIntegerList(Utils.maskToEnum(Long.parseLong(rs.getString("gr"))));
        // For example, a gr value of "6" has bits 1 and 2 set, giving label ids 3 and 4.
        // Long.parseLong throws on a null or non-numeric gr, and that aborts the whole conversion
        // through the catch in runConverter.
        removeRule.setLabels(groups.stream().mapToInt(gr -> gr + 2).boxed().toList());

        String params = rs.getString("params");
        Map<String, String> paramsMap = getParameters(params);
        // The statuses entry comes from the params text; a missing key goes through maskNull
        // before being converted to a list.
        removeRule.setStatuses(Utils.toIntegerList(Utils.maskNull(paramsMap.get("statuses"))));

        if (type.equals(ContractRemoveRule.RemoveRuleType.BALANCE)) {
            // The money column is read as an int and wrapped as a BigDecimal.
            removeRule.setBalance(BigDecimal.valueOf(rs.getInt("money")));
            // typePeriod comes from params, with 0 given to parseInt as the default.
            removeRule.setTypeRuleRemoveByTime(ContractRemoveRule.TypeRuleRemoveByTime.getTypeRule(Utils.parseInt(paramsMap.get("typePeriod"), 0)));
        } else {
            // Time-based rules always get MONTH.
            removeRule.setTypeRuleRemoveByTime(ContractRemoveRule.TypeRuleRemoveByTime.MONTH);
        }

        return removeRule;
    }

    private Map<String, String> getParameters(String params) {
        Map<String, String> paramsMap = new HashMap<>();
        // Null or blank params give an empty map.
        if (Utils.notBlankString(params)) {
            // CR and LF are both delimiters, so Windows or Unix line endings work and empty lines
            // yield no token.
            StringTokenizer st = new StringTokenizer(params, "\r\n");
            while (st.hasMoreTokens()) {
                String keyValue = st.nextToken();
                if (keyValue.contains("=")) {
                    // Limit 2 splits only at the first '=', so "a=b=c" gives key "a" and value
                    // "b=c"; a later line with the same key overwrites the earlier one.
                    String[] values = keyValue.split("=", 2);
                    paramsMap.put(values[0], values[1]);
                }
            }
        }
        return paramsMap;
    }

    @Override
    public String getDescription() {
        return "Конвертёр правил удаления договоров в новую схему с одной общей таблицей для разных типов правил";
    }
}
