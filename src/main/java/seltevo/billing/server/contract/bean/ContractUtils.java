/*
 * Reads billing contract data over a single JDBC connection and renders it as XML, either streamed
 * through an XMLStreamWriter or built as DOM elements, and also answers small lookups such as a
 * contract's title and comma-separated id lists meant for SQL IN clauses. The connection given to
 * the constructor is shared by every instance method and by the DAOs and managers they create, and
 * nothing here closes it. The full streaming export writes a contract element with its attributes
 * and tariff children. It then writes services, notes, parameters, modules, plugins and objects as
 * siblings after that element, and finally recurses one level into dependent, independent or super
 * contracts. The streaming parameter export stages parameter definitions in a temporary table on
 * the same connection and drops it in a finally block, while the DOM variant works through
 * parameter managers instead.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.dao.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Extends BGLogger so the methods below can report failures through the inherited logError and
 * getLogger; several lookups log the error and return a fallback instead of throwing.
 */
public class ContractUtils extends BGLogger
{
    /**
     * Caller-owned connection; every query, DAO and manager in this class runs on it, and no
     * method here closes it.
     */
    private Connection con;
    /**
     * Built once in the constructor on the same connection; only the DOM overload of
     * addContractParameters uses it, to resolve the parameter ids of a group.
     */
    private ContractParameterGroupManager contractParameterGroupManager;
    /**
     * Also created once in the constructor; the DOM parameter export uses it both for plain values
     * and for contract-reference values.
     */
    private ContractParameterManager contractParameterManager;
    /**
     * Per-instance title cache filled only by getContractTitle(int); entries are never removed, so
     * a title changed in the database after the first lookup stays stale for the lifetime of this
     * instance.
     */
    private Map<Integer, String> contractTitleMap;

    public ContractUtils(Connection con)
    {
        this.con = con;
        contractParameterGroupManager = new ContractParameterGroupManager(con);
        contractParameterManager = new ContractParameterManager(con);
        contractTitleMap = new HashMap<>();
    }

    /**
     * Взятие название договора
     * @param contractId идентификатор договора
     */
    public String getContractTitle(int contractId)
    {
        // On a miss the plain title is fetched without the comment and stored, including the
        // TITLE_NOT_FOUND fallback for a missing row or failed query, so such ids are not queried
        // again; only a null title read from the row leaves the entry absent and causes a new
        // query next time.
        String title = contractTitleMap.get(contractId);
        if (title == null)
        {
            title = getContractTitle(contractId, false);
            contractTitleMap.put(contractId, title);
        }
        return title;
    }

    /**
     * Взятие наименования договора с возможностью доп.информации из примечания
     * @param contractId идентификатор договора
     * @param withComment с примечаниями?
     */
    public String getContractTitle(int contractId, boolean withComment)
    {
        // TITLE_NOT_FOUND is the text returned when no row matches or the query fails.
        return getContractTitle(contractId, withComment, "TITLE_NOT_FOUND");
    }

    /**
     * Selects either the title alone or title plus comment, with the integer id placed into the
     * SQL text; the result stays nullText when no row matches or when any exception is caught and
     * logged, so callers never receive an exception from this lookup.
     */
    public String getContractTitle(int contractId, boolean withComment, String nullText)
    {
        String result = nullText;
        try (PreparedStatement ps = con.prepareStatement(
            "SELECT title" + (withComment ? ", comment" : "" ) +" FROM contract WHERE id=" + contractId);
            ResultSet rs = ps.executeQuery())
        {
            if (rs.next())
            {
                // With the comment the two columns are joined as title (comment), e.g. title
                // "A-17" and comment "main office" give "A-17 (main office)"; a null comment is
                // concatenated as the text null.
                result = withComment ? rs.getString(1) + " (" + rs.getString(2) + ")" : rs.getString(1);
            }
        }
        catch (Exception ex)
        {
            logError(ex);
        }
        return result;
    }

    /**
     * Взять договора по привелегии
     *
     * @return Список договоров
     */
    public String getCids(long groups)
    {
        // Seeded with -1 so the returned list is never empty and can go straight into an IN
        // clause; matching ids follow, e.g. "-1, 4, 9", and with no matches or a failed query the
        // result is just "-1".
        StringBuffer result = new StringBuffer("-1");
        try
        {
            // Both placeholders get the same mask: a zero mask matches every contract, otherwise a
            // contract matches when its gr bits share at least one set bit with the mask; e.g.
            // groups=6 (binary 110) matches gr=2 or gr=12 but not gr=1 or gr=8.
            String query = "SELECT id FROM contract WHERE ?=0 OR ?&gr>0";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setLong(1, groups);
                ps.setLong(2, groups);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        result.append(", ").append(rs.getString(1));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are logged, and whatever ids were appended before the failure are still
            // returned.
            logError(ex);
        }
        return result.toString();
    }

