/*
 * Re-registers a contract: closes it on the day before a given opening date and creates a copy
 * that starts on that date. The copy takes over the source's modules, parameters, services, tariff
 * bindings, tariff groups, statuses, personal tariff trees, objects, labels and scripts. For a
 * top-level contract, each open subcontract is also copied under the new contract. doAction
 * validates the request and runs a check pass through EventProcessor for the contract and all its
 * subcontracts before contractCopy does any copying. The helper methods share the connection con
 * and userId. A single ContractWrapEvent per contract carries the source and target ids, the dates
 * and the old-to-new object id map through every step.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.OnContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Request action driven by the parameters date, pattern_id and sub_name and by the current
 * contract id. It answers with a contract element holding the new contract id.
 */
public class ActionWrapContract extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // pattern_id defaults to -1, which fails the check below. A value of 0 is accepted and
        // means no name pattern, so the default title is kept.
        Date dateOpen = getDateParameter("date");
        int patternId = getIntParameter("pattern_id", -1);
        boolean subName = getBooleanParameter("sub_name", false);

        // A request that fails any of the three conditions ends in BGIllegalArgumentException from
        // the else branch.
        if(getContractId() > 0 && dateOpen != null && patternId >= 0)
        {
            try(ContractDao contractDao = new ContractDao(con, 0))
            {
                Contract contract = contractDao.get(getContractId());
                if (contract == null)
                {
                    throw new BGMessageException("Договор не найден");
                }

                // Only contracts without an end date can be re-registered.
                if (contract.getDateTo() != null)
                {
                    throw new BGMessageException("Невозможно переоформить договор с закрытой датой");
                }

                // The default title is the prefix plus the old title. It is replaced below only
                // when the pattern produces a non-blank title.
                String contractName = "Переоформлен " + contract.getTitle();
                String namePattern = null;
                if(patternId > 0)
                {
                    // An unknown pattern and a pattern whose name-pattern id is 0 both map to 0,
                    // so both are rejected with the same message.
                    int namePatternId = Optional
                            .ofNullable(new ContractPatternDao(con).getPattern(patternId))
                            .map(contractPattern -> contractPattern.getNamePatternId())
                            .orElse(0);

                    if(namePatternId == 0)
                    {
                        throw new BGMessageException("Шаблон с кодом " + patternId + " не найден!");
                    }

                    // A negative name-pattern id gives an empty pattern string instead of a
                    // generator lookup. namePattern stays null when pattern_id is 0, and that null
                    // later disables sub_name.
                    namePattern = namePatternId > 0 ? new BGGeneratorDao(con).get(namePatternId).getPattern() : "";

                    String nameFromPattern = new ContractPatternDao(con).getContractTitle(namePattern, dateOpen);

                    if(Utils.notBlankString(nameFromPattern))
                    {
                        contractName = nameFromPattern;
                    }
                }

                // The old contract ends the day before the new one begins. For an opening day D
                // the close date is D-1, so the two periods do not overlap.
                Date dateClose = TimeUtils.getPrevDay(dateOpen);

                // Check pass: a ContractWrapEvent with the check flag set and target id 0 goes
                // through EventProcessor. Any non-blank error aborts the action before anything is
                // copied.
                String error = checkContract(getContractId(), dateOpen, dateClose);
                if (Utils.notBlankString(error))
                {
                    throw new BGException(error);
                }

                // The commit comes after the main contract's check and before the subcontract
                // checks and all copying.
                con.commit();

                // The subcontract list is fetched once. It serves both the checks below and, for a
                // top-level contract, the copying.
                List<Contract> subContracts = contractDao.getSubContracts(getContractId(), -1);

                for(Contract subContract : subContracts)
                {
                    // Each subcontract is checked with the parent's dates. A failure message is
                    // prefixed with the subcontract title.
                    error = checkContract(subContract.getId(), dateOpen, dateClose);
                    if (Utils.notBlankString(error))
                    {
                        throw new BGMessageException("Субдоговор "+subContract.getTitle()+" "+error);
                    }
                }

                // The copy keeps the source's super contract id as its parent, so a re-registered
                // subcontract stays under the same parent.
                int newCid = contractCopy(getContractId(), contractName, dateOpen, dateClose, contract.getSuperContractId());

                // When the contract is itself a subcontract, only the parent's dependent list is
                // refreshed and no subcontracts are copied. Otherwise each open subcontract is
                // copied under newCid.
                if (contract.getSuperContractId() > 0)
               {
                   contractDao.updateSuperContractDependSubList(contract.getSuperContractId());
               }
               else
               {
                   for(Contract subContract : subContracts)
                   {
                       // Subcontracts that already have an end date stay on the old contract.
                       if (subContract.getDateTo() != null)
                       {
                           continue;
                       }

                       String subContractName = "Переоформлен " + subContract.getTitle();

                       // sub_name has an effect only when a pattern was given. The title is then
                       // rendered again for each subcontract from the same pattern and opening
                       // date.
                       if(subName && namePattern != null)
                       {
                           String nameFromPattern = new ContractPatternDao(con).getContractTitle(namePattern, dateOpen);
                           if(Utils.notBlankString(nameFromPattern))
                           {
                               subContractName = nameFromPattern;
                           }
                       }

                       //даты переоформления субдоговора не раньше даты его начала
                       Date curDateOpen = TimeUtils.dateBefore(dateOpen, subContract.getDateFrom()) ? subContract.getDateFrom() : dateOpen;
                       // A subcontract that starts after the wrap dates gets both dates moved to
                       // its own start. For example, with opening day D and a subcontract starting
                       // on D+3, both curDateOpen and curDateClose become D+3.
                       Date curDateClose = TimeUtils.dateBefore(dateClose, subContract.getDateFrom()) ? subContract.getDateFrom() : dateClose;

                       // newCid is passed as the parent id, which is why the main contract must be
                       // copied before its subcontracts.
                       int newSubCid = contractCopy(subContract.getId(), subContractName, curDateOpen, curDateClose, newCid);

                       // Tells listeners that the old subcontract passes to its copy from the
                       // subcontract's own opening date.
                       OnContractWrapEvent event = new OnContractWrapEvent(subContract.getId(), newSubCid, curDateOpen);
                       EventProcessor.getInstance().request(event);

                       //копирование скриптов субдоговора с закрытием исходных
                       Map<String, ColumnValue> valuesPairs = new HashMap<>();
                       TableCopier copier = new TableCopier(con);
                       ContractWrapEvent wrapEvent = new ContractWrapEvent(userId, subContract.getId(), newSubCid, curDateClose, curDateOpen, false);

                       valuesPairs.put("cid", new ColumnValue(true, newSubCid));
                       // Scripts of the subcontract are copied to the new id, and the originals
                       // get date2 set to the subcontract's close date.
                       simpleTableCopy(copier, "contract_script", wrapEvent, null, "cid=" + subContract.getId(), valuesPairs, true);
                   }

                   // The dependent list of the new contract is rebuilt only after every
                   // subcontract has been attached to it.
                   contractDao.updateSuperContractDependSubList(newCid);
               }

                //закрываемый договор переходит к новому
                OnContractWrapEvent event = new OnContractWrapEvent(getContractId(), newCid, dateOpen);
                EventProcessor.getInstance().request(event);

                //копирование скриптов договора с закрытием исходных
                Map<String, ColumnValue> valuesPairs = new HashMap<>();
                TableCopier copier = new TableCopier(con);
                ContractWrapEvent wrapEvent = new ContractWrapEvent(userId, getContractId(), newCid, dateClose, dateOpen, false);

                valuesPairs.put("cid", new ColumnValue(true, newCid));
                // Same script carry-over as for subcontracts, closing the main contract's
                // originals on dateClose.
                simpleTableCopy(copier, "contract_script", wrapEvent, null, "cid=" + getContractId(), valuesPairs, true);

                // The response carries only the new contract id.
                Element contractEl = createElement(rootNode, "contract");

                contractEl.setAttribute("id", String.valueOf(newCid));
            }
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Copies one contract and its dependent rows to a new contract, closes the source on
     * dateClose, and returns the new id, with scid as the copy's parent. The steps run in order
     * because later ones need newContractId and the tree and object id maps built earlier.
     */
    private int contractCopy(int contractId, String contractName, Date dateOpen, Date dateClose, int scid) throws Exception
    {
        //create contract
        TableCopier copier = new TableCopier(con);
        String where = null;

        Map<String, ColumnValue> valuesPairs = new HashMap<>();
        String date2Filter = " AND (date2 IS NULL OR date2>'" + TimeUtils.formatSQLDate(dateClose) +"')";

        // The new row starts on dateOpen, with the given title and parent and an empty sub_list.
        // Its other columns come from the source row.
        valuesPairs.put("date1", new ColumnValue(true, dateOpen));
        valuesPairs.put("date2", new ColumnValue(false,"NULL"));
        valuesPairs.put("title", new ColumnValue(true, contractName));
        valuesPairs.put("scid", new ColumnValue(true, scid));
        valuesPairs.put("sub_list", new ColumnValue(false, "''"));
        // copyRecord returns the id of the inserted row, which becomes the new contract id used by
        // every later step.
        int newContractId = copier.copyRecord("contract", "id="+contractId, valuesPairs);

        //Закрытие исходного договора
        copier.updateColumn("contract", "date2", TimeUtils.formatSQLDate(dateClose), " id="+contractId);
        //create contract module
        where = "cid="+contractId;
        // Module rows and contract parameters are both selected by the source cid, and only their
        // cid is replaced.
        valuesPairs.clear();
        valuesPairs.put("cid", new ColumnValue(true, newContractId));
        copier.copyRecord("contract_module", where, valuesPairs);

        //create contract parameters
        ContractParameterManager contractParameterManager = new ContractParameterManager(con);
        contractParameterManager.copyContractParams(where, valuesPairs);

        //create contract services
        where = "cid="+contractId + date2Filter;
        valuesPairs.clear();
        valuesPairs.put("date1", new ColumnValue(true, dateOpen));
        valuesPairs.put("cid", new ColumnValue(true, newContractId));
        // One event carries the source, the target and both dates through the remaining steps. Its
        // check flag is false, and its object map is filled by the object wrap below before the
        // event is sent at the end.
        ContractWrapEvent wrapEvent = new ContractWrapEvent(userId, contractId, newContractId, dateClose, dateOpen, false);
        simpleTableWrap(copier, "contract_service", wrapEvent, null);

        //Перенос привязок тарифных планов
        ContractTariffDao contractTariffDao = new ContractTariffDao(con);
        // Each tariff binding falls into one of three cases: it already ends by the close day, it
        // starts after the close day, or it spans the close day.
        for (ContractTariff contractTariff : contractTariffDao.list(contractId))
        {
            // A missing period or missing bound gives an empty Optional, so a binding without an
            // end date never counts as already ended.
            Optional<Date> dateFrom = Optional.ofNullable(contractTariff.getPeriod()).map(period -> period.getDateFrom());
            Optional<Date> dateTo = Optional.ofNullable(contractTariff.getPeriod()).map(period -> period.getDateTo());
            // A binding that already ends on or before the close date stays on the old contract
            // untouched.
            if (dateTo.filter(date -> !date.after(dateClose)).isPresent())
            {
                //привязка заранее помечена к закрытию
            }
            else if (dateFrom.filter(date -> dateClose.before(date)).isPresent())
            {
                //привязка пока ещё не актуальна, перенесем её к новому договору
                contractTariffDao.moveContractTariff(contractTariff.getId(), newContractId);
                // A binding that starts after the close day moves whole to the new contract, and
                // its replaced-from link is cleared. With close D-1, a binding starting on D+5 is
                // moved.
                contractTariffDao.clearContractTariffReplacedFromId(contractTariff.getId());
            }
            else
            {
                //прежний договор закрывается
                ContractTariff newContractTariff = ContractTariff.from(contractTariff).setId(0);
                newContractTariff.setContractId(newContractId);
                newContractTariff.getPeriod().setDateFrom(TimeUtils.getNextDay(dateClose));
                newContractTariff.setReplacedFromContractTariffId(0);
                contractTariffDao.update(newContractTariff);
                contractTariff.getPeriod().setDateTo(dateClose);
                contractTariffDao.update(contractTariff);
            }
        }

        //create contract tariff group
        simpleTableWrap(copier, "contract_tariff_group", wrapEvent, null);

        //create contract status
        simpleTableWrap(copier, "contract_status", wrapEvent, null);


        //Создание персональных настроек
        Map<Integer, Integer> treeIdMap=new HashMap<Integer, Integer>();
        //contract_tree_link table
        personalTariffCopy(copier, wrapEvent, treeIdMap);

        //module_tariff_tree table and personal module settings
        for(Map.Entry<Integer, Integer> treeIdEntry : treeIdMap.entrySet())
        {
            // treeIdMap holds the old-to-new tree ids filled by personalTariffCopy. For each pair,
            // the module trees of the old tree are copied into the new tree without closing, with
            // their old-to-new ids collected in mtreeIdMap, and then each module tree's nodes are
            // copied.
            Map<Integer, Integer> mtreeIdMap=new HashMap<Integer, Integer>();
            Integer oldTreeId = treeIdEntry.getKey();
            Integer newTreeId = treeIdEntry.getValue();

            Map<String, ColumnValue> singletonMap = Collections.singletonMap("tree_id", new ColumnValue(true, newTreeId));
            simpleTableCopy(copier, "module_tariff_tree", wrapEvent, mtreeIdMap,
                    "tree_id="+oldTreeId, singletonMap, false);
            for(Map.Entry<Integer, Integer> moduleTreeIdEntry : mtreeIdMap.entrySet()) {
                //personal settings
                personalModuleTariffCopy(copier, wrapEvent, moduleTreeIdEntry);
            }
        }

        // Objects are wrapped into the event's own map, so the event sent at the end carries the
        // old-to-new object ids. Each copied object then gets its four parameter-value tables
        // copied with object_id replaced.
        simpleTableWrap(copier, "object", wrapEvent, wrapEvent.getObjectMap());
        for(Map.Entry<Integer, Integer> meEntry : wrapEvent.getObjectMap().entrySet())
        {
            int objectId = meEntry.getKey();
            int newObjectId = meEntry.getValue();
            where = "object_id="+objectId;
            Map<String, ColumnValue> valuesPairsObjectCopy = new HashMap<>();
            valuesPairsObjectCopy.put("object_id", new ColumnValue(true, newObjectId));
            copier.copyRecord("object_param_value_address", where, valuesPairsObjectCopy);
            copier.copyRecord("object_param_value_date", where, valuesPairsObjectCopy);
            copier.copyRecord("object_param_value_list", where, valuesPairsObjectCopy);
            copier.copyRecord("object_param_value_text", where, valuesPairsObjectCopy);
        }

        valuesPairs.clear();
        valuesPairs.put("contract_id", new ColumnValue(true, newContractId));
        // Label links are copied as they are, without any date handling.
        copier.copyRecord("contract_label_link", "contract_id="+contractId, valuesPairs);

        // The event is sent last, after every copy, so listeners see the complete new contract.
        EventProcessor.getInstance().request(wrapEvent);

        return newContractId;
    }

    /**
     * Обертка для простых таблиц
     * @param copier
     * @param tableName
     * @param wrapEvent
     * @param idMap
     * @throws java.sql.SQLException
     */
    private void simpleTableWrap(TableCopier copier, String tableName, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap) throws SQLException {
        // Closes the source rows by default.
        simpleTableWrap(copier, tableName, wrapEvent, idMap, true);
    }

    /**
     * Handles each row of tableName with the source cid. A row starting after the close day is
     * reassigned to the target without copying. Otherwise, when checkNeedWrap accepts its end
     * date, the row is copied with date1 set to the opening day and cid set to the target, its id
     * pair is recorded, and the original is optionally closed on the close day.
     */
    private void simpleTableWrap(TableCopier copier, String tableName,
                                 ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap,
                                 boolean closePeriod) throws SQLException
    {
        Map<String, ColumnValue> valuesPairs = new HashMap<>();
        valuesPairs.put("date1", new ColumnValue(true, wrapEvent.getDateOpen()));
        valuesPairs.put("cid", new ColumnValue(true, wrapEvent.getToContractId()));

        String query = "SELECT id, date1, date2 FROM "+ tableName
                + " WHERE cid=?";

        //create simple table
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, wrapEvent.getContractId());

            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    int id = rs.getInt(1);
                    Date date1 = rs.getDate(2);
                    Date date2 = rs.getDate(3);

                    // The comparison is strict, so a row starting exactly on the close day is
                    // copied rather than moved. With close D-1, a row starting on D moves and a
                    // row starting on D-1 is copied.
                    if(date1 != null && TimeUtils.dateBefore(wrapEvent.getDateClose(), date1))
                    {
                        //запись будет игнорироваться, если она активируется после даты закрытия договора
                        //а так же смена принадлежности
                        copier.updateColumn(tableName, "cid", String.valueOf(wrapEvent.getToContractId()), "id="+id);
                        continue;
                    }

                    if (wrapEvent.checkNeedWrap(date2))
                    {
                        // The same values are applied to every copied row of this table.
                        int newId = copier.copyRecord(tableName, "id="+id, valuesPairs);

                        if (idMap != null)
                        {
                            idMap.put(id, newId);
                        }

                        if(closePeriod) {
                            //старая запись закрывается датой закрытия договора
                            copier.updateColumn(tableName, "date2", TimeUtils.formatSQLDate(wrapEvent.getDateClose()), "id="+id);
                        }
                    }
                }
            }

        }
    }

    /**
     * Unlike simpleTableWrap, no rows are filtered by date. Every row matched by the raw where
     * text is copied with the given values.
     */
    private void simpleTableCopy(TableCopier copier, String tableName,
                        ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap,
                        String where,Map<String, ColumnValue> valuesPairs,
                        boolean closePeriod) throws SQLException
    {
        String query = "SELECT id FROM "+ tableName
                + " WHERE " + where;

        //simple table copy
        try(PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery())
        {
            while(rs.next())
            {
                int id = rs.getInt(1);
                int newId = copier.copyRecord(tableName, "id="+id, valuesPairs);

                if(idMap != null) {
                    idMap.put(id, newId);
                }

                // When closePeriod is set, the originals end on the event's close date.
                if(closePeriod) {
                    copier.updateColumn(tableName, "date2", TimeUtils.formatSQLDate(wrapEvent.getDateClose()), "id="+id);
                }
            }
        }
    }

    /**
     * Copies all nodes of one module tree so that each copy's parent_node points at the copy of
     * its parent. Rows come ordered by parent_node then id. idMap skips nodes that a recursive
     * call already copied as someone's parent.
     */
    private void copyTariffTreeNodes(TableCopier copier,String tableName,
                        int mtree_id,
                        Map<String, ColumnValue> valuesPairs) throws SQLException
    {
        String query = "SELECT id, parent_node FROM "+ tableName
                + " WHERE mtree_id="+ mtree_id+" ORDER BY parent_node, id";

        // Used to fetch a parent whose copy does not exist yet.
        String queryParent = "select parent_node, mtree_id from "+ tableName + " where id=?";

        Map<Integer, Integer> idMap = new HashMap<>();
        //копирование узлов дерева
        try(PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            PreparedStatement psSelectParent = con.prepareStatement(queryParent))
        {
            while(rs.next())
            {
                int id = rs.getInt(1);
                int parentNode = rs.getInt(2);

                if(idMap.get(id) == null) {
                    copyTariffTreeNode(id, parentNode, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent);
                }
            }


        }
    }

    /**
     * Works like simpleTableWrap for contract_tree_link, but each copied link gets a newly created
     * tree, and idMap receives old tree_id to new tree_id. Source links are not closed here.
     */
    private void personalTariffCopy(TableCopier copier, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap ) throws Exception
    {
        Map<String, ColumnValue> valuesPairs = new HashMap<>();
        valuesPairs.put("date1", new ColumnValue(true, wrapEvent.getDateOpen()));
        valuesPairs.put("cid", new ColumnValue(true, wrapEvent.getToContractId()));

        String query = "SELECT id, date1, date2, tree_id FROM contract_tree_link WHERE cid=?";

        //create simple table
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, wrapEvent.getContractId());

            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                {
                    int id = rs.getInt(1);
                    Date date1 = rs.getDate(2);
                    Date date2 = rs.getDate(3);

                    if(date1 != null && TimeUtils.dateBefore(wrapEvent.getDateClose(), date1))
                    {
                        //запись будет игнорироваться, если она активируется после даты закрытия договора
                        //а так же смена принадлежности
                        copier.updateColumn("contract_tree_link", "cid", String.valueOf(wrapEvent.getToContractId()), "id="+id);
                        continue;
                    }

                    if(wrapEvent.checkNeedWrap(date2))
                    {
                        //create tree on the other tree_id
                        int tree_id = new TariffTreeBuilder(con).createTree();
                        // valuesPairs is shared by all rows, and tree_id is overwritten for each
                        // one.
                        valuesPairs.put("tree_id", new ColumnValue(true, tree_id));

                        copier.copyRecord("contract_tree_link", "id="+id, valuesPairs);
                        if(idMap != null)
                        {
                            //old(contract) tree_id, new(contract)tree_id
                            idMap.put(rs.getInt(4), tree_id);
                        }
                    }
                }
            }
        }
    }

    /**
     * The entry key is the old module tree id and its value is the new one. Nodes are copied with
     * mtree_id set to the new id.
     */
    private void personalModuleTariffCopy(TableCopier copier, ContractWrapEvent wrapEvent,
                                          Map.Entry<Integer, Integer> moduleTreeIdEntry) throws SQLException
    {
        Map<String, ColumnValue> values = new HashMap<>();
        values.put("mtree_id", new ColumnValue(true, moduleTreeIdEntry.getValue()));
        copyTariffTreeNodes(copier, "mtree_node", moduleTreeIdEntry.getKey(), values);
    }

    /**
     * Sends a check-mode event with target 0 and returns whatever error the listeners set. Callers
     * treat a blank result as success.
     */
    private String checkContract(int contractId, Date dateOpen, Date dateClose) throws BGException
    {
        ContractWrapEvent checkEvent = new ContractWrapEvent(userId, contractId, 0, dateClose, dateOpen, true);
        checkEvent = EventProcessor.getInstance().request(checkEvent);

        return checkEvent.getError();
    }

    /**
     * Copies one node, records it in idMap, and returns its new id. If the parent's copy is
     * missing, the parent is looked up and copied first by recursion when it belongs to the same
     * tree, so ancestor chains are copied top-down. A parent that is not found or belongs to
     * another tree leaves parent_node as copied.
     */
    private int copyTariffTreeNode(int id, int parent_node, int mtree_id, Map<Integer, Integer>idMap,
                                   TableCopier copier, String tableName, Map<String, ColumnValue> valuesPairs,
                                   PreparedStatement psSelectParent) throws SQLException
    {
        Map<String, ColumnValue> localValuesPairs = new HashMap<>();
        // A fresh map per node keeps one node's parent_node from leaking into another. Only
        // mtree_id is taken from the caller.
        localValuesPairs.put("mtree_id", valuesPairs.get("mtree_id"));


        // A root node (parent 0) keeps no parent mapping and only gets the new mtree_id.
        if(0!=parent_node) {
            Integer newParentNode = idMap.get(parent_node);

            if(null==newParentNode) {
                // загружены не все элементы дерева.
                // пробуем загрузить узел из которого перемещаем.
                psSelectParent.setInt(1, parent_node);
                try (ResultSet rs = psSelectParent.executeQuery()) {
                    if (rs.next()) {
                        // узел от которого зависит текущий найден
                        // проверяем что он отностится к правильному дереву
                        int parent_parent_node = rs.getInt(1);
                        int parent_mtree_id = rs.getInt(2);
                        if (parent_mtree_id == mtree_id) {
                            newParentNode = copyTariffTreeNode(parent_node, parent_parent_node, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent);
                        }
                    }
                }
            }

            if(null != newParentNode) {
                localValuesPairs.put("parent_node", new ColumnValue(true, newParentNode));
            }
        }


        int newId = copier.copyRecord(tableName, "id=" + id, localValuesPairs);
        // Recording the copy here lets later siblings and children find it, and stops the caller's
        // loop from copying it again.
        idMap.put(id, newId);
        return newId;
    }
}
