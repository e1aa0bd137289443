/*
 * Records dynamic IP address assignments for one module, each row holding a resource, a
 * connection, an address, a time span and the subscriber. occupie inserts an open row with timeTo
 * unset and returns its generated id, free closes a matching open row by setting timeTo, and
 * listRuntime lists the addresses still open for a resource. checkTables creates the main table on
 * first use and seeds it from active connections. When free is called with a connectionId
 * divisible by 100, it queues a job on a single background thread that moves closed rows into
 * per-month archive tables.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.inet.IpAddress;

public class IpResourceDynSubscriptionDao extends AbstractDaoConstant
{
    public IpResourceDynSubscriptionDao(Connection con, int moduleId) {
        super(con, "inv_ip_resource_subscription_dyn", moduleId);
    }

    /**
     * Creates a monthly archive table with the same columns as the main table except connectionId;
     * IF NOT EXISTS makes a repeated call do nothing.
     */
    private static void createTable(Connection con, String tableName) throws SQLException
    {
        try(Statement stmt = con.createStatement()) {
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS `"+tableName+"` (" +
                    "\t\t  `id` bigint NOT NULL AUTO_INCREMENT," +
                    "\t\t  `ipResourceId` int(11) NOT NULL," +
                    "\t\t  `address` varbinary(24) NOT NULL," +
                    "\t\t  `timeFrom` datetime NOT NULL," +
                    "\t\t  `timeTo` datetime," +
                    "\t\t  `subscriberId` int(11) NOT NULL," +
                    "\t\t  `subscriberType` int(11) NOT NULL," +
                    "\t\t  `subscriberTitle` varchar(150) NOT NULL," +
                    "\t\t  PRIMARY KEY (`id`)," +
                    "\t\t  KEY `ip` (`ipResourceId`,`address`) ," +
                    "\t\t  KEY `period` (`timeFrom`,`timeTo`) ," +
                    "\t\t  KEY `subscriber` (`subscriberId`)" +
                    ")");
        }
    }

    public long occupie(int ipResourceId, long connectionId, byte[] address, Date timeFrom, int subscriberType, int subscriberId, String subscriberTitle) throws SQLException
    {
        if (!ServerUtils.tableExists(con, tableName)) {
            checkTables(con, moduleId);
        }

        String query = "INSERT INTO " + tableName + " SET ipResourceId=?, connectionId=?, address=?, timeFrom=?, subscriberType=?, subscriberId=?, subscriberTitle=?";
        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            ps.setInt(1, ipResourceId);
            ps.setLong(2, connectionId);
            ps.setBytes(3, address);
            ps.setTimestamp(4, TimeUtils.convertDateToTimestamp(timeFrom));
            ps.setInt(5, subscriberType);
            ps.setInt(6, subscriberId);
            ps.setString(7, subscriberTitle);
            ps.executeUpdate();
            return ServerUtils.lastInsertLongId(ps);
        }
    }


    /**
     * One worker thread shared by every instance, so archive moves queued by free run one at a
     * time in the order they were submitted.
     */
    private final static ExecutorService SERVICE = Executors.newFixedThreadPool(1);

    public long free(final int ipResourceId, final long connectionId, byte[] address, Date timeTo, int subscriberType, int subscriberId) throws BGException
    {
        // The guard skips the address formatting work when debug logging is off.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("free: connectionId={}; address={}", connectionId, IpAddress.toString(address));
        }

        // Example: connectionId 4200 queues a move and 4201 does not. The job opens its own pooled
        // connection with manual commits, so it shares neither this DAO's connection nor its
        // transaction, and its SQL errors are only logged.
        if ((connectionId % 100) == 0) {
            SERVICE.execute(new Runnable() {
                @Override
                public void run()
                {
                    try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
                        con.setAutoCommit(false);
                        getLogger().debug("Move old from inv_ip_resource_subscription_dyn_" + moduleId);
                        move(con, moduleId, tableName);
                        con.commit();
                        getLogger().debug("End move old from inv_ip_resource_subscription_dyn_" + moduleId);
                    } catch (SQLException ex) {
                        BGLogger.error(ex);
                    }
                }
            });
        }

        // Ищется запись по подключению, по ip-ресурсу, по адресу и по подписчику, в которых поле timeTo не установлено
        String querySelect = "SELECT id " +
                "FROM " + tableName + " " +
                "WHERE connectionId=? AND subscriberId=? AND subscriberType=? AND ipResourceId=? " +
                    "AND timeTo IS NULL AND address=?";
        String queryUpdate = "UPDATE " + tableName + " SET timeTo=? WHERE id=?";
        // Stays 0 when nothing matches, and 0 is then returned; real ids start at 2 because
        // checkTables sets AUTO_INCREMENT=2.
        long subscriptionId = 0;
        try {
            try(PreparedStatement psSelect = con.prepareStatement(querySelect);
                PreparedStatement psUpdate = con.prepareStatement(queryUpdate))
            {
                int index = 1;
                psSelect.setLong(index++, connectionId);
                psSelect.setInt(index++, subscriberId);
                psSelect.setInt(index++, subscriberType);
                psSelect.setInt(index++, ipResourceId);
                psSelect.setBytes(index++, address);

                try (ResultSet rs = psSelect.executeQuery()) {
                    // If several open rows match, the loop keeps the id of the last one returned
                    // and only that row gets timeTo.
                    while (rs.next()) {
                        subscriptionId = rs.getLong(1);
                    }
                }

                if (subscriptionId>0) {
                    // Если записи по подключению найдены, то обновляем timeTo на актуальное
                    psUpdate.setTimestamp(1, TimeUtils.convertDateToTimestamp(timeTo));
                    psUpdate.setLong(2, subscriptionId);
                    psUpdate.executeUpdate();
                } else {
                    getLogger().info("Records not found for connectionId: {} and ipResourceId: {}", connectionId, ipResourceId);
                }
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("free: return subscriptionId={}", subscriptionId);
                }
            }
            // Returns the closed subscription id, or 0 when no open row matched; SQL errors are
            // rethrown wrapped in BGException.
            return subscriptionId;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Only open subscriptions are listed, with id and address, and the third constructor argument
     * is passed as null.
     */
    public List<IpResourceSubscriptionRuntime> listRuntime(int ipResourceId) throws BGException
    {
        List<IpResourceSubscriptionRuntime> result = new ArrayList<IpResourceSubscriptionRuntime>(100);
        // A NULL timeTo marks a subscription that free has not yet closed.
        String query = "SELECT id, address FROM " + tableName + " WHERE ipResourceId=? AND timeTo IS NULL";
        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, ipResourceId);
            try(ResultSet rs = ps.executeQuery())
            {
                while (rs.next()) {
                    IpResourceSubscriptionRuntime subscription = new IpResourceSubscriptionRuntime(rs.getInt(1), rs.getBytes(2), null);
                    result.add(subscription);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Static so occupie can call it with just a connection and module id. It returns at once when
     * the table exists; otherwise it creates the table and copies in the current active
     * connections. Errors of any kind are logged rather than thrown.
     */
    public static void checkTables(Connection con, int moduleId)
    {
        try{
            String tableName = ServerUtils.getModuleTableName("inv_ip_resource_subscription_dyn", moduleId);
            if (ServerUtils.tableExists(con, tableName)) {
                return;
            }
            Statement stmt=con.createStatement();
            stmt.executeUpdate("CREATE TABLE `"+tableName+"` ("+
                    " `id` bigint(11) NOT NULL AUTO_INCREMENT," +
                    " `ipResourceId` int(11) NOT NULL," +
                    " `connectionId` bigint NOT NULL," +
                    " `address` varbinary(24) NOT NULL," +
                    " `timeFrom` datetime NOT NULL," +
                    " `timeTo` datetime DEFAULT NULL," +
                    " `subscriberId` int(11) NOT NULL," +
                    " `subscriberType` int(11) NOT NULL," +
                    " `subscriberTitle` varchar(150) NOT NULL," +
                    " PRIMARY KEY (`id`)," +
                    " KEY `connectionId` (`connectionId`)," +
                    " KEY `ip` (`ipResourceId`,`address`)," +
                    " KEY `period` (`timeFrom`,`timeTo`)," +
                    " KEY `subscriber` (`subscriberId`)" +
                    " ) AUTO_INCREMENT=2");
            // Seeds open rows from inet connections with status 1 or 2 whose service exists and
            // whose address does not come from the service's own resource: the service has no
            // resource, a different resource, or an address that differs from addressFrom and lies
            // outside addressFrom..addressTo or has no addressTo. The contract id is written as
            // subscriber id and title, with subscriberType -1.
            stmt.executeUpdate("INSERT INTO " + tableName + " (ipResourceId, connectionId, address, timeFrom, timeTo, subscriberId, subscriberType, subscriberTitle) " +
                    "SELECT c.ipResourceId, c.id, c.ipAddress, c.connectionStart, NULL, s.contractId, -1, s.contractId " +
                    "FROM inet_connection_" + moduleId + " as c LEFT JOIN inet_serv_" + moduleId + " as s ON s.id=c.servId " +
                    "WHERE c.status IN (1,2) AND s.id IS NOT NULL AND ( s.ipResourceId<=0 OR s.ipResourceId!=c.ipResourceId OR (s.addressFrom!=c.ipAddress AND (s.addressTo IS NULL OR (s.addressFrom>c.ipAddress OR s.addressTo<c.ipAddress)) ) )");
        }catch (Exception ex) {
            BGLogger.error(ex);
        }
    }

    /**
     * Runs on the background connection with autocommit off. It reads closed rows newest first,
     * copies each into the month table chosen by its timeFrom, deletes it from the main table once
     * the copy succeeds, and commits after every row, so rows already moved stay moved if a later
     * one fails.
     */
    private void move(final Connection con, final int moduleId, final String coreTableName) throws SQLException
    {
        // Holds one insert statement per month table name so each is prepared only once per run.
        Map<String, PreparedStatement> map = new HashMap<String, PreparedStatement>();

        String queryDelete = "DELETE FROM " + coreTableName + " WHERE id=?";
        try(PreparedStatement deletePs = con.prepareStatement(queryDelete);
            Statement stmt = con.createStatement())
        {
            int count = 0;
                // Descending id order puts the most recent closed row first, and the loop below
                // leaves that one row in the main table.
                String querySelect = "SELECT id, timeFrom FROM " + coreTableName + " WHERE timeTo IS NOT NULL ORDER BY id DESC";
            try(ResultSet rs = stmt.executeQuery(querySelect))
            {
                int num = 0;
                    while (rs.next()) {
                    if (num++ == 0) { continue; } // пропускаем первую запись - она самая свежая

                    long id = rs.getLong(1);
                    Date timeFrom = TimeUtils.convertTimestampToDate(rs.getTimestamp(2));

                    // The month comes from timeFrom, not timeTo, so a row opened in one month and
                    // closed in the next goes to the first month's table.
                    String tableName = ServerUtils.getModuleMonthTableName("inv_ip_resource_subscription_dyn", timeFrom, moduleId);
                    // A missing month table is created and committed before any insert is prepared
                    // against it.
                    if (!ServerUtils.tableExists(con, tableName)) {
                        createTable(con, tableName);
                        con.commit();
                    }

                    PreparedStatement ps = map.get(tableName);
                    if (ps == null) {
                        ps = con.prepareStatement("INSERT INTO " + tableName + " (ipResourceId, address, timeFrom, timeTo, subscriberId, subscriberType, subscriberTitle) " +
                                "SELECT ipResourceId, address, timeFrom, timeTo, subscriberId, subscriberType, subscriberTitle " +
                                "FROM " + coreTableName + " WHERE id=?");
                        map.put(tableName, ps);
                    }
                    ps.setLong(1, id);
                    // The delete runs only when the copy reported at least one inserted row, so a
                    // row is not removed from the main table without its copy.
                    if(ps.executeUpdate()>0) {
                        deletePs.setLong(1, id);
                        deletePs.executeUpdate();
                    }

                    con.commit();
                    count++;
                    // Yields between rows so other threads get CPU time while a large backlog is
                    // moved.
                    Thread.yield();
                }
            }
            getLogger().info("Moved {} old IP-resource subscription records", count);
        } // try deletePs, stmt

        for(PreparedStatement ps : map.values()) {
            ps.close();
        }
    }
}
