/*
 * Reads, upserts and deletes per-contract key/value settings in one configuration table, scoped to
 * a single module or plugin id fixed at construction. The table name picks the id column:
 * contract_module_config uses module_id, and any other table uses plugin_id. Every query builds
 * that column name the same way. The public get, update and delete methods forward to private
 * overloads that add the stored config id. All queries run on the connection given to the
 * constructor, which the object uses but never closes. searchContractModuleConfig and getKeyList
 * serve listing screens for the same scope.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstarctDaoConstant;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public abstract class AbstractContractConfig
    extends AbstarctDaoConstant
{
    /**
     * Only this name switches the id column to module_id; every other table name, including the
     * plugin table, yields plugin_id.
     */
    protected final static String TABLE_CONTRACT_MODULE_CONFIG = "contract_module_config";
    protected final static String TABLE_CONTRACT_PLUGIN_CONFIG = "contract_plugin_config";

    private String table = null;
    private Connection con = null;
    /**
     * Module or plugin id that filters every read and write except deleteForContract.
     */
    private int configId = 0;

    protected AbstractContractConfig(String table_, Connection con_, int configId_)
    {
        table = table_;
        con = con_;
        configId = configId_;
        // Maps sortable names to columns; searchContractModuleConfig passes it to getSQLOrder
        // along with the requested sort.
        fields = new HashMap<String, String>();
        fields.put("key", "key");
        fields.put("value", "value");
    }

    public String get(int contractId, String key)
        throws SQLException
    {
        // Returns null when the key is absent.
        return get(contractId, key, null);
    }

    public String get(int contractId, String key, String defaultValue)
        throws SQLException
    {
        return get(contractId, configId, key, defaultValue);
    }

    private String get(int contractId, int configId, String key, String defaultValue)
        throws SQLException
    {
        // A non-positive contract id or a null key skips the query and returns defaultValue
        // unchanged.
        String value = defaultValue;
        if (contractId > 0 && key != null)
        {
            String query = "SELECT value FROM " + table
                + " WHERE contract_id=? AND " + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") + "_id=? AND `key`=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setInt(index++, contractId);
                ps.setInt(index++, configId);
                ps.setString(index++, key);
                try (ResultSet resultSet = ps.executeQuery())
                {
                    // If several rows match, the last one read wins; with no rows the default
                    // stays.
                    while (resultSet.next())
                    {
                        value = resultSet.getString(1);
                    }
                }
            }
        }
        return value;
    }

    public void update(int contractId, String key, String value)
        throws SQLException
    {
        update(contractId, configId, key, value);
    }

    private void update(int contractId, int configId, String key, String value)
        throws SQLException
    {
        // A null value does nothing rather than removing the key; removal goes through delete.
        if (contractId > 0 && key != null && value != null)
        {
            // Insert-or-update: when the insert hits an existing unique or primary key, MySQL's ON
            // DUPLICATE KEY UPDATE replaces that row's value instead, so value is bound twice,
            // once for VALUES and once for the update clause.
            String query = "INSERT INTO " + table
                + "(`contract_id`, `" + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") + "_id`, `key`, `value` ) VALUES ( ?, ?, ?, ? ) ON DUPLICATE KEY UPDATE `value`=?";
            try (PreparedStatement psUpdate = con.prepareStatement(query))
            {
                int index = 1;
                psUpdate.setInt(index++, contractId);
                psUpdate.setInt(index++, configId);
                psUpdate.setString(index++, key);
                psUpdate.setString(index++, value);
                psUpdate.setString(index++, value);
                psUpdate.executeUpdate();
            }
        }
    }

    public void delete(int contractId, String key)
        throws SQLException
    {
        delete(contractId, configId, key);
    }
    
    private void delete(int contractId, int configId, String key)
        throws SQLException
    {
        if (contractId > 0 && key != null)
        {
            String query = "DELETE FROM " + table
                + " WHERE contract_id=? AND " + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "`module" : "`plugin") + "_id`=? AND `key`=?";
            try (PreparedStatement psDelete = con.prepareStatement(query))
            {
                int index = 1;
                psDelete.setInt(index++, contractId);
                psDelete.setInt(index++, configId);
                psDelete.setString(index++, key);
                psDelete.executeUpdate();
            }
        }
    }

    /**
     * Removes every row of this contract in the table for all module or plugin ids, since configId
     * is not in the filter; contractId is not checked.
     */
    public void deleteForContract(int contractId)
        throws SQLException
    {
        String query = "DELETE FROM " + table + " WHERE contract_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            ps.executeUpdate();
        }
    }

    public void searchContractModuleConfig(SearchResult<ContractModuleConfig> searchResult, String contractTitle, List<String> keys)
        throws Exception
    {
        Page page = searchResult.getPage();
        String[] sort = searchResult.getSort();
        List<ContractModuleConfig> list = searchResult.getList();

        String keysWhere = "";
        // One placeholder per key, e.g. keys [a, b] give " AND `key` IN ( ?,? )"; a null or empty
        // list adds no key filter.
        if (keys != null && !keys.isEmpty())
            keysWhere = " AND `key` IN ( " + keys.stream().map( k -> "?").collect( Collectors.joining(",") ) + " )";

        String contractTitleWhere = "";
        if (Utils.notBlankString(contractTitle))
            contractTitleWhere = " AND c.title LIKE ?";

        // SQL_CALC_FOUND_ROWS lets MySQL count all matches while ignoring the LIMIT from
        // Page.toSqlLimit. The LEFT JOIN keeps rows whose contract is missing, with a null title.
        String query = "SELECT SQL_CALC_FOUND_ROWS "
                + " `contract_id`, `key`, `value`, c.title AS contractTitle"
                + " FROM " + table + " AS v"
                + " LEFT JOIN contract AS c ON c.id=v.contract_id "
                + " WHERE " + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") + "_id=?" + keysWhere + contractTitleWhere + getSQLOrder(sort, fields) + Page.toSqlLimit(page);
        try( PreparedStatement psDataSelect = con.prepareStatement(query))
        {
            // Parameters are bound in the order the clauses were appended: config id, then each
            // key, then the title pattern.
            int index = 1;
            psDataSelect.setInt( index++, configId );

            if (keys != null && !keys.isEmpty())
            {
                for( String key: keys )
                    psDataSelect.setString( index++, key );
            }

            if (Utils.notBlankString(contractTitle))
                psDataSelect.setString( index++, "%" + contractTitle + "%" );

            try( ResultSet resultSet = psDataSelect.executeQuery())
            {
                while( resultSet.next())
                {
                    ContractModuleConfig contractModuleConfig = new ContractModuleConfig()
                        .setContractId(resultSet.getInt("contract_id"))
                        .setContractTitle(resultSet.getString("contractTitle"))
                        .setKey(resultSet.getString("key"))
                        .setValue(resultSet.getString("value"));
                    list.add(contractModuleConfig);
                }
            }
            // Runs after the select on the same connection, so the found-rows total belongs to
            // this query and sets the page's full record count.
            Page.setRecordCount(page, ServerUtils.foundRows(con));
        }
    }

    public List<String> getKeyList() throws SQLException
    {
        List<String> keyList = new ArrayList<>();
        // DISTINCT with ORDER BY gives each key once, sorted, across all contracts of this scope.
        String query = "SELECT DISTINCT `key` FROM " + table + " WHERE " + (table.equals(TABLE_CONTRACT_MODULE_CONFIG) ? "module" : "plugin") + "_id=? ORDER BY `key`";
        try (PreparedStatement psKeySelect = con.prepareStatement(query))
        {
            int index = 1;
            psKeySelect.setInt(index++, configId);
            try (ResultSet rs = psKeySelect.executeQuery())
            {
                while (rs.next())
                    keyList.add(rs.getString(1));
            }
        }
        return keyList;
    }
}