    /**
     * Возвращает строку с номерами cid(s) вкоторой перечисленны договор и
     * вложенные в него под-договор(s). Сделано для вставки в IN запрос.
     *
     * @param int contractId
     * @param int contractIdMembers, какие id(s) нужно отобрать:
     * 1 - только переданный contractID,
     * 2 - переданный contractID и вложенные в него под-договоры (cid),
     * 3 - только вложенные в переданный договор под-договоры (cid), без самого contractID.
     *
     * @return String cidsString or null - если что-то пошло не так.
     */
    public static String getCidsStringForQuery(
        int contractId, int contractIdMembers, final Connection con
    )
        throws SQLException
    {
        // Static and independent of instance state, using only the connection passed in; an id
        // below 1 or a member mode outside 1..3 returns null before any query runs.
        if (contractId < 1 || contractIdMembers < 1 || contractIdMembers > 3)
        {
            return null; // что-то пошло "не так"
        }

        // Modes 1 and 2 begin with the contract id itself; mode 3 begins empty and relies entirely
        // on the stored sub_list.
        StringBuilder cids = new StringBuilder(
            contractIdMembers == 1 || contractIdMembers == 2
            ? Integer.toString(contractId) : ""
        );

        // Only modes 2 and 3 read sub_list, so mode 1 never touches the database.
        if (contractIdMembers == 2 || contractIdMembers == 3)
        {
            final String query = "SELECT sub_list FROM contract WHERE id="
                + contractId;

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                try (ResultSet rs = ps.executeQuery())
                {
                    // sub_list is appended as stored, preceded by a comma only in mode 2; e.g. for
                    // id 10 with sub_list "11,12", mode 1 gives "10", mode 2 gives "10,11,12" and
                    // mode 3 gives "11,12". A missing row or blank sub_list appends nothing.
                    if (rs.next() && Utils.notBlankString(rs.getString("sub_list")))
                    {
                        cids.append(
                            (contractIdMembers == 2 ? "," : "")
                            + rs.getString("sub_list")
                        );
                    }
                }
            }
        }

