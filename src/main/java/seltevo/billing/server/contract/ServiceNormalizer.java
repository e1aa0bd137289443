/*
 * One-shot migration run entirely from the constructor on the given connection. fillContractModule
 * first records in contract_module each contract and module pair implied by contract_service rows.
 * fillNpayServiceObject then copies the contract_service rows of npay modules into each module's
 * npay_service_object table. main builds a connection from Setup and runs both steps; rerunning
 * skips pairs and rows already linked.
 */
package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Класс переноса данных из таблицы contract_service в таблицы npay_service_object_<mid> и contract_module.
 */
public class ServiceNormalizer
{

    private Connection con;

    /**
     * Both steps run immediately, in this order; the connection is kept in a field only for their
     * use.
     */
    public ServiceNormalizer(Connection con) throws SQLException
    {
        this.con = con;
        fillContractModule();
        fillNpayServiceObject();
    }

    private void fillContractModule() throws SQLException
    {
        System.out.println("Filling contract_module from contract_service..");
        String query = "INSERT INTO contract_module (cid, mid) VALUES (?,?)";
        PreparedStatement psInsert = con.prepareStatement(query);

        // The left join with "cid is null" keeps only pairs not yet in contract_module, and
        // DISTINCT collapses several services of one module on the same contract into one insert.
        query = "SELECT DISTINCT contract_service.cid, service.mid FROM contract_service "
                + "INNER JOIN service ON contract_service.sid=service.id "
                + "LEFT JOIN contract_module ON service.mid=contract_module.mid AND contract_service.cid=contract_module.cid "
                + "WHERE contract_module.cid is null ";
        PreparedStatement ps = con.prepareStatement(query);
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                psInsert.setInt(1, rs.getInt(1));
                psInsert.setInt(2, rs.getInt(2));
                psInsert.executeUpdate();
            }
        }
        ps.close();
        psInsert.close();
    }

    private void fillNpayServiceObject() throws SQLException
    {
        System.out.println("Filling npay_service_object_<mid> from contract_service...");
        String query = null;
        PreparedStatement ps = null;
        Map<Integer, Set<Integer>> npayServices = new HashMap<>();
        int lastMid = 0;
        Set<Integer> lastSet = null;
        // Rows come ordered by mid so all services of a module arrive together; a new set is
        // started and stored whenever mid changes, e.g. rows (5,1),(5,2),(7,3) give {5=[1,2],
        // 7=[3]}.
        query = "SELECT service.mid, service.id FROM service "
                + "INNER JOIN module ON service.mid=module.id AND module.name='npay' ORDER BY mid";
        ps = con.prepareStatement(query);
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int moduleId = rs.getInt(1);
                int sid = rs.getInt(2);
                if (moduleId != lastMid) {
                    lastSet = new HashSet<>();
                    npayServices.put(moduleId, lastSet);
                    lastMid = moduleId;
                    System.out.println("mid=" + moduleId);
                }
                lastSet.add(sid);
            }
        }
        ps.close();

        for (Map.Entry<Integer, Set<Integer>> me : npayServices.entrySet()) {
            int moduleId = me.getKey();
            // The service id set rendered by Utils.toString is spliced into the IN clause below; a
            // blank result skips the module.
            String services = Utils.toString(me.getValue());
            if (Utils.notBlankString(services)) {

                String tableName = "npay_service_object_" + moduleId;
                // col is always written as 1, and csid links the new row back to its
                // contract_service id, which the join below matches on.
                query = "INSERT INTO " + tableName + " (cid, sid, date1, date2, col, emid, eid, comment, csid)"
                        + " VALUES  (?, ?, ?, ?, 1, ?, ?, ?, ?)";

                PreparedStatement psInsert = con.prepareStatement(query);

                // Parameters 1 to 7 mean the same as in the insert, so one block below fills
                // either statement; only parameter 8 differs.
                query = "UPDATE " + tableName + " SET cid=?, sid=?, date1=?, date2=?, emid=?, eid=?, comment=?"
                        + " WHERE id=?";

                PreparedStatement psUpdate = con.prepareStatement(query);

                // The left join on csid pairs each contract_service row with the row it was
                // already copied to, if any.
                query = "SELECT cs.cid, cs.sid, cs.date1, cs.date2, cs.comment, nso.sid, nso.col, cs.emid, cs.eid, nso.id, cs.id "
                        + "FROM contract_service AS cs LEFT JOIN " + tableName + " AS nso ON cs.id=nso.csid "
                        + "WHERE cs.sid IN (" + services + ")";
                ps = con.prepareStatement(query);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int contractId = rs.getInt(1);
                        int sid = rs.getInt(2);
                        Date date1 = rs.getDate(3);
                        Date date2 = rs.getDate(4);
                        String comment = rs.getString(5);
                        int nsoSid = rs.getInt(6);
                        // col is read as an object so a missing joined row shows up as null rather
                        // than 0.
                        Integer nsoCol = (Integer) rs.getObject(7);
                        int emid = rs.getInt(8);
                        int eid = rs.getInt(9);
                        int nsoId = rs.getInt(10);
                        int csId = rs.getInt(11);

                        PreparedStatement psCorrect = null;
                        // No linked row means insert with csid as parameter 8; a linked row whose
                        // sid reads as 0 is rewritten in place by its id; any other linked row is
                        // skipped, so reruns do not duplicate.
                        if (nsoCol == null) {
                            psCorrect = psInsert;
                            psCorrect.setInt(8, csId);
                        } else if (nsoSid == 0) {
                            psCorrect = psUpdate;
                            psCorrect.setInt(8, nsoId);
                        }

                        if (psCorrect != null) {
                            psCorrect.setInt(1, contractId);
                            psCorrect.setInt(2, sid);
                            psCorrect.setDate(3, TimeUtils.convertDateToSqlDate(date1));
                            psCorrect.setDate(4, TimeUtils.convertDateToSqlDate(date2));
                            psCorrect.setInt(5, emid);
                            psCorrect.setInt(6, eid);
                            psCorrect.setString(7, comment);
                            psCorrect.executeUpdate();
                        }
                    }
                }
                ps.close();
                psInsert.close();
                psUpdate.close();
            }
        }
    }

    public static void main(String[] args)
    {
        // Reads connection settings through Setup and runs the migration once; errors are only
        // printed.
        Setup setup = new Setup("data", "data");
        try {
            new ServiceNormalizer(setup.getDBConnection());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
