/*
 * Deletes billing contracts with their dependent rows, optionally writing those rows first into a
 * per-contract ZIP that holds one XML document, and restores or clones contracts from such
 * archives. The constructor loads module lookup maps and resolves the archive folder.
 * removeContract asks the event processor whether deletion is allowed, then has saveContract build
 * the XML through serializeContract, and calls deleteContract only after a successful save. Every
 * step shares one Connection, and delete statements stay cached in psCache until close releases
 * them. The archive browsing and restore methods read from currentFolder and report problems as
 * returned text rather than exceptions.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractScriptDao;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractPluginConfigDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.contract.period.server.bean.ContractPeriodDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.XMLDatabaseSerializer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.ZipUtils;

/**
 * Класс удаления договоров со всеми зависимыми данными и сохранением этих данных в архив.
 */
public class ContractRemover extends BGLogger implements AutoCloseable {

    /**
     * Shared by every DAO and statement this class creates; close() releases only cached
     * statements, so the connection stays owned by the caller.
     */
    private Connection con;
    /**
     * Module id, kept as a string because it is matched against ids returned as strings by
     * ServerUtils, mapped to the module's server package. The value is null when the LEFT JOIN
     * finds no installed_modules row.
     */
    private Map<String, String> modulesPackages = new HashMap<>();
    /**
     * Service id mapped to its module id, read once at construction.
     */
    private Map<String, Integer> serviceModules = new HashMap<>();
    private ContractUtils contractUtils;
    /**
     * Left null when the "archive" directory is missing.
     */
    private File archiveFolder; // директория, где хранятся дочерние папки с заархивированными договорами
    /**
     * Null whenever folder setup failed; every archive and restore method checks it before
     * touching the file system.
     */
    private File currentFolder; // директория, где хранятся заархивированные договоры
    /**
     * Built once with second argument 0 and reused by every deleteContract call.
     */
    private ContractPluginConfigDao contractPluginConfigDao;

    /**
     * Кэш подготовленных запросов в базу данных
     */
    private Map<String, PreparedStatement> psCache = new HashMap<>();

    /**
     * contractUtils and both lookup maps need con, so it is assigned first. An SQLException from
     * the lookup queries aborts construction. initFolders never throws: a missing archive
     * directory only leaves currentFolder null, so deletion without saving still works.
     */
    public ContractRemover(Connection con, String folder) throws SQLException {
        this.con = con;
        contractUtils = new ContractUtils(con);
        initServerPackages();
        initFolders(folder);
        contractPluginConfigDao = new ContractPluginConfigDao(con, 0);
    }

    /**
     * "archive" is resolved against the process working directory. The subfolder is appended
     * unless it is null, empty, "/" or "\". For example, folder "old" gives <absolute archive
     * path>/old/, while folder "../x" resolves outside archive and is rejected.
     */
    private void initFolders(String folder) {
        archiveFolder = new File("archive");
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("archiveFolder={}; folder={}", archiveFolder.getAbsolutePath(), folder);
        }

