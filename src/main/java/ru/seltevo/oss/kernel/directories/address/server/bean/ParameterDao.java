/*
 * Stores key/value settings for address directory records in the address_config table, where
 * table_id holds the table name (e.g. address_city) and record_id the row id. Every method here
 * except updateAddressParams catches exceptions, logs them through BGLogger and carries on, so a
 * read failure shows up only as an empty map or a null value. Writing a setting deletes the old
 * row first and inserts only a non-empty value, so an empty value clears the key. Deleting a city
 * also removes the settings of that city's streets, areas and quarters before its own.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

public class ParameterDao extends AbstractDaoConstant {

    public ParameterDao(Connection con) {
        super(con);
    }

    /**
     * Fetches several records' settings in one query: "WHERE false" followed by one OR group per
     * entry, e.g. a city and a street give two groups and four bound values; with no ids the query
     * matches nothing. getCount and getIds read the same map, so placeholder and binding counts
     * agree.
     */
    public Map<String, String> getAddressParams(ParameterIds parameterIds) {
        Map<String, String> map = new HashMap<>();

        String query = "SELECT * FROM address_config WHERE false" +
                " OR (table_id=? AND record_id=?)".repeat(parameterIds.getCount());

        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;

            for (Map.Entry<String, Integer> entry : parameterIds.getIds().entrySet()) {
                ps.setString(index++, entry.getKey());
                ps.setInt(index++, entry.getValue());
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Result keys are prefixed with the table name, e.g. "address_city.color", so
                    // one key stored at several levels stays distinct.
                    map.put(rs.getString("table_id") + "." + rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return map;
    }

    public Map<String, String> getAddressParams(String tableId, int recordId) {
        Map<String, String> map = new HashMap<>();

        String query = "SELECT * FROM address_config WHERE table_id=? AND record_id=?";

        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Keys here carry no table prefix, unlike the multi-record overload.
                    map.put(rs.getString("key"), rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return map;
    }

    public String getAddressParam(String tableId, int recordId, String key) {
        String result = null;

        String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=?";

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tableId);
            ps.setInt(2, recordId);
            ps.setString(3, key);

            try (ResultSet rs = ps.executeQuery()) {
                // If several rows match, the value of the last row read wins; null when none match
                // or the query fails.
                while (rs.next()) {
                    result = rs.getString("value");
                }
            }
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
        return result;
    }

    public void updateAddressParams(String tableId, int recordId, String key, String value)
            throws BGException {

        // key is backquoted because KEY is a reserved word in MySQL.
        String queryDelete = "DELETE FROM address_config WHERE table_id=? AND record_id=? AND `key`=? ";

        String queryInsert = "INSERT INTO address_config SET table_id=?, value=?, record_id=?, `key`=?";

        try (PreparedStatement psDelete = con.prepareStatement(queryDelete);
             PreparedStatement psUpdate = con.prepareStatement(queryInsert)) {

            psDelete.setString(1, tableId);
            psDelete.setInt(2, recordId);
            psDelete.setString(3, key);
            // The delete always runs; the insert follows only for a non-empty value, so null or ""
            // removes the setting.
            psDelete.executeUpdate();

            if (Utils.notEmptyString(value)) {
                psUpdate.setString(1, tableId);
                psUpdate.setString(2, value);
                psUpdate.setInt(3, recordId);
                psUpdate.setString(4, key);
                psUpdate.executeUpdate();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * For address_city, first collects the ids of the city's streets, areas and quarters and
     * deletes their settings; for any other table only the record's own settings are deleted.
     */
    public void deleteAddressParams(String tableId, int recordId) {
        try {
            String sql = null;

            List<Integer> streetIdList = new ArrayList<>();
            List<Integer> areaIdList = new ArrayList<>();
            List<Integer> quarterIdList = new ArrayList<>();

            if (tableId.equals("address_city")) {
                sql = "SELECT * FROM address_street WHERE cityid=?";
                PreparedStatement streetPS = con.prepareStatement(sql);
                streetPS.setInt(1, recordId);
                try (ResultSet rs = streetPS.executeQuery()) {
                    while (rs.next()) {
                        streetIdList.add(rs.getInt("id"));
                    }
                }

                sql = "SELECT * FROM address_area WHERE cityid=?";
                PreparedStatement areaPS = con.prepareStatement(sql);
                areaPS.setInt(1, recordId);
                try (ResultSet rs = areaPS.executeQuery()) {
                    while (rs.next()) {
                        areaIdList.add(rs.getInt("id"));
                    }
                }

                sql = "SELECT * FROM address_quarter WHERE cityid=?";
                PreparedStatement quarterPS = con.prepareStatement(sql);
                quarterPS.setInt(1, recordId);
                try (ResultSet rs = quarterPS.executeQuery()) {
                    while (rs.next()) {
                        quarterIdList.add(rs.getInt("id"));
                    }
                }

                // These statements are closed only after all three reads have run.
                streetPS.close();
                areaPS.close();
                quarterPS.close();

                if (areaIdList.size() > 0) {
                    deleteExctraAddressParams("address_area", areaIdList, null);
                }
                if (streetIdList.size() > 0) {
                    deleteExctraAddressParams("address_street", streetIdList, null);
                }
                if (quarterIdList.size() > 0) {
                    deleteExctraAddressParams("address_quarter", quarterIdList, null);
                }

            }
            // Runs for every table id, including address_city after its cascade.
            deleteExctraAddressParams(tableId, Arrays.asList(recordId), null);

        } catch (Exception ex) {
            BGLogger.error(ex);
        }
    }

    /**
     * Returns without a query for a null or empty list; a null key deletes every key of the listed
     * records.
     */
    public void deleteExctraAddressParams(String tableId, List<Integer> recordIds, String key) {
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }

        // The record ids are written into the IN list through Utils.toString rather than bound, so
        // only table_id and the optional key use placeholders, at indexes 1 and 2.
        String sql = "DELETE FROM address_config WHERE table_id=?" + (key == null ? "" : " AND `key`=?") + " AND record_id IN (" + Utils.toString(recordIds) + ")";

        try (PreparedStatement psDelete = con.prepareStatement(sql)) {
            psDelete.setString(1, tableId);
            if (key != null) {
                psDelete.setString(2, key);
            }
            psDelete.executeUpdate();
        } catch (Exception ex) {
            BGLogger.error(ex);
        }
    }
}
