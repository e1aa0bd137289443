/*
 * Migration that, from its constructor, inserts into contract_pattern_modules each pattern and
 * module pair implied by contract_pattern_services and not yet recorded; main runs it on a
 * connection built from Setup.
 */
package seltevo.billing.server.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс переноса данных из таблицы contract_pattern_services в таблицу contract_pattern_modules.
 */
public class ServicePatternNormalizer
{

    private Connection con;

    public ServicePatternNormalizer(Connection con) throws SQLException
    {
        this.con = con;
        fillPatternModule();
    }

    private void fillPatternModule() throws SQLException
    {
        String query = "INSERT INTO contract_pattern_modules (pid, mid) VALUES (?,?)";
        try (PreparedStatement psInsert = con.prepareStatement(query)) {
            // Grouping by pattern and module collapses several services of one module into one
            // row, and HAVING on the left-joined pid keeps only groups with no existing
            // contract_pattern_modules row, so reruns insert nothing twice.
            query = "SELECT contract_pattern_services.pid, service.mid, contract_pattern_modules.pid "
                    + "FROM contract_pattern_services "
                    + "INNER JOIN service ON contract_pattern_services.sid=service.id "
                    + "LEFT JOIN contract_pattern_modules ON service.mid=contract_pattern_modules.mid AND contract_pattern_services.pid=contract_pattern_modules.pid "                    
                    + "GROUP BY contract_pattern_services.pid, service.mid "
                    + "HAVING contract_pattern_modules.pid IS NULL ";
            try (PreparedStatement ps = con.prepareStatement(query);
                    ResultSet rs = ps.executeQuery();) 
            {
                while (rs.next()) {
                    psInsert.setInt(1, rs.getInt(1));
                    psInsert.setInt(2, rs.getInt(2));
                    psInsert.executeUpdate();
                }
            }
        }
    }

    public static void main(String[] args)
    {
        Setup setup = new Setup("data", "data");
        try {
            new ServicePatternNormalizer(setup.getDBConnection());
        } catch (SQLException ex) {
            ex.printStackTrace();
        } 
    }
}
