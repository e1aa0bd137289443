/*
 * Helps convert data into the billing database over one caller-supplied JDBC connection. Lookup
 * methods read address tables into maps keyed by lowercased titles or house keys, so imported text
 * can be matched to existing ids. loadTxtDB parses a delimited text file into rows of named
 * fields. Contract methods create, close and find contracts through a ContractDao built in the
 * constructor, and another method deletes card rows of one module whose contract no longer exists.
 * close releases only the DAO, leaving the connection open for its owner.
 */
package ru.seltevo.bgbilling.kernel.convert;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.Utils;

/**
 * Вспомогательный класс конвертации данных.
 */
@Deprecated
public class ConvertUtil
        implements AutoCloseable
{
    /**
     * Used only to generate passwords for new contracts.
     */
    private DefaultServerSetup setup;
    private Connection con;
    private ContractDao contractDao;

    public ConvertUtil(DefaultServerSetup setup, Connection con) throws BGException
    {
        this.setup = setup;
        this.con = con;
        // The DAO is built on the caller's connection, the same one used by the queries here.
        this.contractDao = new ContractDao(con, 0);
    }

    @Override
    public void close() throws BGException
    {
        contractDao.close();
    }

    /**
     * Deletes rows of user_card_<moduleId> and card_packet_<moduleId> whose cid matches no
     * contract; both tables are scanned before any delete, so each is cleaned with one DELETE.
     */
    public void removeCerberCryptGarbage(int moduleId)
            throws SQLException, BGException
    {
        List<Integer> ucids = new ArrayList<>();
        // The left join leaves contract.id null exactly for rows with no matching contract; the
        // module id is concatenated because table names cannot be bound parameters.
        String query = "SELECT uc.id, contract.id FROM user_card_" + moduleId + " AS uc LEFT JOIN contract ON uc.cid = contract.id WHERE contract.id IS NULL";
        try (PreparedStatement ps = con.prepareStatement(query);
                        ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                ucids.add(rs.getInt(1));
            }
        }

        List<Integer> cpids = new ArrayList<>();
        query = "SELECT cp.id, contract.id FROM card_packet_" + moduleId + " AS cp LEFT JOIN contract ON cp.cid = contract.id WHERE contract.id IS NULL";
        try (PreparedStatement ps = con.prepareStatement(query);
                        ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                cpids.add(rs.getInt(1));
            }
        }

        // Skipping empty lists avoids a DELETE with an empty IN list, which SQL rejects.
        if (ucids.size() > 0)
        {
            System.out.println("remove " + ucids.size() + " garbage user_card_" + moduleId + "...");
            query = "DELETE FROM user_card_" + moduleId + " WHERE id IN (" + Utils.toString(ucids) + ")";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.executeUpdate();
            }
        }

        if (cpids.size() > 0)
        {
            System.out.println("remove " + cpids.size() + " garbage card_packet_" + moduleId + "...");
            query = "DELETE FROM card_packet_" + moduleId + " WHERE id IN (" + Utils.toString(cpids) + ")";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.executeUpdate();
            }
        }
    }

    /**
     * Builds city id → lowercased street title → {id, origin_title}; when two streets in a city
     * share a lowercased title, the first row read is kept, and the query has no ORDER BY to fix
     * which one.
     */
    public Map<Integer, Map<String, Map<String, Object>>> getBillingStreetMap() throws SQLException
    {
        Map<Integer, Map<String, Map<String, Object>>> result = new HashMap();
        String query = "SELECT id, title, cityid FROM address_street";
        try (PreparedStatement ps = con.prepareStatement(query);
                        ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                int cityId = rs.getInt("cityid");
                String title = rs.getString("title");
                int streetId = rs.getInt("id");
                Map<String, Map<String, Object>> streets = result.get(cityId);
                if (streets == null)
                {
                    streets = new HashMap<>();
                    result.put(cityId, streets);
                }
                Map<String, Object> map = streets.get(title.toLowerCase());
                if (map == null)
                {
                    map = new HashMap<>();
                    map.put("id", streetId);
                    map.put("origin_title", title);
                    streets.put(title.toLowerCase(), map);
                }
            }
        }
        return result;
    }

    /**
     * Lines are trimmed, which also drops a trailing carriage return, and split with limit -1 so
     * empty trailing fields survive; e.g. line "a;b" with regexp ";" and fields x, y, z gives x=a,
     * y=b, z=null, and surplus words are ignored.
     */
    public static List<Map<String, String>> loadTxtDB(String filePath,
            String charsetName, String splitRegexp, String... fields)
            throws UnsupportedEncodingException, IOException
    {
        List<Map<String, String>> result = new ArrayList<>();
        InputStream stream = null;
        StringBuffer strBuffer = new StringBuffer();
        try
        {
            stream = new FileInputStream(filePath);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int count = 0;
            byte[] buff = new byte[1024];
            while ((count = stream.read(buff, 0, 1024)) > 0)
            {
                bytes.write(buff, 0, count);
            }
            // decode at once so multi-byte characters are not split at buffer boundaries
            if (bytes.size() > 0)
            {
                strBuffer.append(bytes.toString(charsetName));
            }
        }
        finally
        {
            if (stream != null)
            {
                stream.close();
            }
        }

        // A final newline adds no row, but each blank line inside the file, and an empty file,
        // yields a row whose first field is "" and the rest null.
        String[] lines = strBuffer.toString().split("\n");
        for (String line : lines)
        {
            line = line.trim();
            Map<String, String> map = new HashMap<>();
            String[] words = line.split(splitRegexp, -1);
            int idx = 0;
            for (String fieldName : fields)
            {
                map.put(fieldName, idx < words.length ? words[idx++].trim()
                                : null);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Builds street id → house key → house id; callers must build keys with getHouseKey and the
     * same delim to match. A repeated key for a street keeps the last row read.
     */
    public Map<Integer, Map<String, Integer>> getBillingHouseMap(String delim) throws SQLException
    {
        Map<Integer, Map<String, Integer>> result = new HashMap<>();
        String query = "SELECT street_id, house, id, frac FROM address_house";
        try (PreparedStatement ps = con.prepareStatement(query);
                        ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                int steetId = rs.getInt(1);
                int house = rs.getInt(2);
                int houseId = rs.getInt(3);
                String frac = rs.getString(4);
                Map<String, Integer> houses = result.get(steetId);
                if (houses == null)
                {
                    houses = new HashMap<String, Integer>();
                    result.put(steetId, houses);
                }
                String key = getHouseKey(house, frac, delim);
                houses.put(key, houseId);
            }
        }
        return result;
    }

    /**
     * House 12, frac " A ", delim "/" gives "12/a"; a null or blank fraction gives just "12".
     */
    private static String getHouseKey(int house, String frac, String delim)
    {
        String result = String.valueOf(house);
        if (frac != null)
        {
            frac = frac.trim();
        }
        if (!Utils.isEmptyString(frac))
        {
            result = result + delim + frac.toLowerCase();
        }
        return result;
    }

    /**
     * Cities are keyed by lowercased title only, across all countries; the first row per title is
     * kept and later ones are reported on standard error.
     */
    public Map<String, Map<String, Object>> getBillingCityMap() throws SQLException
    {
        Map<String, Map<String, Object>> result = new HashMap();
        String query = "SELECT id, title FROM address_city";
        try (PreparedStatement ps = con.prepareStatement(query);
                        ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                String title = rs.getString("title");
                int cityId = rs.getInt("id");
                Map<String, Object> map = result.get(title.toLowerCase());
                if (map == null)
                {
                    map = new HashMap<>();
                    map.put("id", cityId);
                    map.put("origin_title", title);
                    result.put(title.toLowerCase(), map);
                }
                else
                {
                    System.err.println("dublicate city " + title);
                }
            }
        }
        return result;
    }

    /**
     * Here a repeated lowercased title silently replaces the earlier entry, so the last row read
     * wins.
     */
    public Map<String, Map<String, Object>> getBillingCountryMap() throws SQLException
    {
        Map<String, Map<String, Object>> countryMap = new HashMap<>();
        String query = "SELECT id, title FROM address_country";

        try (PreparedStatement ps = con.prepareStatement(query);
                        ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                Map<String, Object> map = new HashMap<>();
                int id = rs.getInt(1);
                String title = rs.getString(2);
                map.put("id", id);
                map.put("origin_title", title);
                countryMap.put(title.toLowerCase(), map);
            }
        }
        return countryMap;
    }

    /**
     * Creates from the pattern with a freshly generated password; the comment is written by a
     * second update, skipped when creation returns null or comment is null.
     */
    public Contract createContract(int pattern_id, String title, String comment, Date date1) throws Exception
    {
        String passwd = PswdGen.generatePassword(setup);
        ContractCreateData data = new ContractCreateData()
                .setPatternId(pattern_id)
                .setTitle(title)
                .setDateFrom(date1)
                .setPassword(passwd);
        Contract contract = contractDao.createFromPattern(data, true);
        if ((contract != null) && (comment != null))
        {
            contract.setComment(comment);
            contractDao.update(contract);
        }
        return contract;
    }

    /**
     * fast only sets the end date on the stored contract and saves it; otherwise closing goes
     * through the DAO's closeContract.
     */
    public void closeContract(int contractId, Date date, boolean fast) throws Exception
    {
        if (fast)
        {
            Contract contract = contractDao.get(contractId);
            contract.setDateTo(date);
            contractDao.update(contract);
        }
        else
        {
            contractDao.closeContract(contractId, 0, 0, date);
        }
    }

    /**
     * Uses only the first row matching parameter id, house id and flat; returns null when no row
     * matches or when the DAO cannot load the referenced contract, the latter also reported on
     * standard error.
     */
    public Contract findContract(int pid, int houseId, String flat) throws SQLException, BGException
    {
        Contract contract = null;
        String query = "SELECT cid FROM contract_parameter_type_2 WHERE pid=? AND hid=? AND flat=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, pid);
            ps.setInt(2, houseId);
            ps.setString(3, flat);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    int contractId = rs.getInt(1);
                    contract = contractDao.get(contractId);
                    if (contract == null)
                    {
                        System.err.println(
                                "error contract on contract_parameter_type_2.cid="
                                        + contractId);
                    }
                }
            }
        }
        return contract;
    }
}