        if (!archiveFolder.exists() || !archiveFolder.isDirectory()) {
            getLogger().error("archiveFolder={} \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043b\u0438 \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043f\u0430\u043f\u043a\u043e\u0439",
                    (Object) Optional.ofNullable(archiveFolder).map(a -> a.getAbsolutePath()).orElse(null));
            // Nulling it also makes getFolders return an empty list.
            archiveFolder = null;
        } else {
            String currentFolderPath = archiveFolder.getAbsolutePath() + File.separator;

            // The root markers and the empty string select the archive directory itself.
            if (folder != null && !folder.equals("/") && !folder.equals("\\") && folder.length() > 0)
                currentFolderPath += folder + File.separator;

            currentFolder = new File(currentFolderPath);
            // The canonical-path check runs before mkdir, so no directory is ever created outside
            // the archive folder.
            if (!isInsideFolder(archiveFolder, currentFolder)) {
                currentFolder = null;
            } else if (!currentFolder.exists() || !currentFolder.isDirectory()) {
                // mkdir creates only the last path element; if a parent level is missing the call
                // fails and currentFolder stays null.
                if (!currentFolder.mkdir()) {
                    currentFolder = null;
                }
            }
        }
        // Covers all three failure paths, including a missing archive directory, where
        // currentFolder is never assigned and keeps its initial null.
        if (currentFolder == null)
            getLogger().error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440\u0438\u044e \u0434\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u0430\u0440\u0445\u0438\u0432\u0430 \u0434\u043e\u0433\u043e\u0432\u043e\u0440\u043e\u0432! [folder={}]",
                    folder);
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved before the test. Appending
     * the separator stops a sibling sharing the prefix from passing: with base /srv/archive, the
     * path /srv/archive2/a is outside. The folder itself counts as inside. An IOException is
     * treated as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Each table is read in full once per instance. A repeated key would overwrite the earlier
     * entry in the map.
     */
    private void initServerPackages() throws SQLException {
        // load modules
        String query = "SELECT module.id, im.pack_server FROM module LEFT JOIN installed_modules im ON module.name=im.name";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next())
                modulesPackages.put(rs.getString(1), rs.getString(2));
        }
        // load services
        query = "SELECT id, mid FROM service";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next())
                serviceModules.put(rs.getString(1), rs.getInt(2));
        }
    }

    /**
     * Contracts are processed one by one, and a returned error does not stop the loop. The result
     * is an empty string when every id succeeded, otherwise one line per failed id. An exception
     * thrown by removeContract ends the loop and propagates.
     */
    public String removeContracts(List<Integer> cids, boolean save) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Integer cid : cids) {
            String error = removeContract(cid, save);
            if (Utils.notBlankString(error))
                result.append("\u041a\u043e\u043d\u0442\u0440\u0430\u043a\u0442 \u0441 id=").append(cid).append(" \u043d\u0435 \u0443\u0434\u0430\u043b\u0435\u043d! ").append(error).append("\n");
        }

        return result.toString();
    }

    /**
     * Uses user id 0 for both the check event and the deletion.
     */
    public String removeContract(int contractId, boolean save) throws Exception {
        return removeContract(contractId, save, 0);
    }

    /**
     * A ContractDeleteEvent with the check flag set goes to listeners first; a non-null error from
     * them vetoes the removal. When save is true, the archive must be written before anything is
     * deleted, and a failed save leaves the contract untouched. Null means the contract was
     * removed.
     */
    public String removeContract(int contractId, boolean save, int userId) throws Exception {
        String error = null;
        ContractDeleteEvent checkEvent = new ContractDeleteEvent(0, userId, contractId, true);
        checkEvent = EventProcessor.getInstance().request(checkEvent);
        if (checkEvent.getError() != null)
            error = checkEvent.getError();
        else if (save) {
            if (saveContract(contractId))
                error = deleteContract(userId, contractId);
            else
                error = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u0434\u043e\u0433\u043e\u0432\u043e\u0440\u0430!";
        } else
            error = deleteContract(userId, contractId);

        return error;
    }

    /**
     * Convenience overload with user id 0.
     */
    public String deleteContract(int contractId) {
        return deleteContract(0, contractId);
    }

    /**
     * Очищает таблицы от данных договора.
     * Зависимые данные объектов удаляются из таблиц:
     * - "object_param_value_address"
     * - "object_param_value_date"
     * - "object_param_value_list"
     * - "object_param_value_text"
     */
    public String deleteContract(int userId, int contractId) {

        // The title is read before the contract row is deleted, because it is needed to drop the
        // contract from the last-titles list. Any exception stops the remaining deletes and its
        // message is returned; rows removed earlier in the sequence stay removed unless the
        // caller's transaction rolls back.
        getLogger().info("Delete contract data. userId={}, contractId={}", userId, contractId);

        try {
            // This is the notification pass with the check flag false, sent before any row is
            // removed. Its result is not inspected, so it cannot veto.
            EventProcessor.getInstance().request(new ContractDeleteEvent(0, userId, contractId, false));

            // delete from used last titles list
            ContractPatternDao.removeContractTitleFromLastTitles(contractUtils.getContractTitle(contractId));
            // kernel
            executeDelete("DELETE FROM contract WHERE id=?", contractId);
            executeDelete("DELETE FROM contract_service WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_status WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_status_log WHERE cid=?", contractId);

            // delete future tasks of the contract
            (new BGFutureTaskDao(con)).deleteForContract(contractId);

            executeDelete("DELETE FROM contract_payment WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_payment_deleted WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_charge WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff_option WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff_group WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff_vars WHERE contract_tariff_id IN ( SELECT id FROM contract_tariff WHERE cid=? )", contractId);
            executeDelete("DELETE FROM contract_balance WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_account WHERE cid=?", contractId);
            // The ids of detail rows whose contract no longer exists are copied into a temporary
            // table first, so the DELETE never reads contract_account_detail in its own subquery.
            // Because the contract row is already gone, this contract's id is orphaned as well.
            try (Statement statement = con.createStatement()) { // также удаляются строки contract_account_detail с contract_id, для которых нет договора
                String tmpTableName = "tmp_contract_account_detail_ids";
                statement.executeUpdate("CREATE TEMPORARY TABLE " + tmpTableName + " AS SELECT DISTINCT contract_id AS id FROM contract_account_detail AS d LEFT JOIN contract AS c ON c.id=d.contract_id WHERE c.id IS NULL");
                // contractId is an int, so it is concatenated into the SQL directly instead of
                // being bound.
                statement.executeUpdate("DELETE FROM contract_account_detail WHERE contract_id=" + contractId + " OR contract_id IN ( SELECT id FROM " + tmpTableName + " )");
                // Dropping the temporary table lets the next call on the same session create it
                // again without a name clash.
                statement.executeUpdate("DROP TABLE IF EXISTS " + tmpTableName);
            }
            executeDelete("DELETE FROM contract_label_link WHERE contract_id=?", contractId);
            // No explicit clause for this contract is needed here: its contract row is already
            // deleted, so its menu rows fall under the orphan selection.
            try (Statement statement = con.createStatement()) { // удаляются строки contract_web_menu с contract_id, для которых нет договора
                String tmpTableName = "tmp_contract_web_menu_ids";
                statement.executeUpdate("CREATE TEMPORARY TABLE " + tmpTableName + " AS SELECT contract_id AS id FROM contract_web_menu AS m LEFT JOIN contract AS c ON c.id=m.contract_id WHERE c.id IS NULL");
                statement.executeUpdate("DELETE FROM contract_web_menu WHERE contract_id IN ( SELECT id FROM " + tmpTableName + " )");
                statement.executeUpdate("DROP TABLE IF EXISTS " + tmpTableName);
            }
            (new ContractNoteDao(con)).deleteForContract(contractId);
            (new ContractScriptDao(con)).deleteForContract(contractId);
            (new ContractModuleDao(con)).deleteForContract(contractId);
            (new ContractPeriodDao(con)).deleteForContract(contractId);

            // delete 'contract_module_config'
            (new ContractModuleConfigDao(con, 0)).deleteForContract(contractId);
            // delete 'contract_plugin_config'
            contractPluginConfigDao.deleteForContract(contractId);

            // contract parameters by type
            try (ContractParameterManager contractParameterManager = new ContractParameterManager(con)) {
                // All deletes go through one manager, which the try-with-resources closes after
                // the last type.
                contractParameterManager.deleteParamForContractByType(1, contractId);
                contractParameterManager.deleteParamForContractByType(2, contractId);
                contractParameterManager.deleteParamForContractByType(3, contractId);
                contractParameterManager.deleteParamForContractByType(4, contractId);
                contractParameterManager.deleteParamForContractByType(5, contractId);
                contractParameterManager.deleteParamForContractByType(6, contractId);
                contractParameterManager.deleteParamForContractByType(7, contractId);
                contractParameterManager.deleteParamForContractByType(8, contractId);
                contractParameterManager.deleteParamForContractByType(9, contractId);
                contractParameterManager.deleteParamForContractByType(11, contractId);
            }

            // object
            List<String> objects = ServerUtils.deleteRowsFromTable(con, "object", "cid", String.valueOf(contractId), "id");

            // The first call returned the id column of the deleted object rows; each id now drives
            // deletion of that object's parameter values in the four value tables.
            for (String objectId : objects) {
                ServerUtils.deleteRowsFromTable(con, "object_param_value_address", "object_id", objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_date", "object_id", objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_list", "object_id", objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_text", "object_id", objectId, null);
            }

            // delete future tasks of the contract objects
            (new BGFutureTaskDao(con)).deleteForContractObject(objects.stream().map(a -> Utils.parseInt(a)).toList());

            // per tariffs
            List<String> perTariffs =
                    ServerUtils.deleteRowsFromTable(con, "contract_tree_link", "cid", String.valueOf(contractId),
                            "tree_id");

            // Each personal tariff tree linked to the contract is removed, then its module trees,
            // then the nodes of each module tree, following the ids returned by every delete.
            for (String treeId : perTariffs) {
                ServerUtils.deleteRowsFromTable(con, "tariff_tree", "id", treeId, null);

                List<String> mtreeIdList =
                        ServerUtils.deleteRowsFromTable(con, "module_tariff_tree", "tree_id", treeId, "id");

                for (String mtreeId : mtreeIdList)
                    ServerUtils.deleteRowsFromTable(con, "mtree_node", "mtree_id", mtreeId, null);
            }

            // remove customer_link for contract
            executeDelete("DELETE FROM `customer_link` WHERE `contract_id`=?", contractId);

        } catch (Exception ex) {
            // The message of the exception becomes the error string; null from this method means
            // every step completed.
            logError(ex);
            return ex.getMessage();
        }

        return null;
    }

    /**
     * Prepared statements are cached by SQL text and reused across every contract this instance
     * deletes; they are released only in close(). The same statement is re-bound and executed each
     * time.
     */
    private void executeDelete(String query, int contractId) throws SQLException {
        PreparedStatement ps = psCache.get(query);
        if (ps == null) {
            ps = con.prepareStatement(query);

            // cache
            psCache.put(query, ps);
        }

        // execute
        if (contractId > 0)
            ps.setInt(1, contractId);
        ps.executeUpdate();
    }

    /**
     * A single "tables" root collects one child element per row read. When addItemsFromRS is given
     * a column name it also returns that column's values, which drive the nested reads. The
     * contract table is appended first, and restoreContractClone depends on that: it needs the new
     * contract id before it can re-point any later row. Returns false and logs on any exception;
     * the partly built document is then discarded by saveContract.
     */
    private boolean serializeContract(Document doc, int contractId) {
        // ответ получит в doc
        boolean result = false;
        try {
            String cidStr = String.valueOf(contractId);
            // A DOM Document may hold only one root element, so doc must be fresh; saveContract
            // creates a new one per contract.
            Element tables = doc.createElement("tables");
            doc.appendChild(tables);

            ServerUtils.addItemsFromRS(con, tables, "contract", "id", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_service", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_status", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_account", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_balance", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_payment", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_payment_deleted", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_charge", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_1", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_2", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_3", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_4", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_5", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_6", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_7", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_8", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone_item", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_multilist", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_multilist_item", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "user_dispatch", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_tariff", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_comment", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_tariff_option", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_status_log", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_tariff_group", "cid", cidStr, null, false, null, null);

            new ContractScriptDao(con).serializeContract(tables, contractId);

            // The returned object ids select each object's parameter values, mirroring the
            // deletion order in deleteContract.
            List<String> objects =
                    ServerUtils.addItemsFromRS(con, tables, "object", "cid", cidStr, "id", false, null, null);

            for (String objectId : objects) {
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_address", "object_id", objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_date", "object_id", objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_list", "object_id", objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_text", "object_id", objectId, null, false, null, null);
            }

            // per tariffs
            List<String> perTariffs =
                    ServerUtils.addItemsFromRS(con, tables, "contract_tree_link", "cid", cidStr, "tree_id", false,
                            null, null);

            // The tree ids drive serialization of the tariff tree, its module trees and their
            // nodes, following the same structure as the deletion.
            for (String treeId : perTariffs) {
                ServerUtils.addItemsFromRS(con, tables, "tariff_tree", "id", treeId, null, false, null, null);

                List<String> mtreeIdList =
                        ServerUtils.addItemsFromRS(con, tables, "module_tariff_tree", "tree_id", treeId, "id", false,
                                null, null);

                for (String mtreeId : mtreeIdList)
                    ServerUtils.addItemsFromRS(con, tables, "mtree_node", "mtree_id", mtreeId, null, false, null, null);
            }

            // Each module and plugin gets its own XMLStreamWriter whose DOMResult targets the same
            // tables element, so their output is appended as further children of the root.
            XMLOutputFactory factory = XMLOutputFactory.newInstance();

            // contract_module
            List<String> mids =
                    ServerUtils.addItemsFromRS(con, tables, "contract_module", "cid", cidStr, "mid", false, null, null);

            // Module ids with no installed package, or whose Module class fails to load, are
            // skipped; only load failures are logged.
            for (String mid : mids) {
                String packageServer = modulesPackages.get(mid);
                if (packageServer != null) {
                    ApplicationModule am = getModule(packageServer);
                    if (am != null)
                        am.serializeContract(con, contractId, Utils.parseInt(mid),
                                factory.createXMLStreamWriter(new DOMResult(tables)), false);
                }
            }
            // serialize plugins
            for (SerializeContract p : BGPluginManagerServer.getManager().getInvokeables(SerializeContract.class, false))
                p.serializeContract(con, contractId, factory.createXMLStreamWriter(new DOMResult(tables)), false);

            // Reached only when every read, module and plugin finished without an exception.
            result = true;
        } catch (Exception ex) {
            logError(ex);
        }

        return result;
    }

    /**
     * Appends ".Module" to the package name and instantiates that class through its public
     * no-argument constructor; for example, package "a.b" loads "a.b.Module". A new instance is
     * created on each call. Null on any failure, which is logged.
     */
    private ApplicationModule getModule(String packageServer) {
        ApplicationModule result = null;
        try {
            result = (ApplicationModule) Class.forName(packageServer + ".Module").getConstructor().newInstance();
        } catch (Exception ex) {
            logError(ex);
        }

        return result;
    }

    /**
     * Returns true only when serialization succeeded, the archive folder exists and the ZIP was
     * written. The file is named "<id>$<title>.zip", with slashes and backslashes replaced by
     * underscores so the title cannot add directory levels; for example, contract 15 titled "A/B"
     * becomes "15$A_B.zip". An existing file with the same name is overwritten.
     */
    private boolean saveContract(int contractId) throws Exception {

        Document doc = XMLUtils.newDocument();
        boolean result = serializeContract(doc, contractId);
        if (result) {
            if (currentFolder != null) {
                try {
                    String title = contractUtils.getContractTitle(contractId, true);
                    if (title.length() > 100)
                        title = title.substring(0, 100); // чтобы не было проблем с длиной имени файла
                    // создаем ZIP и в него пишем
                    FileOutputStream fos = new FileOutputStream(currentFolder.getAbsolutePath() + File.separator + contractId + "$" + title.replace('\\', '_').replace('/', '_') + ".zip");
                    // The archive holds a single entry, archive.xml, encoded as UTF-8.
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    zos.putNextEntry(new ZipEntry("archive.xml"));
                    XMLUtils.serialize(doc, zos, "UTF-8");
                    zos.closeEntry();
                    // Closing the ZipOutputStream writes the ZIP central directory and also closes
                    // the underlying file stream.
                    zos.close();
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    logError("error save/serialize contract #" + contractId, ex);
                    result = false;
                }
            } else
                result = false;
        }

        return result;
    }

    /**
     * Matches file names by case-insensitive substring; a null filter returns every file.
     * Subdirectories are skipped. Without a current folder the list is empty and a message goes to
     * standard error.
     */
    public List<File> getContractsFromArchive(String fileFilter) {
        List<File> result = new ArrayList<>();

        if (currentFolder != null) {
            // собираем файлы архива, имя которых содержит фильтр
            File[] list = currentFolder.listFiles();
            int size = list.length;
            for (int i = 0; i < size; i++) {
                File arch = list[i];
                if (arch.isFile())
                    if (fileFilter == null || arch.getName().toLowerCase().indexOf(fileFilter.toLowerCase()) >= 0)
                        result.add(arch);
            }
        } else
            System.err.println("No archive folder find!");

        return result;
    }

    /**
     * Each child element of the tables root is inserted as a row with its original ids. A failed
     * insert is logged, its message is added to the result, and the loop moves on to the next
     * element. Returns an empty string on full success.
     */
    public String restoreContract(String fileName) {
        String result = "";

        if (currentFolder != null) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath() + File.separator + fileName);
                // fileName is resolved inside currentFolder, and names that lead outside it, such
                // as "../other.zip", are rejected as not found.
                if (isInsideFolder(currentFolder, zipFile) && zipFile.exists()) {

                    FileInputStream fileInputStream = new FileInputStream(zipFile);
                    byte[] xml = ZipUtils.getEntry(fileInputStream, null);
                    if (xml != null) {
                        Document doc = XMLUtils.parseDocument(xml);
                        // insert to base
                        for (Element node : XMLUtils.selectElements(doc, "/tables/*")) {
                            try {
                                XMLDatabaseSerializer.insertElementToBase(node, con);
                            } catch (Exception ex) {
                                logError("error restoreContract.insertElementToBase", ex);
                                result += "\n\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0441\u0442\u0430\u0432\u043a\u0438 \u0432 \u0442\u0430\u0431\u043b\u0438\u0446\u0443 " + node.getNodeName() + ": " + ex.toString();
                            }
                        }
                    } else
                        result = "XML \u0432 \u0444\u0430\u0439\u043b\u0435 " + zipFile.getAbsolutePath() + " \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d?";

                    // The stream is closed before the delete attempt, which runs only when no
                    // insert or read error was recorded.
                    fileInputStream.close();

                    // архив удаляется только при успешном восстановлении
                    if (Utils.isBlankString(result))
                    {
                        if (!zipFile.delete())
                            result = "Archive delete error!";
                    }
                } else
                    result = "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0444\u0430\u0439\u043b:" + fileName + "(" + zipFile.getAbsolutePath() + ")";
            } catch (Exception ex) {
                logError("error restoreContract", ex);
                result = ex.toString();
            }
        } else
            result = "Not found archive folder!";

        return result;
    }

    /**
     * Unlike restoreContract, the contract element loses its id, so insertElementToBase returns a
     * newly assigned id. The kernel-table rows get that id as cid and also lose their own id. For
     * example, an archive of contract 15 that gets new id 42 inserts its contract_tariff rows with
     * cid="42". Other tables are skipped, and the archive file is kept, so a contract can be
     * cloned more than once.
     */
    public String restoreContractClone(String fileName) {
        String result = "";

        if (currentFolder != null) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath() + File.separator + fileName);
                if (isInsideFolder(currentFolder, zipFile) && zipFile.exists()) {

                    FileInputStream fileInputStream = new FileInputStream(zipFile);
                    byte[] xml = ZipUtils.getEntry(fileInputStream, null);
                    if (xml != null) {
                        Document doc = XMLUtils.parseDocument(xml);
                        // insert to base; besides the contract only the tables from getKernelTables() are restored
                        Set<String> kernelTables = getKernelTables();
                        int contractId = 0;
                        for (Element node : XMLUtils.selectElements(doc, "/tables/*")) {
                            try {
                                String tableName = node.getNodeName();
                                if (tableName.equals("contract")) // таблицу contract по спец.
                                {
                                    node.removeAttribute("id");
                                    contractId = XMLDatabaseSerializer.insertElementToBase(node, con);
                                } else if (kernelTables.contains(node.getNodeName()) && contractId != 0) {
                                    node.setAttribute("cid", String.valueOf(contractId));
                                    node.removeAttribute("id");
                                    XMLDatabaseSerializer.insertElementToBase(node, con);
                                }
                            } catch (Exception ex) {
                                logError("error restoreContractClone.insertElementToBase", ex);
                                result += "\n\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0441\u0442\u0430\u0432\u043a\u0438 \u0432 \u0442\u0430\u0431\u043b\u0438\u0446\u0443 " + node.getNodeName() + ": " + ex.toString();
                            }
                        }
                    } else
                        result = "XML \u0432 \u0444\u0430\u0439\u043b\u0435 " + zipFile.getAbsolutePath() + " \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d?";

                    fileInputStream.close();
                } else
                    result = "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u0444\u0430\u0439\u043b:" + fileName + "(" + zipFile.getAbsolutePath() + ")";
            } catch (Exception ex) {
                logError("error restoreContractClone", ex);
                result = ex.toString();
            }
        } else
            result = "No archive folder find!";

        return result;
    }

    /**
     * A new set is built on each call. These are the tables restoreContractClone copies,
     * re-pointing each row's cid attribute at the new contract.
     */
    private static Set<String> getKernelTables() {
        Set<String> result = new HashSet<String>();

        result.add("contract_account");
        result.add("contract_balance");
        result.add("contract_payment");
        result.add("contract_charge");
        result.add("contract_parameter_type_1");
        result.add("contract_parameter_type_2");
        result.add("contract_parameter_type_3");
        result.add("contract_parameter_type_4");
        result.add("contract_parameter_type_5");
        result.add("contract_parameter_type_6");
        result.add("contract_parameter_type_7");
        result.add("contract_parameter_type_phone");
        result.add("contract_parameter_type_phone_item");
        result.add("contract_tariff");
        result.add("contract_service");
        result.add("contract_tariff_group");
        return result;
    }

    /**
     * "/" comes first and stands for the archive root, matching the root marker initFolders
     * accepts; it is followed by the names of direct subdirectories. The list is empty when the
     * archive folder is missing.
     */
    public List<String> getFolders() {
        List<String> result = new ArrayList<>();
        if (archiveFolder != null) {
            File[] files = archiveFolder.listFiles();
            result.add("/");
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    result.add(files[i].getName());
            }
        }

        return result;
    }

    /**
     * Returns the archived XML as text for display, or an empty string when the folder or file is
     * missing or reading fails. The bytes are decoded as UTF-8 first; if the declaration names
     * WINDOWS-1251, they are decoded again as cp1251.
     */
    public String getArchiveContent(String fileName) {
        String result = "";

        if (currentFolder != null) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath() + File.separator + fileName);
                if (isInsideFolder(currentFolder, zipFile) && zipFile.exists()) {
                    FileInputStream fis = new FileInputStream(zipFile);

                    byte[] xml = ZipUtils.getEntry(fis, null);

                    if (xml != null) {
                        result = new String(xml, "UTF-8");
                        if (result.indexOf("encoding=\"WINDOWS-1251\"") != -1) // если вдруг указано WINDOWS-1251 то чуть подкрутим
                            result = new String(xml, "cp1251");
                    }

                    fis.close();
                }
            } catch (Exception ex) {
                logError(ex);
            }
        }
        // A newline between adjacent tags puts each element on its own line; this also runs on the
        // empty result.
        result = result.replace("><", ">\n<");

        return result;
    }

    @Override
    public void close() {
        // Every cached statement is closed, but the first failure stops the loop, leaving later
        // ones open, and is logged. The connection itself is not closed.
        try {
            for (PreparedStatement ps : psCache.values())
                ps.close();
        } catch (Exception ex) {
            logError(ex);
        }
    }
}
