/*
 * Runs as a task that deletes contracts matched by removal rules. executeTask keeps only the rules
 * in force today and passes each BALANCE or TIME rule to its query helper, which reads candidate
 * ids through the slave connection. It then caps each group, mails the contract titles if an
 * address is set, and deletes the contracts through ContractRemover on the main connection.
 * Settings are read in initTask before execution.
 */
package ru.seltevo.bgbilling.kernel.contract.task;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailTaskContractCleaner;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractRemoveRule;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractRemoveRuleService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.common.Utils;

public class ContractCleaner
    extends TaskBase
{
    /**
     * Cap on contracts removed by time rules per run; default 10, overridden by the max_closed
     * setting.
     */
    private int _max_by_close = 10;
    /**
     * Cap on contracts removed by balance rules; default 10, overridden by max_balance, and also
     * checked inside the balance query loop.
     */
    private int _max_by_balance = 10;
    /**
     * Stays null unless the email setting is given, and then no mail is sent.
     */
    private String _email;
    private String _folder = "/";

    @Override
    public String getDescription()
    {
        return defaultDescription + "Задача удаления старых договоров.";
    }

    @Override
    protected boolean initTask()
    {
        // Each getter falls back to the current field value, so absent settings keep the defaults
        // above.
        _max_by_close = taskSetup.getInt("max_closed", _max_by_close);
        _max_by_balance = taskSetup.getInt("max_balance", _max_by_balance);
        _email = taskSetup.get("email", _email);
        _folder = taskSetup.get("folder", _folder);
        return true;
    }

    @Override
    public void executeTask()
    {
        // Candidate searches read from the slave connection, while titles and deletion use the
        // main one; resources close in reverse order, remover first.
        try(
                Connection con = setup.getDBConnectionFromPool();
                Connection slaveCon = setup.getDBSlaveConnectionFromPool();
                ContractRemover remover = new ContractRemover(con, _folder);
               )
        {
            ServerContext context = ServerContext.get();
            ContractRemoveRuleService removeRuleService = context.getService(ContractRemoveRuleService.class, 0);
            List<Integer> cidsForRemoveByClose = new ArrayList<>();
            List<Integer> cidsForRemoveByBalance = new ArrayList<>();

            List<ContractRemoveRule> removeRules = removeRuleService.getContractRemoveRules();
            // A rule is dropped when it has no start date, starts after today, or ended before
            // today; a null end date means open-ended.
            removeRules.removeIf(r -> (r.getDateFrom() == null
                                       || r.getDateFrom().isAfter(LocalDate.now()))
                    || ((r.getDateTo() != null) && r.getDateTo().isBefore(LocalDate.now())));

            // Ids from all rules of one type are appended in rule order, and a contract matched by
            // two rules is added twice.
            for (ContractRemoveRule removeRule : removeRules) {
                if (ContractRemoveRule.RemoveRuleType.BALANCE.equals(removeRule.getRemoveRuleType())) {
                    cidsForRemoveByBalance.addAll(getCidsByRuleBalanceType(slaveCon, removeRule));
                } else if (ContractRemoveRule.RemoveRuleType.TIME.equals(removeRule.getRemoveRuleType())) {
                    cidsForRemoveByClose.addAll(getCidsByRuleTimeType(slaveCon, removeRule));
                }
            }

            // Caps apply to the combined lists, so earlier rules win: with max_balance 10 and
            // rules yielding 8 and 5 ids, all 8 from the first and 2 from the second are kept.
            cidsForRemoveByBalance = cidsForRemoveByBalance.stream().limit(_max_by_balance).toList();
            cidsForRemoveByClose = cidsForRemoveByClose.stream().limit(_max_by_close).toList();

            List<Integer> contractIdsForRemove = new ArrayList<>();
            contractIdsForRemove.addAll(cidsForRemoveByBalance);
            contractIdsForRemove.addAll(cidsForRemoveByClose);

            if (Utils.isEmptyCollection(contractIdsForRemove)) {
                getLogger().info("Не найдено договоров для автоматического удаления");
                return;
            }

            // Titles are read before removal, while the contracts still exist.
            ContractUtils cu = new ContractUtils(con);
            StringBuilder msg = new StringBuilder();
            for (Integer cid : contractIdsForRemove) {
                msg.append("\n").append(cu.getContractTitle(cid, true));
            }

            // If sending throws, control jumps to the catch below and no contract is removed.
            if (_email != null && !msg.isEmpty()) {
                new MailMsg(setup).sendMessage(
                        new MailTaskContractCleaner()
                                .setRecipients(_email)
                                .setSubject("These contracts were deleted!")
                                .addTextPart("text", msg.toString()));
            }

            getLogger().info("Removing {}", contractIdsForRemove);
            // A blank error text is treated as success and nothing is logged.
            String errors = remover.removeContracts(contractIdsForRemove, true);
            if (Utils.notBlankString(errors)) {
                getLogger().error("Ошибки при удалении договоров:\n{}", errors);
            }
        }
        catch(Exception e)
        {
            // Failures are logged and kept in the inherited error field instead of propagating out
            // of the task.
            logError(e);
            error = e;
        }
    }

    /**
     * Returns ids of contracts with scid 0 whose end date lies more than timeCount months before
     * today, optionally narrowed by statuses and labels.
     */
    private List<Integer> getCidsByRuleTimeType(Connection connection,
                                                ContractRemoveRule removeRule)
            throws SQLException {

        List<Integer> cids = new ArrayList<>();
        String query = "SELECT DISTINCT c.id, c.title " +
                "FROM contract AS c " +
                "LEFT JOIN contract_label_link AS cll ON c.id=cll.contract_id " +
                "WHERE c.date2 IS NOT NULL " +
                "AND c.date2 < date_sub(curdate(), interval ? month) " +
                "AND c.scid=0";
        // Status and label ids are inlined into the SQL text, so the only bind parameter stays the
        // month count at position 1.
        if (Utils.notEmptyCollection(removeRule.getStatuses())) {
            query += " AND status IN ( " + Utils.toString(removeRule.getStatuses()) + ")";
        }

        if (Utils.notEmptyCollection(removeRule.getLabels())) {
            // Because of the left join, a contract with several labels yields one row per label.
            // DISTINCT keeps a single row per contract.
            query += " AND cll.label_id IN (" + Utils.toString(removeRule.getLabels()) + ")";
        }
        // Ordering by title means the cap in executeTask keeps the alphabetically first contracts
        // of each rule.
        query += " ORDER BY title";

        try (PreparedStatement ps = connection.prepareStatement(query))
        {
            ps.setInt(1, removeRule.getTimeCount());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    cids.add(rs.getInt(1));
                }
            }
        }

        return cids;
    }

    /**
     * Returns ids of contracts with scid 0 whose start date is null or at least timeCount days or
     * months past, whose balance at operating time is at or below the rule threshold, and that had
     * no account movement in the checked months.
     */
    private List<Integer> getCidsByRuleBalanceType(Connection connection,
                                                   ContractRemoveRule removeRule)
        throws SQLException {
        List<Integer> cids = new ArrayList<>();
        float money = removeRule.getBalance().floatValue();
        String periodSql = ContractRemoveRule.TypeRuleRemoveByTime.DAY.equals(removeRule.getTypeRuleRemoveByTime()) ? "DAY" : "MONTH";
        String query = "SELECT DISTINCT c.id " +
            "FROM contract AS c " +
            "LEFT JOIN contract_label_link AS cll ON c.id=cll.contract_id " +
            "WHERE (( c.date1 IS NULL ) OR DATE_ADD( c.date1, INTERVAL ? " + periodSql + " )<=NOW()) " +
            "AND c.scid=0";
        if (Utils.notEmptyCollection(removeRule.getStatuses())) {
            query += " AND status IN ( " + Utils.toString(removeRule.getStatuses()) + ")";
        }

        if (Utils.notEmptyCollection(removeRule.getLabels())) {
            query += " AND cll.label_id IN (" + Utils.toString(removeRule.getLabels()) + ")";
        }
        // Months of movement to check: timeCount for month rules; for day rules the calendar-month
        // distance, e.g. operating time in January (index 0) of year Y shifted back into November
        // (index 10) of Y-1 gives 0+12Y-(10+12(Y-1)) = 2.
        int months = removeRule.getTimeCount();
        if (ContractRemoveRule.TypeRuleRemoveByTime.DAY.equals(removeRule.getTypeRuleRemoveByTime())) {
            Calendar from = (Calendar) getOperatingTime().clone();
            from.add(Calendar.DAY_OF_YEAR, -removeRule.getTimeCount());
            Calendar to = (Calendar) getOperatingTime().clone();
            months = to.get(Calendar.MONTH) + to.get(Calendar.YEAR) * 12
                - (from.get(Calendar.MONTH) + from.get(Calendar.YEAR) * 12);
        }

        int count = 0;

        try(BalanceUtils bu = new BalanceUtils(connection);
            PreparedStatement ps = connection.prepareStatement(query))
        {
            // Binds timeCount, not months, so the SQL age filter uses the rule's own unit.
            ps.setInt(1, removeRule.getTimeCount());
            OUT:
            try(ResultSet rsCidFromGroups = ps.executeQuery()) {
                while (rsCidFromGroups.next()) {
                    int contractId = rsCidFromGroups.getInt(1);
                    if (bu.getBalance(getOperatingTime().getTime(), contractId).floatValue() <= money) {
                        // проверяем возможное движение по счетам

                        boolean delete = true;
                        // Checks offsets 0 up to months-1 back from operating time; movement in
                        // any of them keeps the contract, and with months 0 or 1 only the current
                        // month is checked.
                        int i = 0;
                        while (true) {
                            Calendar time = (Calendar) getOperatingTime().clone();
                            time.add(Calendar.MONTH, -i);
                            if (bu.wasMoveByAccount(time, contractId)) {
                                delete = false;
                                break;
                            }

                            i++;
                            if (i >= months) {
                                if (delete) {
                                    cids.add(contractId);
                                    count++;
                                    // The scan stops once count exceeds the cap, so one rule can
                                    // yield _max_by_balance + 1 ids; executeTask trims the total.
                                    if (count > _max_by_balance) {
                                        break OUT;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return cids;
    }
}