        // A blank builder occurs only in mode 3 when there are no sub-contracts, and it becomes
        // null, so callers must check for null before building an IN clause.
        return Utils.notBlankString(cids.toString()) ? cids.toString() : null;
    }

    /**
     * Convenience form: includes sub-contracts, skips the super-contract, and passes null filters
     * so every section, module and plugin is written.
     */
    public void addContractXML(int contractId, final XMLStreamWriter rootNode, boolean withParams) throws Exception
    {
        addContractXML(contractId, rootNode, withParams, true, false, null, null, null);
    }

    /**
     * Same as the three-argument form, but lets the caller ask for the super-contract when the
     * exported contract is a sub-contract.
     */
    public void addContractXML(int contractId, final XMLStreamWriter rootNode, boolean withParams, boolean addSuper) throws Exception
    {
        addContractXML(contractId, rootNode, withParams, true, addSuper, null, null, null);
    }

    /**
     * Добавляем информацию о договоре
     * @param contractId
     * @param rootNode
     * @param withParams
     * @param addSub - добавлять ли под-договоры
     * @param addSuper - добавлять ли супер-договор
     * @param xmlContractConsist -  пункты для договора
     * @param xmlModulesConsist - пункты для модуля
     * @param xmlPluginConsist - пункты для плагина
     * @throws Exception
     */
    public void addContractXML(int contractId, final XMLStreamWriter rootNode,
        boolean withParams, boolean addSub, boolean addSuper, Set<Integer> xmlContractConsist,
        Set<Integer> xmlModulesConsist, Set<Integer> xmlPluginConsist
    ) throws Exception
    {
        // an unset list (empty after parsing) means every item
        xmlContractConsist = xmlContractConsist == null || xmlContractConsist.isEmpty() ? null : xmlContractConsist;
        xmlModulesConsist = xmlModulesConsist == null || xmlModulesConsist.isEmpty() ? null : xmlModulesConsist;
        xmlPluginConsist = xmlPluginConsist == null || xmlPluginConsist.isEmpty() ? null : xmlPluginConsist;
        // загружаем основную информацию о договоре
        Contract contract = ContractDao.getContract(con, contractId);
        // For an unknown id only a message on standard error is produced and nothing is written;
        // in a nested call the caller's sub_contract or super_contract wrapper is still closed,
        // leaving it empty apart from its cid.
        if (contract == null)
        {
            System.err.println("Error taking params of not exist contract cid=" + contractId);
            return;
        }

        // Only the sections gated by items 2 to 6 and the customer item 10 go inside this element;
        // everything written after the matching end element below becomes a sibling under whatever
        // element the caller has open.
        rootNode.writeStartElement("contract");

        // основная информация о договоре
        if (xmlContractConsist == null || xmlContractConsist.contains(2))
        {
            // These values and the balance and customer values that follow are attributes of the
            // open contract element, and a stream writer accepts attributes only before the first
            // child element, so these sections must stay ahead of the tariff children.
            rootNode.writeAttribute("cid", String.valueOf(contractId));
            rootNode.writeAttribute("title", contract.getTitle());
            rootNode.writeAttribute("comment", contract.getComment());
            rootNode.writeAttribute("mode", String.valueOf(contract.getBalanceMode()));
            rootNode.writeAttribute("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
            rootNode.writeAttribute("date1", TimeUtils.formatDate(contract.getDateFrom()));
            rootNode.writeAttribute("date2", TimeUtils.formatDate(contract.getDateTo()));
            rootNode.writeAttribute("pswd", contract.getPassword());
            rootNode.writeAttribute("fc", String.valueOf(contract.getPersonType()));
            // time records the moment of export, not a stored contract field.
            rootNode.writeAttribute("time", TimeUtils.format(new GregorianCalendar(), "dd.MM.yyyy HH:mm"));
            rootNode.writeAttribute("gr", String.valueOf(contract.getGroups()));
            rootNode.writeAttribute("param_group", String.valueOf(contract.getParamGroupId()));
            rootNode.writeAttribute("status", String.valueOf(contract.getStatus()));
            rootNode.writeAttribute("status_date", TimeUtils.formatDate(contract.getStatusTimeChange()));
        }

        if (xmlContractConsist == null || xmlContractConsist.contains(3))
        {
            // сохраняем остаток по лицевому счёту
            try (BalanceUtils balanceUtils = new BalanceUtils(con))
            {
                // The balance is taken as of today's date; the BalanceUtils instance is closed by
                // try-with-resources as soon as the value is written.
                rootNode.writeAttribute("balance_rest", balanceUtils.getBalance(LocalDate.now(), contractId).toPlainString());
            }
        }

        final boolean addCustomer = xmlContractConsist == null || xmlContractConsist.contains(10);
        if (addCustomer)
        {
            final CustomerDao customerDao = new CustomerDao(con);
            // Looks up the customer link valid at this moment; a contract without one gets no
            // customer data at all.
            final Optional<CustomerLink> customerLink = customerDao.getCustomerLink(contract.getId(), LocalDateTime.now());
            if (customerLink.isPresent())
            {
                JSONObject customerData = customerDao.getCustomerDataJson(customerLink.get().getCustomerId());
                // String fields become attributes on the contract element and nested objects
                // become child elements, which is why this call comes before the tariff elements.
                addCustomerXML(customerData, rootNode);
            }
        }

        if (xmlContractConsist == null || xmlContractConsist.contains(4))
        {
            // Rows are first collected into TariffData, and the vars are loaded only after the
            // result set is closed, so the DAO's own queries do not run while this cursor is still
            // open.
            List<TariffData> list = new ArrayList<>();
            // Column positions matter: 1 is the plan id, 2 the plan title, 3 and 4 the contract
            // tariff period, 5 emid, 6 eid, 7 the web title, and 8 the contract_tariff row id used
            // later to load vars.
            String query = "SELECT t2.id, t2.title, t1.date1, t1.date2, t1.emid, t1.eid, t2.title_web, t1.id "
                + "FROM contract_tariff AS t1, tariff_plan AS t2 WHERE t1.tpid=t2.id AND t1.cid=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next()) {
                        final TariffData tariffData = new TariffData();
                        final Date tariffPlanDateFrom = rs.getDate(3);
                        final Date tariffPlanDateTo = rs.getDate(4);
                        // Chooses the element name from today's date: a period covering today
                        // gives tariff, a start date still ahead gives tariff_future, and anything
                        // else gives tariff_past; e.g. a plan that began last month and ends next
                        // month is tariff, one starting next week is tariff_future, and one that
                        // ended yesterday is tariff_past.
                        if (TimeUtils.dateInRange(new Date(), tariffPlanDateFrom, tariffPlanDateTo))
                        {
                            // The element name is always stored as the first pair because the
                            // writing loop below takes index 0 as the tag and removes it before
                            // writing the rest as attributes.
                            tariffData.params.add(new KeyValue("name", "tariff"));
                        }
                        else if (tariffPlanDateFrom != null && TimeUtils.dateBefore(new Date(), tariffPlanDateFrom))
                        {
                            tariffData.params.add(new KeyValue("name", "tariff_future"));
                        }
                        else
                        {
                            tariffData.params.add(new KeyValue("name", "tariff_past"));
                        }
                        tariffData.params.add(new KeyValue("tpid", String.valueOf(rs.getInt(1))));
                        tariffData.params.add(new KeyValue("tariff_plan", rs.getString(2)));
                        tariffData.params.add(new KeyValue("date1", TimeUtils.formatDate(tariffPlanDateFrom)));
                        tariffData.params.add(new KeyValue("date2", TimeUtils.formatDate(tariffPlanDateTo)));
                        tariffData.params.add(new KeyValue("emid", String.valueOf(rs.getInt(5))));
                        tariffData.params.add(new KeyValue("eid", String.valueOf(rs.getInt(6))));
                        tariffData.params.add(new KeyValue("tariff_plan_web", Utils.maskNull(rs.getString(7))));
                        // The contract_tariff row id is kept as a pair so it can be parsed back
                        // out below, and it is also written as the id attribute.
                        tariffData.params.add(new KeyValue("id", String.valueOf(rs.getInt(8))));
                        list.add(tariffData);
                    }
                }
            }
            if (!list.isEmpty())
            {
                ContractTariffDao contractTariffDao = new ContractTariffDao(con);
                for (TariffData tariffData : list)
                {
                    // Recovers that row id from the pairs; the fallback 0 is not reached for
                    // entries built above, since each one gets an id pair.
                    int contractTariffId = tariffData.params.stream()
                        .filter(a -> "id".equals(a.getKey()))
                        .map(a -> Integer.parseInt(a.getValue()))
                        .findFirst()
                        .orElse(0);
                    tariffData.vars.addAll(contractTariffDao.getContractTariffVars(contractTariffId));
                }
            }
            for (TariffData tariffData : list)
            {
                // Removing the name pair here mutates the TariffData, so the same list must not be
                // written twice.
                rootNode.writeStartElement(tariffData.params.get(0).getValue());
                tariffData.params.remove(0);
                // Checked stream exceptions cannot leave the lambda, so a failed attribute write
                // is printed and the loop continues with the next pair.
                tariffData.params.forEach((a) -> {
                    try
                    {
                        rootNode.writeAttribute(a.getKey(), a.getValue());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                });
                for (ContractTariffVar contractTariffVar : tariffData.vars)
                {
                    rootNode.writeStartElement("var");
                    rootNode.writeAttribute("id", String.valueOf(contractTariffVar.getTariffVar().getId()));
                    rootNode.writeAttribute("moduleId", String.valueOf(contractTariffVar.getTariffVar().getModuleId()));
                    rootNode.writeAttribute("type", String.valueOf(contractTariffVar.getTariffVar().getType().getCode()));
                    rootNode.writeAttribute("title", contractTariffVar.getTariffVar().getTitle());
                    // A blank contract value falls back to the variable's default, e.g. contract
                    // value "" with default "100" gives value="100", while contract value "250" is
                    // written as is.
                    rootNode.writeAttribute("value",
                        Utils.notBlankString(contractTariffVar.getValue())
                            ? contractTariffVar.getValue()
                            : contractTariffVar.getTariffVar().getDefaultValue());
                    rootNode.writeEndElement();
                }
                rootNode.writeEndElement();
            }
        }

        if (xmlContractConsist == null || xmlContractConsist.contains(5))
        {
            // PERSONAL_TARIFF_LIST
            PersonalTariffManager personalTariffManager = new PersonalTariffManager(con);
            // Personal tariffs are requested with the current date; each becomes a personal_tariff
            // child with its period and web title, and a null web title goes through
            // Utils.maskNull.
            List<PersonalTariff> personalTariffList = personalTariffManager.getPersonalTariffList(contractId, new Date());
            for (PersonalTariff personalTariff : personalTariffList)
            {
                rootNode.writeStartElement("personal_tariff");
                rootNode.writeAttribute("id", String.valueOf(personalTariff.getId()));
                rootNode.writeAttribute("title", personalTariff.getTitle());
                rootNode.writeAttribute("date1", TimeUtils.formatDate(personalTariff.getDate1()));
                rootNode.writeAttribute("date2", TimeUtils.formatDate(personalTariff.getDate2()));
                rootNode.writeAttribute("tariff_plan_web", Utils.maskNull(personalTariff.getTitleWeb()));
                rootNode.writeEndElement();
            }
        }

        if (xmlContractConsist == null || xmlContractConsist.contains(6))
        {
            // TARIFF_OPTION_LIST
            ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao(con);
            // Tariff options are listed for the current date, and their activation, deactivation
            // and validity times are formatted down to seconds.
            List<ContractTariffOption> list = contractTariffOptionDao.list(contractId, new Date());
            for (ContractTariffOption option : list)
            {
                rootNode.writeStartElement("tariff_option");
                rootNode.writeAttribute("id", String.valueOf(option.getId()));
                rootNode.writeAttribute("option_id", String.valueOf(option.getOptionId()));
                rootNode.writeAttribute("option_title", option.getOptionTitle());
                rootNode.writeAttribute("time_act", TimeUtils.format(option.getActivatedTime(), "dd.MM.yyyy HH:mm:ss"));
                rootNode.writeAttribute("time_deact", TimeUtils.format(option.getDeactivatedTime(), "dd.MM.yyyy HH:mm:ss"));
                rootNode.writeAttribute("time_from", TimeUtils.format(option.getTimeFrom(), "dd.MM.yyyy HH:mm:ss"));
                rootNode.writeAttribute("time_to", TimeUtils.format(option.getTimeTo(), "dd.MM.yyyy HH:mm:ss"));
                rootNode.writeAttribute("summa", Utils.formatBigDecimalSumm(option.getSum()));
                rootNode.writeEndElement();
            }
        }

        // From here on output is no longer inside the contract element, so later sections cannot
        // add attributes to it.
        rootNode.writeEndElement(); // </contract>

        // Services are limited to those whose period covers today, where a null start or end date
        // counts as open on that side.
        if (xmlContractConsist == null || xmlContractConsist.contains(7))
        {
            // подключенные сервисы
            String query = "SELECT t2.id, t2.mid, t2.title, t1.date1, t1.date2 "
                + "FROM contract_service AS t1, service AS t2 "
                + "WHERE t1.sid=t2.id AND t1.cid=? "
                + "AND ( t1.date1 IS NULL OR t1.date1<=CURDATE() )"
                + "AND (t1.date2 IS NULL OR t1.date2>=CURDATE())";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        rootNode.writeStartElement("contract_service");
                        rootNode.writeAttribute("id", String.valueOf(rs.getInt(1)));
                        rootNode.writeAttribute("mid", String.valueOf(rs.getInt(2)));
                        rootNode.writeAttribute("title", rs.getString(3));
                        rootNode.writeAttribute("date1", TimeUtils.formatDate(rs.getDate(4)));
                        rootNode.writeAttribute("date2", TimeUtils.formatDate(rs.getDate(5)));
                        rootNode.writeEndElement();
                    }
                }
            }
        }

        if (xmlContractConsist == null || xmlContractConsist.contains(8))
        {
            // ContractNoteDao writes its note elements directly into the same stream.
            new ContractNoteDao(con).resultSetToXML(rootNode, contractId);
        }

        if (withParams)
        {
            // Uses the streaming parameter export, which creates and drops a temporary table on
            // this connection.
            addContractParameters(contractId, rootNode, "parameters");
        }

        // добавляем данные которые должны сохранять модули настроечные зависимые от договора
        ContractModuleDao msu = new ContractModuleDao(con);
        // Iterates the modules enabled for this contract; a null module filter means every one of
        // them is written, otherwise only the listed module ids.
        for (final BGModule module : ModuleCache.getInstance().getModulesListWithIds(msu.getContractModuleSet(contractId)))
        {
            if (xmlModulesConsist != null && !xmlModulesConsist.contains(module.getId()))
            {
                continue;
            }
            rootNode.writeStartElement("module");
            rootNode.writeAttribute("id", String.valueOf(module.getId()));
            rootNode.writeAttribute("title", module.getTitle());
            rootNode.writeAttribute("name", module.getName());
            // A module without an ApplicationModule entry still gets a module element with its id,
            // title and name but no serialized content.
            ApplicationModule applicationModule = ModuleCache.getInstance().getApplicationModule(module.getName());
            if (applicationModule != null)
            {
                applicationModule.serializeContract(con, contractId, module.getId(), rootNode, true);
            }
            rootNode.writeEndElement();
        }

        // плагины сохраняют свои надстройки
        final Map<String,BGPluginServer> pluginMap = BGPluginManagerServer.getManager().getPluginsMap();
        // Unlike modules, plugins are taken from every registered plugin regardless of the
        // contract, then filtered by UID when a plugin filter is given.
        for (final BGPluginServer plugin : pluginMap.values())
        {
            if (xmlPluginConsist != null && !xmlPluginConsist.contains(plugin.getPluginUID()))
            {
                continue;
            }
            rootNode.writeStartElement("plugin");
            rootNode.writeAttribute("id", String.valueOf(plugin.getPluginUID()));
            rootNode.writeAttribute("title", plugin.getName());
            rootNode.writeAttribute("name", plugin.getId());
            // Plugins that do not offer a SerializeContract point still produce a plugin element
            // with only its id, title and name.
            SerializeContract p = plugin.getInvokeablePoint(SerializeContract.class);
            if (p != null)
            {
                p.serializeContract(con, contractId, rootNode, true);
            }
            rootNode.writeEndElement();
        }

        // информация об объектах входящих в договор
        if (xmlContractConsist == null || xmlContractConsist.contains(9))
        {
            try (ContractObjectDao contractObjectDao = new ContractObjectDao(con, 0))
            {
                List<ContractObject> objectList = contractObjectDao.list(contractId);
                // The objects wrapper and the type map are produced only when the contract has at
                // least one object.
                if (objectList.size() > 0)
                {
                    Map<Integer, ObjectType> typeMap = new ObjectTypeManager(con).getTypeMap();
                    rootNode.writeStartElement("objects");
                    for (ContractObject object : objectList)
                    {
                        rootNode.writeStartElement("object");
                        rootNode.writeAttribute("id", String.valueOf(object.getId()));
                        rootNode.writeAttribute("title", object.getTitle());
                        rootNode.writeAttribute("date1", TimeUtils.formatDate(object.getDateFrom()));
                        rootNode.writeAttribute("date2", TimeUtils.formatDate(object.getDateTo()));
                        rootNode.writeAttribute("status", String.valueOf(object.getStatus()));
                        rootNode.writeAttribute("type", String.valueOf(object.getTypeId()));

                        // An object whose type id is absent from the type map gets an error
                        // attribute and is closed early, with no parameters written.
                        ObjectType type = typeMap.get(object.getTypeId());
                        if (type == null)
                        {
                            rootNode.writeAttribute("error", "Type not found!");
                            rootNode.writeEndElement();// object
                            continue;
                        }

                        ObjectDao.addObjectParams(con, object.getId(), rootNode, type);

                        rootNode.writeEndElement();// object
                    }
                    rootNode.writeEndElement();
                }
            }
        }

        // если выгружаемый договор основной, то добавляем все вложенные договора
        if (contract.getSuperContractId() == -1 && addSub)
        {
            // Dependent sub-contracts come from the stored sub list, and each is wrapped in
            // sub_contract with the same filters; nested calls pass false for both addSub and
            // addSuper, so recursion goes only one level deep.
            for (Integer subCid : Utils.toIntegerList(contract.getDependSubList()))
            {
                rootNode.writeStartElement("sub_contract");
                rootNode.writeAttribute("cid", String.valueOf(subCid));
                addContractXML(
                    subCid, rootNode, withParams, false, false, xmlContractConsist, xmlModulesConsist, xmlPluginConsist
                );
                rootNode.writeEndElement();
            }
            // Independent sub-contracts come from ContractDao and are wrapped in
            // sub_contract_independ, exported with the same filters and the same one-level limit.
            try (ContractDao contractDao = new ContractDao(con, 0))
            {
                for (Contract subContract : contractDao.getSubContracts(contract.getId(), 1))
                {
                    rootNode.writeStartElement("sub_contract_independ");
                    rootNode.writeAttribute("cid", String.valueOf(subContract.getId()));
                    addContractXML(
                        subContract.getId(), rootNode, withParams, false, false, xmlContractConsist, xmlModulesConsist, xmlPluginConsist
                    );
                    rootNode.writeEndElement();
                }
            }
        }
        // если это вложенный договор
        else if (contract.isSub() && addSuper)
        {
            // A sub-contract exported with addSuper also includes its super-contract once; because
            // that nested call has addSub false, it does not write this sub-contract again.
            rootNode.writeStartElement("super_contract");
            rootNode.writeAttribute("cid", String.valueOf(contract.getSuperContractId()));
            addContractXML(
                contract.getSuperContractId(), rootNode, withParams, false, false, xmlContractConsist,
                xmlModulesConsist, xmlPluginConsist
            );
            rootNode.writeEndElement();
        }
    }

    /**
     * Выгрузка данных клиента из JSONObject в XML
     * @param customerData данные клиента
     * @param rootNode текущий узел документа
     */
    private void addCustomerXML (final JSONObject customerData, final XMLStreamWriter rootNode)
    {
        // сначала параметры
        customerData.keys().forEachRemaining(k -> {
            // The first pass writes only String values, as attributes of the currently open
            // element; it must finish before the second pass because attributes are accepted only
            // before child elements. Numbers, booleans, arrays and nulls are written by neither
            // pass.
            final Object object = customerData.get(k);
            if (object instanceof String)
            {
                try
                {
                    // Keys not starting with a letter are logged and skipped, since XML names
                    // cannot start with a digit or most symbols; an empty key makes charAt throw,
                    // and the catch below prints that exception.
                    if (Character.isAlphabetic(k.charAt(0)))
                    {
                        rootNode.writeAttribute(k, String.valueOf(object));
                    }
                    else
                    {
                        getLogger().error("addCustomerXML: Пропускаем параметр {} = {}", k, object);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // а потом все остальное
        customerData.keys().forEachRemaining(k -> {
            // The second pass turns each nested JSONObject into a child element named after its
            // key and recurses, so the attributes-then-children order holds at every depth; e.g.
            // {"name":"X","passport":{"no":"1"}} yields name="X" on the open element and a
            // passport child with no="1".
            final Object object = customerData.get(k);
            if (object instanceof JSONObject)
            {
                try
                {
                    if (Character.isAlphabetic(k.charAt(0)))
                    {
                        rootNode.writeStartElement(k);
                        addCustomerXML((JSONObject) object, rootNode);
                        rootNode.writeEndElement();
                    }
                    else
                    {
                        getLogger().error("addCustomerXML: Пропускаем параметр {} = {}", k, object);
                    }
                }
                catch(Exception ex)
                {
                    // Failures while writing a nested object are logged, and the remaining keys
                    // are still processed.
                    logError(ex);
                }
            }
        });
    }

    public void addContractParameters(int contractId, boolean group, Element parameters, Element rootNode)
        throws DOMException, SQLException, BGException
    {
        // Delegates with userId 0 for the read-permission check.
        addContractParameters(contractId, group, parameters, rootNode, 0);
    }
    /**
     * Builds DOM output: a condel element under rootNode carrying the contract's parameter group,
     * and one parameter element under parameters for every configured parameter, including those
     * without a stored value.
     */
    public void addContractParameters(int contractId, boolean group, Element parameters, Element rootNode, int userId)
        throws DOMException, SQLException, BGException
    {
        // добавляем в parameters параметры указанного договора
        int pgid = 0;
        // condel is created even when the contract row is missing; its pgid attribute is set only
        // when a row is found.
        Element condel = XMLUtils.createElement(rootNode, "condel");

        String query = "SELECT pgid FROM contract WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);

            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    // The assignment inside the call also stores the group id for the filtering
                    // below.
                    condel.setAttribute("pgid", String.valueOf(pgid = rs.getInt(1)));
                }
            }
        }

        // With group false the contract's group is ignored and the full parameter set is
        // requested.
        if (!group) {
            pgid = 0;
        }

        Set<Integer> parameterGroup;
        // Only a positive group id narrows the set; otherwise null is passed to both the
        // preference list and the value lookup below.
        if (pgid > 0)
        {
            parameterGroup = contractParameterGroupManager.getParameterSetInGroup(pgid);
        }
        // отдаём все параметры
        else
        {
            parameterGroup = null;
        }

        // значения параметров-ссылок на договор
        Map<Integer, ContractParamValue> contractParamValueMap = contractParameterManager.getContractParamValueMap(contractId);

        // параметры с настройками
        ContractParameterPrefDao dao = new ContractParameterPrefDao(con);
        List<ContractParameterPref> parameterList = dao.getContractParameterPrefList(parameterGroup);

        // значения параметров
        Map<Integer, String> mapParam = contractParameterManager.getValuesForPids(parameterGroup, contractId);

        for (ContractParameterPref parameter : parameterList)
        {
            Element parameterElement = XMLUtils.createElement(parameters, "parameter");

            parameterElement.setAttribute("pid", String.valueOf(parameter.getId()));
            parameterElement.setAttribute("pt", String.valueOf(parameter.getType().getId()));
            parameterElement.setAttribute("title", parameter.getTitle());
            // history carries one of two fixed strings, depending on whether the parameter keeps
            // history.
            parameterElement.setAttribute("history", parameter.isHistory() ? "loopa" : "loopa_fade");
            parameterElement.setAttribute("alwaysVisible", String.valueOf(parameter.isAlwaysVisible()));

            String value = mapParam.get(parameter.getId());

            // For contract-reference parameters the value comes from the ContractParamValue's text
            // when one exists; otherwise the plain value from mapParam remains.
            if (parameter.getType() == ContractParameterPrefType.TYPE_CONTRACT_REF)
            {
                ContractParamValue contractParamValue = contractParamValueMap.get(parameter.getId());
                if (contractParamValue != null)
                {
                    value = contractParamValue.toString();
                }
            }

            // если разрешено использование параметра
            boolean parameterAllowed = PermissionOfRoles.checkReadContractParameter(parameter.getId(), userId);
            // Each parameter is checked against userId; a denied parameter keeps its element and
            // metadata, but its value is replaced by the fixed text <СКРЫТО>, and allowed null
            // values go through Utils.maskNull.
            parameterElement.setAttribute("value", (parameterAllowed ? Utils.maskNull(value) : "<СКРЫТО>"));
        }

    }


    /**
     * Добавление к узлу параметров данных договора
     * @param contractId идентификатор договора
     * @param rootNode узел XML
     * @param paramsNodeName имя подузла с параметрами
     * @throws org.w3c.dom.DOMException
     * @throws SQLException
     * @throws XMLStreamException
     */
    public void addContractParameters(int contractId, XMLStreamWriter rootNode, String paramsNodeName)
        throws DOMException, SQLException, XMLStreamException
    {
        // The finally block drops the staging table whether or not any of the steps below throws.
        try
        {
            // добавляем в parameters параметры указанного договора
            rootNode.writeStartElement("condel");

            // pgid stays 0 when the contract row is missing, which selects the ungrouped branch
            // below.
            int pgid = 0;
            try (PreparedStatement ps = con.prepareStatement("SELECT pgid, del, fc, pfid FROM contract WHERE id=?"))
            {
                ps.setInt(1, contractId);

                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        pgid = rs.getInt(1);
                        // All four columns are written as attributes of condel exactly as read.
                        rootNode.writeAttribute("pgid", rs.getString(1));
                        rootNode.writeAttribute("del", rs.getString(2));
                        rootNode.writeAttribute("fc", rs.getString(3));
                        rootNode.writeAttribute("pfid", rs.getString(4));
                    }
                }
            }

            // condel is closed before any parameters are written, so it is a sibling of the
            // parameters node rather than its parent.
            rootNode.writeEndElement();

            // очистка временной таблицы
            try (PreparedStatement ps = con.prepareStatement("DROP TABLE IF EXISTS param_pref_tmp"))
            {
                // Dropping first lets the CREATE below succeed even if a staging table with this
                // name is still present on the connection.
                ps.executeUpdate();
            }

            // создание временной таблицы
            try (PreparedStatement ps = con.prepareStatement("CREATE TEMPORARY TABLE param_pref_tmp (pid INT NOT NULL, pt INT NOT NULL, sort INT NOT NULL, title VARCHAR(255))"))
            {
                // The staging table holds the parameter definitions to export: id, type, sort
                // order and title.
                ps.executeUpdate();
            }

            // параметры с настройками: если у договора установлена группа, то берем только те параметры,
            // которые есть в группе, иначе отдаём все параметры
            if (pgid > 0)
            {
                // With a group, only the group's members are staged, joined to their preferences
                // for type, sort and title.
                try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO param_pref_tmp (SELECT param_group.pid, pref.pt, pref.sort, pref.title FROM contract_parameter_group AS param_group LEFT JOIN contract_parameters_pref as pref ON pref.id=param_group.pid WHERE param_group.gid=? ORDER BY sort)"))
                {
                    ps.setInt(1, pgid);
                    ps.executeUpdate();
                }
            }
            else
            {
                // Without a group, every parameter preference is staged.
                try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO param_pref_tmp (SELECT pref.id, pref.pt, pref.sort, pref.title FROM contract_parameters_pref as pref ORDER BY sort)"))
                {
                    ps.executeUpdate();
                }
            }

            // All parameter elements of every type below go inside this node, which is closed
            // after the phone section.
            rootNode.writeStartElement(paramsNodeName);

            // Each type has its own query against the staging table; because param.cid is tested
            // in WHERE, a parameter with no stored value for this contract produces no row and
            // therefore no element, unlike in the DOM variant.
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val FROM param_pref_tmp LEFT JOIN contract_parameter_type_1 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=1 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
                    }
                }
            }

            // адрес
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.address, param.comment FROM param_pref_tmp LEFT JOIN contract_parameter_type_2 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=2 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // Address rows are written inline so the optional comment attribute can be
                        // added only when the stored comment is non-null.
                        rootNode.writeStartElement("parameter");
                        rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
                        rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
                        rootNode.writeAttribute("title", Utils.maskNull(rs.getString(3)));
                        rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
                        rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
                        String comment = rs.getString(6);

                        if (comment != null)
                        {
                            rootNode.writeAttribute("comment", comment);
                        }
                        rootNode.writeEndElement();
                    }
                }
            }

            // e-mail
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.email FROM param_pref_tmp LEFT JOIN contract_parameter_type_3 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=3 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        String value = rs.getString(5);
                        // A null value becomes an empty string, so writeParameter never receives
                        // null for this type.
                        if (value == null)
                        {
                            value = "";
                        }
                        else if (!value.isEmpty())
                        {
                            // адреса, разделённые переводом строки, выводим через "; "
                            value = value.replaceAll("\n", "; ");
                        }
                        writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), value);
                    }
                }
            }

            // значения из справочника с количеством
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val2, dir.title, COUNT(dir.id) FROM param_pref_tmp LEFT JOIN contract_parameter_type_4 as param ON param.pid=param_pref_tmp.pid LEFT JOIN contract_parameter_type_4_directory as dir ON dir.id=param.val2 WHERE param_pref_tmp.pt=4 AND param.cid=? GROUP BY param_pref_tmp.pid, param.val2 ORDER BY param.pid, param.val2"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    // Rows arrive one per parameter and directory entry, ordered by parameter;
                    // consecutive rows for the same pid are joined into one value, and a change of
                    // pid flushes the previous parameter. Example: pid 7 with rows (Router, 2) and
                    // (Switch, 1) becomes "Router: 2; Switch: 1".
                    int currentPid = -1;

                    int pt = 0;
                    String title = null;
                    int sort = 0;

                    StringBuilder value = new StringBuilder();

                    while (rs.next())
                    {
                        int pid = rs.getInt(1);

                        if (pid != currentPid)
                        {
                            if (currentPid != -1)
                            {
                                // Every row appends a trailing "; ", so a flushed value always has
                                // at least two characters to cut here.
                                value.setLength(value.length() - 2);

                                writeParameter(rootNode, currentPid, pt, title, sort, value.toString());

                                value.setLength(0);
                            }
                        }

                        // Type, title and sort are the same for all rows of one pid, so keeping
                        // the last row's values is enough.
                        pt = rs.getInt(2);
                        title = rs.getString(3);
                        sort = rs.getInt(4);

                        value.append(rs.getString(6)).append(": ").append(rs.getInt(7)).append("; ");

                        currentPid = pid;
                    }

                    // A non-empty buffer means at least one row was read; the last parameter is
                    // flushed here, and with no rows nothing is written.
                    if (value.length() > 0)
                    {
                        value.setLength(value.length() - 2);

                        writeParameter(rootNode, currentPid, pt, title, sort, value.toString());
                    }
                }
            }

            // Type 5 values are written as stored, the same way as type 1.
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val FROM param_pref_tmp LEFT JOIN contract_parameter_type_5 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=5 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
                    }
                }
            }

            // дата
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.val FROM param_pref_tmp LEFT JOIN contract_parameter_type_6 as param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=6 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // Dates are formatted as day.month.year before writing.
                        String value = TimeUtils.format(rs.getDate(5), "dd.MM.yyyy");
                        writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), value);
                    }
                }
            }

            // список
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, if (param.val > 0,list_values.title,param.custom_value), param.val FROM param_pref_tmp LEFT JOIN contract_parameter_type_7 AS param ON param.pid=param_pref_tmp.pid LEFT JOIN contract_parameter_type_7_values AS list_values ON list_values.id=param.val WHERE param_pref_tmp.pt=7 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // The SQL picks the list entry's title when val is positive and
                        // custom_value otherwise, and the raw val goes to valueId; e.g. val 3
                        // gives entry 3's title with valueId="3", and val 0 gives the custom text
                        // with valueId="0".
                        rootNode.writeStartElement("parameter");
                        rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
                        rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
                        rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
                        rootNode.writeAttribute("title", rs.getString(3));
                        rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
                        rootNode.writeAttribute("valueId", String.valueOf(rs.getInt(6)));
                        rootNode.writeEndElement();
                    }
                }
            }

            // множественный список
            String query = "SELECT id, pt, sort, title, val FROM contract_parameters_pref AS pref "
                + " LEFT JOIN contract_parameter_type_multilist AS multi ON multi.pid=pref.id "
                + " WHERE pt=11 AND cid=? AND title IS NOT NULL";
            // This query reads contract_parameters_pref directly rather than the staging table, so
            // multilist parameters appear whether or not the contract has a group, and only those
            // that have a title.
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        rootNode.writeStartElement("parameter");
                        rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
                        rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
                        rootNode.writeAttribute("sort", String.valueOf(rs.getInt(3)));
                        rootNode.writeAttribute("title", rs.getString(4));
                        // Unlike most types, the value here is written without Utils.maskNull.
                        rootNode.writeAttribute("value", rs.getString(5));
                        rootNode.writeEndElement();
                    }
                }
            }

            // договор
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, contract.title, param.val FROM param_pref_tmp LEFT JOIN contract_parameter_type_8 as param ON param.pid=param_pref_tmp.pid LEFT JOIN contract ON contract.id=param.val WHERE param_pref_tmp.pt=8 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // value is the referenced contract's title, masked when that contract row
                        // is missing, and cid is the referenced id.
                        rootNode.writeStartElement("parameter");

                        rootNode.writeAttribute("pid", String.valueOf(rs.getInt(1)));
                        rootNode.writeAttribute("pt", String.valueOf(rs.getInt(2)));
                        rootNode.writeAttribute("sort", String.valueOf(rs.getInt(4)));
                        rootNode.writeAttribute("title", rs.getString(3));
                        rootNode.writeAttribute("value", Utils.maskNull(rs.getString(5)));
                        rootNode.writeAttribute("cid", String.valueOf(rs.getInt(6)));
                        rootNode.writeEndElement();
                    }
                }
            }

            // телефон
            try (PreparedStatement ps = con.prepareStatement(
                "SELECT param_pref_tmp.pid, param_pref_tmp.pt, param_pref_tmp.title, param_pref_tmp.sort, param.value FROM param_pref_tmp LEFT JOIN contract_parameter_type_phone AS param ON param.pid=param_pref_tmp.pid WHERE param_pref_tmp.pt=9 AND param.cid=?"))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        // Phone values are written as stored through writeParameter.
                        writeParameter(rootNode, rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getInt(4), rs.getString(5));
                    }
                }
            }

            // Closes the node opened with paramsNodeName.
            rootNode.writeEndElement();
        }
        finally
        {
            // Repeats the DROP from the start so the temporary table does not outlive this call on
            // the connection.
            try (PreparedStatement ps = con.prepareStatement("DROP TABLE IF EXISTS param_pref_tmp"))
            {
                ps.executeUpdate();
            }
        }
    }

    /**
     * Shared writer for simple parameter types: the title goes through Utils.maskNull but the
     * value is written as given, so callers prepare it first, as the e-mail and grouped directory
     * sections do.
     */
    private void writeParameter(
        final XMLStreamWriter rootNode, int pid, int pt, String title, int sort, String value
    ) throws XMLStreamException
    {
        rootNode.writeStartElement("parameter");
        rootNode.writeAttribute("pid", String.valueOf(pid));
        rootNode.writeAttribute("pt", String.valueOf(pt));
        rootNode.writeAttribute("sort", String.valueOf(sort));
        rootNode.writeAttribute("title", Utils.maskNull(title));
        rootNode.writeAttribute("value", value);
        rootNode.writeEndElement();
    }

    /**
     * Holder for one tariff row: params is an ordered list whose first pair is the element name,
     * and vars is filled only after the tariff query has finished.
     */
    class TariffData
    {
        List<KeyValue> params = new ArrayList<>();
        List<ContractTariffVar> vars = new ArrayList<>();
    }
}
