/*
 * Applies one bulk operation, chosen by the type request parameter, to each contract id listed in
 * the cids parameter. doAction parses cids into integers and hands the list to one private
 * handler. Each handler reads its own extra parameters (mids, sids, tids, date1, date2, comment,
 * pos and others) and writes through the shared connection con, either with DAOs or with direct
 * SQL against contract, contract_service and contract_module. The module, tariff and group
 * handlers also pass events to context.publishAfterCommit for each contract they change.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractScriptDao;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.ContractModule;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Групповые действия в картотеке договоров
 */
public class ActionContractGroupOperation extends ActionBase {
    @Override
    public void doAction() throws Exception {
        // Both parameters are read before dispatch. A blank cids value, or a type that matches
        // none of the branches below, leaves the method without touching the database.
        String type = getParameter("type");
        String cids = getParameter("cids");

        if (Utils.notBlankString(cids)) {
            // The parsed list may contain null or non-positive entries. Most handlers skip such
            // ids themselves, so this method does no filtering.
            List<Integer> contracts = Utils.toIntegerList(cids);
            if ("changeStatus".equals(type)) {
                changeStatus(contracts);
            } else if ("openTariff".equals(type)) {
                openTariff(contracts);
            } else if ("closeTariff".equals(type)) {
                closeTariff(contracts);
            } else if ("changeTariff".equals(type)) {
                changeTariff(contracts);
            } else if ("addScript".equals(type)) {
                addScript(contracts);
            } else if ("deleteScript".equals(type)) {
                deleteScript(contracts);
            } else if ("addModules".equals(type)) {
                addModules(contracts);
            } else if ("deleteModules".equals(type)) {
                deleteModules(contracts);
            } else if ("addResolvedService".equals(type)) {
                addResolvedService(contracts);
            } else if ("deleteResolvedService".equals(type)) {
                deleteResolvedService(contracts);
            } else if ("breakResolvedService".equals(type)) {
                breakResolvedService(contracts);
            } else if ("addContractTemplateComment".equals(type)) {
                addContractTemplateComment(contracts);
            } else if ("addToGroup".equals(type)) {
                addToGroup(contracts);
            } else if ("deleteFromGroup".equals(type)) {
                deleteFromGroup(contracts);
            } else if ("unblockLimit".equals(type)) {
                unblockLimit(contracts);
            }
        }
    }

