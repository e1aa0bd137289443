/*
 * Manages links between contracts and modules in contract_module, one row per cid and mid pair.
 * Reads return module ids for one contract or for all contracts, and getContractModules turns the
 * id set into BGModule objects through ModuleCache. Adding checks for an existing pair before
 * inserting, and removing a single link first sends a ContractDeleteEvent whose error can stop the
 * removal.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.ContractModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;

public class ContractModuleDao extends AbstractDao<ContractModule> {

    public static final String TABLE_CONTRACT_MODULE = "contract_module";

    public ContractModuleDao(Connection con) {
        super(con, TABLE_CONTRACT_MODULE);
    }

    public List<BGModule> getContractModules(int contractId) throws SQLException {
        return ModuleCache.getInstance().getModulesListWithIds(getContractModuleSet(contractId));
    }

    /**
     * A set, so each mid appears once; the set is empty when the contract has no modules.
     */
    public Set<Integer> getContractModuleSet(int contractId) throws SQLException {
        Set<Integer> result = new HashSet<Integer>();
        String sql = "SELECT mid FROM " + tableName + " WHERE cid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        }
        return result;
    }

    /**
     * Groups rows into one set per cid in a single pass: ORDER BY cid makes each contract's rows
     * arrive as one run, and a new set is created and put in the map whenever the cid changes.
     * Without that ordering a contract seen again later would have its earlier set replaced.
     */
    public Map<Integer, Set<Integer>> getContractModuleMap() throws SQLException {
        Map<Integer, Set<Integer>> result = new HashMap<Integer, Set<Integer>>();
        String sql = "SELECT cid, mid FROM " + tableName + " ORDER BY cid";
        try (Statement ps = con.createStatement()) {
            try (ResultSet rs = ps.executeQuery(sql)) {
                int currentContractId = 0;
                Set<Integer> s = new HashSet<Integer>();
                while (rs.next()) {
                    int contractId = rs.getInt(1);
                    if (currentContractId != contractId) {
                        currentContractId = contractId;
                        result.put(contractId, s = new HashSet<Integer>());
                    }
                    s.add(rs.getInt(2));
                }
            }
        }
        return result;
    }

    /**
     * Counts the pair first and inserts only when the count is zero, so calling it twice in a row
     * for the same contract and module leaves a single row.
     */
    public void addContractModule(ContractModule contractModule) throws SQLException {
        boolean needInsert = false;

        String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE cid=? AND mid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, contractModule.getContractId());
            ps.setInt(2, contractModule.getModuleId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    needInsert = rs.getInt(1) == 0;
                }
            }
        }

        if (needInsert) {
            sql = "INSERT INTO " + tableName + " SET cid=?, mid=?";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, contractModule.getContractId());
                ps.setInt(2, contractModule.getModuleId());
                ps.executeUpdate();
            }
        }
    }

    /**
     * The first event, with its last argument true, is sent before anything changes; a non-blank
     * error in the returned event throws BGException and nothing is deleted. Only then is the
     * second event, with false, sent and the row removed, so that event goes out before the delete
     * runs.
     */
    public void deleteContractModule(int contractId, int moduleId) throws SQLException, BGException {
        // pre delete
        ContractDeleteEvent contractDeleteEvent = EventProcessor.getInstance()
                .request(new ContractDeleteEvent(moduleId, 0, contractId, true));
        if (!Utils.isBlankString(contractDeleteEvent.getError())) {
            throw new BGException(contractDeleteEvent.getError());
        }

        // post delete
        EventProcessor.getInstance().request(new ContractDeleteEvent(moduleId, 0, contractId, false));

        String sql = "DELETE FROM " + tableName + " WHERE cid=? AND mid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, contractId);
            ps.setInt(2, moduleId);
            ps.executeUpdate();
        }
    }

    /**
     * Возвращает количество договоров, в которых подключен модуль.
     * 
     * @param moduleId id модуля
     * @return количество договоров
     * @throws SQLException
     */
    public int getContractCountByModuleId(int moduleId) throws SQLException {
        // Counts rows with this mid, which is one per linked contract as long as each pair is
        // stored once.
        int result = 0;
        final String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE mid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int index = 1;
            ps.setInt(index++, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getInt(1);
                }
            }
        }
        return result;
    }

    /**
     * Removes every module link of the contract in one statement, without sending the
     * ContractDeleteEvent that deleteContractModule sends.
     */
    public void deleteForContract(final int contractId) throws SQLException {
        final String sql = "DELETE FROM " + tableName + " WHERE cid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            int index = 1;
            ps.setInt(index++, contractId);
            ps.executeUpdate();
        }
    }

    @Override
    protected ContractModule getFromRS(ResultSet rs) throws SQLException {
        return null;
    }

    @Override
    protected void updateImpl(ContractModule b) throws SQLException {}

}