    /**
     * Добавляет подключенные модули договорам
     *
     * @param contracts
     * @throws Exception
     */
    private void addModules(List<Integer> contracts) throws Exception {
        // mids here is a list of module ids. Every valid contract is paired with every valid
        // module, so for example 3 contracts and 2 modules give 6 addContractModule calls.
        String mids = getParameter("mids");
        List<Integer> modules = Utils.toIntegerList(mids);

        ContractModuleDao msm = new ContractModuleDao(con);
        for (Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                for (Integer moduleId : modules) {
                    if (moduleId != null && moduleId > 0) {
                        msm.addContractModule(new ContractModule().setContractId(contractId).setModuleId(moduleId));
                        // The event is published once per contract-module pair, not once per
                        // contract. A contract that gets two modules queues two
                        // ContractModifiedEvent objects.
                        context.publishAfterCommit(new ContractModifiedEvent(userId, contractId));
                    }
                }
            }
        }
    }

    /**
     * Удаляет подключенные модули у договоров
     *
     * @param contracts
     * @throws Exception
     */
    private void deleteModules(List<Integer> contracts) throws Exception {
        String moduleIds = getParameter("mids");
        List<Integer> modules = Utils.toIntegerList(moduleIds);

        ContractModuleDao contractModuleManager = new ContractModuleDao(con);
        for (Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                for (Integer moduleId : modules) {
                    if (moduleId != null && moduleId > 0) {
                        // Uses the same mids parameter and the same nested contract-by-module loop
                        // as addModules, but removes the pairs instead of adding them.
                        contractModuleManager.deleteContractModule(contractId, moduleId);
                        context.publishAfterCommit(new ContractModifiedEvent(userId, contractId));
                    }
                }
            }
        }
    }

    /**
     * Добавляет услуги договорам если он подключен к модулю
     *
     * @param contracts
     * @throws Exception
     */
    private void addResolvedService(List<Integer> contracts) throws Exception {
        String sids = getParameter("sids");
        String mids = getParameter("mids");
        // date1 and date2 are converted to Calendar only so that they can be turned into SQL dates
        // for the insert. They are not compared or validated here.
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        List<Integer> services = Utils.toIntegerList(sids);

        // ps inserts a service row, ps2 checks whether the contract already has that service, and
        // ps3 checks whether the contract is linked to the module.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)");
             PreparedStatement ps2 = con.prepareStatement("SELECT * from contract_service where cid=? AND sid=?");
             PreparedStatement ps3 = con.prepareStatement("SELECT * from contract_module where cid=? AND mid=?")) {
            // The dates and the comment are the same for every row, so they are bound once before
            // the loops. Only cid and sid change per execution.
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
            ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
            ps.setString(5, comment);
            for (Integer cid : contracts) {
                if (cid != null && cid > 0) {
                    ps3.setInt(1, cid);
                    ps.setInt(1, cid);
                    ps2.setInt(1, cid);
                    // Unlike the other handlers, mids here is parsed with Integer.valueOf as one
                    // module id. A comma-separated list makes Integer.valueOf throw
                    // NumberFormatException.
                    ps3.setInt(2, Integer.valueOf(mids));
                    try (ResultSet rs = ps3.executeQuery()) {
                        // Services are added only when ps3 found a contract_module row. A contract
                        // not linked to the module is skipped silently.
                        if (rs.next()) for (Integer sid : services) {
                            if (sid != null && sid > 0) {
                                ps2.setInt(2, sid);
                                try (ResultSet rs2 = ps2.executeQuery()) {
                                    // An insert happens only when the contract has no
                                    // contract_service row for this sid at all, whatever its
                                    // dates. So running the action twice does not duplicate rows.
                                    if (!rs2.next()) {
                                        ps.setInt(2, sid);
                                        ps.executeUpdate();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Удаляет услуги из договоров
     *
     * @param contracts
     * @throws Exception
     */
    private void deleteResolvedService(List<Integer> contracts) throws Exception {
        String sids = getParameter("sids");
        List<Integer> services = Utils.toIntegerList(sids);
        // Removes every contract_service row for each cid and sid pair, whatever its period. No
        // dates are read and no events are published.
        String query = "DELETE FROM contract_service WHERE cid=? AND sid=?";
        try (PreparedStatement psDelete = con.prepareStatement(query)) {
            for (Integer cid : contracts) {
                if (cid != null && cid > 0) {
                    psDelete.setInt(1, cid);
                    for (Integer sid : services) {
                        if (sid != null && sid > 0) {
                            psDelete.setInt(2, sid);
                            psDelete.executeUpdate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Прерывает услуги договоров на указанный период, сохраняя их до и после него
     *
     * @param contracts
     * @throws Exception
     */
    private void breakResolvedService(List<Integer> contracts) throws Exception {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String sids = getParameter("sids");

        List<Integer> services = Utils.toIntegerList(sids);
        // Both bounds are required, and a single-day range where date1 equals date2 is allowed.
        if (date1 == null || date2 == null || date1.after(date2)) {
            throw new BGIllegalArgumentException();
        }

        if (services.size() == 0) {
            throw new BGMessageException("Выберите услуги!");
        }

        ContractServiceDao man = new ContractServiceDao(con);
        // Services of all contracts are collected first, before any row changes. The capacity of
        // 1000 only presizes the list; more entries still fit.
        List<ContractService> contractServiceList = new ArrayList<>(1000);
        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                List<ContractService> list = man.getContractServiceList(cid, services, date1, date2);
                contractServiceList.addAll(list);
            }
        }

        // The bounds are shifted outward so that they become the last kept day before the break
        // and the first kept day after it. For a break from 10 to 20, date1 becomes 9 and date2
        // becomes 21.
        date1.add(Calendar.DAY_OF_MONTH, -1);
        date2.add(Calendar.DAY_OF_MONTH, 1);

        // Each matching service is split into a tail copy (serv1) and a head copy (serv2). For a
        // service running from 1 to 31 with a break from 10 to 20, serv1 covers 21 to 31 and serv2
        // covers 1 to 9.
        for (ContractService s : contractServiceList) {
            ContractService serv1 = s.clone();
            ContractService serv2 = s.clone();

            // An id of 0 on both clones makes each of them a separate record from the original,
            // which is deleted below.
            serv1.setId(0);
            serv2.setId(0);
            serv1.setDateFrom(date2.getTime());
            serv2.setDateTo(date1.getTime());

            man.deleteContractService(s.getId());

            // The tail is written only if it is open-ended or its new start is not after its end.
            // A service ending on day 15 would get 21 to 15 here, so it is dropped.
            if (serv1.getDateTo() == null || !serv1.getDateFrom().after(serv1.getDateTo())) {
                man.updateContractService(serv1);
            }

            // The head is kept when the service has no start date, or when its start is not after
            // day date1-1. A service that starts inside the break therefore loses its head part.
            if (serv2.getDateFrom() == null || !serv2.getDateFrom().after(serv2.getDateTo())) {
                man.updateContractService(serv2);
            }
        }
    }

    /**
     * Изменяет статус
     *
     * @param contracts
     * @throws Exception
     */
    private void changeStatus(List<Integer> contracts) throws Exception {
        // A status of -1 stands for a missing parameter. date2 may be null and is passed through
        // to the status record as given.
        int newStatus = getIntParameter("status", -1);
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");
        String comment = getParameter("comment", "");

        if (newStatus < 0 || date1 == null) {
            throw new BGIllegalArgumentException();
        }

        ContractStatusDao contractStatusDao = new ContractStatusDao(con);
        for (Integer contractId : contracts) {
            if (contractId == null || contractId <= 0) {
                continue;
            }

            // One status record per contract goes through ContractStatusDao.changeStatus together
            // with userId. This handler publishes no event of its own.
            contractStatusDao.changeStatus(
                new ContractStatus()
                    .setContractId(contractId)
                    .setStatus(newStatus)
                    .setDateFrom(date1)
                    .setDateTo(date2)
                    .setComment(comment),
                userId);
        }
    }

    /**
     * Добавляет договорам историю тарифных планов
     *
     * @param contracts
     * @throws Exception
     */
    private void openTariff(List<Integer> contracts) throws Exception {
        String tids = getParameter("tids");
        LocalDate date1 = TimeUtils.convertDateToLocalDate(getDateParameter("date1"));
        LocalDate date2 = TimeUtils.convertDateToLocalDate(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        int position = getIntParameter("pos", 0);

        // checkPeriod is given the raw Date parameters, so the period is checked before the null
        // test on date1 below.
        TimeUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        if (date1 == null) {
            throw new BGIllegalArgumentException();
        }

        List<Integer> tariffs = Utils.toIntegerList(tids);

        // When the setup key check.double.tariff equals "1", checkDoubleTariffForContract is asked
        // per contract and tariff. If it returns true, that tariff is not opened for that
        // contract.
        boolean checkDouble = setup.get("check.double.tariff", "0").equals("1");
        ContractTariffDao contractTariffDao = new ContractTariffDao(con);

        for (Integer contractId : contracts) {
            if (contractId == null || contractId <= 0) {
                continue;
            }

            for (Integer tpid : tariffs) {
                if (tpid == null || tpid <= 0) {
                    continue;
                }
                if (checkDouble && contractTariffDao.checkDoubleTariffForContract(contractId, tpid, date1, date2)) {
                    continue;
                }

                // Id -1 together with ContractTariffDao.update is how a new tariff row is
                // requested. The period is date1 to date2, where date2 may be null.
                ContractTariff contractTariff = new ContractTariff()
                    .setId(-1)
                    .setContractId(contractId)
                    .setTariffPlanId(tpid)
                    .setPosition(position)
                    .setPeriod(new Period(date1, date2))
                    .setComment(comment)
                    .setEntityModuleId(0)
                    .setEntityId(0);

                contractTariffDao.update(contractTariff);
                // Two events are queued per opened tariff. The ContractTariffUpdateEvent gets true
                // for an opened tariff, while the close paths pass false.
                context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
                context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, true));
            }
        }
    }

    /**
     * Закрывает запись выбранных тарифных планов в договорах
     *
     * @param contracts
     * @throws Exception
     */
    private void closeTariff(List<Integer> contracts) throws Exception {
        String tids = getParameter("tids");
        LocalDate dateClose = TimeUtils.convertDateToLocalDate(getDateParameter("date"));
        List<Integer> tariffs = Utils.toIntegerList(tids);
        // The default of -1 means keep each record's current position. Only a positive pos
        // overwrites it, as the check below shows.
        int position = getIntParameter("pos", -1);

        if (dateClose == null) {
            throw new BGIllegalArgumentException();
        }

        for (Integer contractId : contracts) {
            if (contractId == null || contractId <= 0) {
                continue;
            }

            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            // Tariffs are listed for the close date. Only records returned by list(contractId,
            // dateClose) can be closed, and every listed record whose plan id matches is closed,
            // not just the first.
            List<ContractTariff> contractTarifs = contractTariffDao.list(contractId, dateClose);

            for (Integer tpid : tariffs) {
                if (tpid == null || tpid <= 0) {
                    continue;
                }

                // Ищет тариф в списке
                for (ContractTariff contractTariff : contractTarifs) {
                    if (tpid != contractTariff.getTariffPlanId()) {
                        continue;
                    }

                    // Only the end of the period is changed. The start date, comment and plan id
                    // of the record stay as they were.
                    contractTariff.getPeriod().setLocalDateTo(dateClose);
                    if (position > 0) {
                        contractTariff.setPosition(position);
                    }
                    contractTariffDao.update(contractTariff);

                    context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
                    context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, false));
                }
            }
        }
    }

    /**
     * Меняет тарифы у договоров
     *
     * @param contracts
     * @throws Exception
     */
    private void changeTariff(List<Integer> contracts) throws Exception {
        // tid1 is the plan to close and tid2 the plan to open. date1 ends the old plan and date2
        // starts the new one, and checkPeriod below runs on the same two parameters.
        int tidClose = getIntParameter("tid1", -1);
        int tidOpen = getIntParameter("tid2", -1);
        LocalDate dateClose = TimeUtils.convertDateToLocalDate(getDateParameter("date1"));
        LocalDate dateOpen = TimeUtils.convertDateToLocalDate(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        int position = getIntParameter("pos", 0);

        TimeUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        if (dateClose == null || dateOpen == null || tidClose <= 0 || tidOpen <= 0) {
            throw new BGIllegalArgumentException();
        }

        for (Integer contractId : contracts) {
            if (contractId == null || contractId <= 0) {
                continue;
            }

            ContractTariffDao contractTariffDao = new ContractTariffDao(con);
            List<ContractTariff> contractTarifs = contractTariffDao.list(contractId, dateClose);
            for (ContractTariff contractTariff : contractTarifs) {
                // For each listed record of plan tid1, the record is closed at dateClose and a new
                // open-ended tid2 record is created. So two matching records open tid2 twice.
                if (tidClose == contractTariff.getTariffPlanId()) {
                    contractTariff.getPeriod().setLocalDateTo(dateClose);
                    contractTariffDao.update(contractTariff);

                    // Passing null as the end of the Period leaves the new tariff open-ended,
                    // starting at dateOpen.
                    ContractTariff contractTariffOpen = new ContractTariff()
                        .setId(-1)
                        .setContractId(contractId)
                        .setTariffPlanId(tidOpen)
                        .setPosition(position)
                        .setPeriod(new Period(dateOpen, null))
                        .setComment(comment)
                        .setEntityModuleId(0)
                        .setEntityId(0);

                    contractTariffDao.update(contractTariffOpen);

                    context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
                    // Both the closed record (false) and the new record (true) are reported,
                    // together with one ContractTariffChangedEvent for the contract.
                    context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, false));
                    context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariffOpen, true));
                }
            }
        }
    }

    // Назначает договорам шаблон комментария и ставит задачу на обновление комментариев
    private void addContractTemplateComment(List<Integer> contracts) throws Exception {
        int templateId = getIntParameter("templateId", -1);

        // A missing or non-positive templateId makes the method do nothing, so neither the update
        // nor the task below runs.
        if (templateId > 0) {
            String query = "UPDATE contract SET title_pattern_id=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                for (Integer cid : contracts) {
                    ps.setInt(1, templateId);
                    // Each contract id from the list is bound without the null or positive check
                    // the other handlers make.
                    ps.setInt(2, cid);
                    ps.executeUpdate();
                }
            }

            // One background task for the template is queued after all contracts are updated. It
            // is not queued once per contract.
            new RunTaskDataManager(con).addTask(new CommentUpdater(templateId));
        }
    }

    /**
     * Привязывает скрипт к договорам
     *
     * @param contracts
     * @throws BGException
     */
    private void addScript(List<Integer> contracts) throws BGException {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        Boolean addOnlyMissing = getBooleanParameter("addOnlyMissing");
        int scriptId = getIntParameter("script", -1);

        TimeUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        // The script id must be given and date1 is required. date2 may stay null, which leaves the
        // script period open-ended.
        if (date1 == null || scriptId == -1) {
            throw new BGIllegalArgumentException();
        }

        ContractScriptDao contractScriptDao = new ContractScriptDao(con);
        for (Integer cid : contracts) {
            try {
                if (cid == null || cid <= 0) {
                    continue;
                }

                boolean mustAdd = true;

                // With addOnlyMissing set, a contract that already has this script from
                // getContractScriptByScriptId is skipped. Without it, another link is added every
                // time the action runs.
                if (addOnlyMissing) {
                    ContractScript existingScript = contractScriptDao.getContractScriptByScriptId(cid, scriptId);
                    if (existingScript != null) {
                        mustAdd = false;
                    }
                }

                if (mustAdd) {
                    ContractScript contractScript = new ContractScript()
                        .setContractId(cid)
                        .setScriptId(scriptId)
                        .setPeriod(new Period(date1 != null ? date1.getTime() : null, date2 != null ? date2.getTime() : null))
                        .setComment(comment);
                    contractScriptDao.update(contractScript);
                }
            } catch (Exception ex) {
                // Any failure for one contract is wrapped and rethrown, which stops the loop.
                // Contracts later in the list are not processed.
                throw new BGException(ex);
            }
        }
    }

    /**
     * Удаляет привязку скрипта у договоров
     *
     * @param contracts
     * @throws BGException
     */
    private void deleteScript(List<Integer> contracts) throws BGException {
        int scriptId = getIntParameter("script", -1);
        if (scriptId == -1) {
            throw new BGIllegalArgumentException();
        }

        try {
            ContractScriptDao contractScriptDao = new ContractScriptDao(con);
            // The whole contract list goes to the DAO in one call, with no filtering of ids here.
            contractScriptDao.deleteScript(scriptId, contracts);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Разблокирует принудительно лимит
     *
     * @param contracts
     */
    private void unblockLimit(List<Integer> contracts) {
        final int BLOCKED = 0;
        // mids here holds group numbers, turned into a bit mask. An empty list gives 0, which
        // means no group filter.
        long gr = calcGroupMask(Utils.toIntegerList(getParameter("mids")));
        try(ContractDao contractDao = new ContractDao(con, userId)) {
            LimitManager lm = new LimitManager(con);
            for (Integer cid : contracts) {
                if (cid != null && cid > 0) {
                    Contract contract = contractDao.get(cid);
                    long contractGroups = contract.getGroups();
                    // With a mask, contracts in any of the selected groups are left alone, and
                    // only contracts outside them are unblocked. For example, a mask of 9 and
                    // contract groups of 8 give 8, so that contract is skipped.
                    if (gr == 0 || (contractGroups & gr) == 0) {
                        // limitManageMode = 0 - принудительно разблокировать.
                        lm.setLimitManageMode(userId, cid, 0);
                    }
                }
            }
        } catch (BGException e) {
            // A BGException from the DAO or LimitManager is printed and not rethrown, so the
            // action returns normally even when the unblocking stopped partway.
            e.printStackTrace();
        }
    }

    private void addToGroup(List<Integer> contracts) throws Exception {
        ServerContext serverContext = (ServerContext) ServerContext.get();
        ContractLabelService contractLabelService = serverContext.getService(ContractLabelService.class, 0);

        // gr|? sets the mask bits in the contract's group field and keeps all other bits. Labels
        // are then synced with the new groups for each contract.
        try (PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr|? WHERE id=?")) {
            long gr = calcGroupMask(Utils.toIntegerList(getParameter("mids")));
            // Nothing is updated unless the mask is positive, so an empty or all-negative mids
            // list is a no-op.
            if (gr > 0) {
                for (Integer cid : contracts) {
                    if (cid != null && cid > 0) {
                        ps.setLong(1, gr);
                        ps.setInt(2, cid);
                        ps.executeUpdate();
                        contractLabelService.syncLabelAndGroupContract(cid);
                        context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
                    }
                }
            }
        }
    }

    private void deleteFromGroup(List<Integer> contracts) throws Exception {
        ServerContext serverContext = (ServerContext) ServerContext.get();
        ContractLabelService contractLabelService = serverContext.getService(ContractLabelService.class, 0);

        // gr&~? clears only the bits of the selected groups and keeps every other group of the
        // contract. For example, groups 13 with a mask of 9 leave 4.
        try (PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr&~? WHERE id=?")) {
            long gr = calcGroupMask(Utils.toIntegerList(getParameter("mids")));
            if (gr > 0) {
                for (Integer cid : contracts) {
                    if (cid != null && cid > 0) {
                        ps.setLong(1, gr);
                        ps.setInt(2, cid);
                        ps.executeUpdate();
                        contractLabelService.syncLabelAndGroupContract(cid);
                        context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
                    }
                }
            }
        }
    }

    // Собирает битовую маску из номеров групп
    private long calcGroupMask(List<Integer> groups) {
        // Each group number n sets bit n. Groups 0 and 3 give 1|8 = 9. Null and negative numbers
        // are ignored, and an empty list gives 0.
        long gr = 0;
        for (Integer group : groups) {
            if (group != null && group > -1) {
                gr |= 1L << group;
            }
        }
        return gr;
    }
}
