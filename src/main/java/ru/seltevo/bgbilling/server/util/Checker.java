/*
 * Runs a fixed series of consistency checks against the database and mails the combined text
 * report. The constructor first builds a pooled DataSource from server settings, then calls each
 * check in turn. Every check borrows its own connection from that shared pool and runs SQL over
 * contracts, either those whose titles match a regular expression or those meeting a fixed
 * condition. Each check returns one report section that lists numbered offending contract titles,
 * an error message, or OK. The report is then handed to MailMsg, and a send failure is only
 * logged. main just constructs the object, so construction runs the whole job.
 */
package ru.seltevo.bgbilling.server.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;

public class Checker
    extends BGLogger {

    /**
     * Pool fallbacks that getDataSource uses when db.minIdle, db.maxIdle or db.maxActive is absent
     * from the settings.
     */
    private static final int MIN_IDLE_DEFAULT = 1;

    private static final int MAX_IDLE_DEFAULT = 20;

    private static final int MAX_ACTIVE_DEFAULT = 300;

    /**
     * Keys under which the database credentials are passed to the JDBC driver through Properties.
     */
    private static final String PROPERTY_USER = "user";

    private static final String PROPERTY_PASSWORD = "password";

    /**
     * Shared pool for every check. It is set once in the constructor before any check runs, and it
     * stays null if pool setup failed.
     */
    private DataSource dataSource = null;

    public Checker()
        throws BGException {

        // Settings are read first because both the pool and MailMsg take them, and every check
        // below depends on dataSource already being assigned.
        DefaultServerSetup setup = new DefaultServerSetup("data.data");
        dataSource = getDataSource(setup);

        // Sections are appended in call order, so the mailed report follows the order of these
        // calls.
        StringBuilder result = new StringBuilder();

        result.append(checkContractCheckFlag());
        result.append(checkContractPatternCommentId());
        // Module lists are comma-separated ids. Each mask is a REGEXP prefix match on the contract
        // title, so ^DU covers every title starting with DU.
        result.append(checkContractModule("^DU", "6,10,17"));
        result.append(checkContractModule("^DF", "3,4,5,6,17"));
        result.append(checkContractModule("^HU", "6,10,17"));
        result.append(checkContractModule("^HF", "3,4,5,6,17"));
        result.append(checkContractParamGroupIdByContractMask("^DF", 5));
        result.append(checkContractParamGroupIdByContractMask("^HF", 2));
        result.append(checkContractParamGroupIdByContractMask("^DU", 4));
        result.append(checkContractParamGroupIdByContractMask("^HU", 3));
        result.append(checkHelpdfeskModeByContractMask("^BS", "package"));
        result.append(checkHelpdfeskModeByContractMask("^B[0-9]+", "off"));
        result.append(checkHelpdfeskModeByContractMask("^[DH]", "on"));
        // Only titles starting with HF or HU get the balance check, with a threshold of 0.
        result.append(checkBalanceByContractMask("^H[FU]", 0));

        // Mailing errors are caught and logged so that the constructor still completes when the
        // report cannot be sent.
        try {
            new MailMsg(setup).sendMessage(new MailData("seltevo.checker").setRecipients("admin@checker.example").
                                                                         setSubject("BILLING CHECKER").addTextPart("text", result.toString()));
        } catch (Exception e) {
            logError(e);
        }
    }

    private String checkContractCheckFlag() {

        // A check whose query fails is logged and reported as an error instead of OK.
        StringBuilder result = new StringBuilder("\n" + "Проверка флага СКРЫТЫЙ для договоров закрытых на текущую дату...\t");
        // count numbers the listed titles as 1), 2), and so on. It also serves as the status: 0
        // means nothing was found and -1 means the query failed.
        int count = 0;

        try (Connection con = dataSource.getConnection()) {
            Statement st = con.createStatement();

            // Selects contracts with del=1 whose date2 is unset or still in the future; isNull is
            // the MySQL function form of the null test.
            String query = "SELECT title, del, date1, date2 FROM contract WHERE del=1 AND ( isNull(date2) OR date2>now() )";
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    result.append("\n\t");
                    count++;
                    result.append(count);
                    result.append(") ");
                    result.append(rs.getString("title"));
                }
            }

            st.close();
        } catch (SQLException e) {
            logError(e);
            result.append("\n\tОШИБКА: ").append(e.getMessage()).append("\n");
            // Setting -1 keeps the OK marker off a section that already carries an error message.
            count = -1;
        }

        // OK is appended only when nothing was listed and the query succeeded, so the section ends
        // with offenders, an error, or OK.
        if (count == 0) {
            result.append("OK\n");
        }

        return result.toString();
    }

    private String checkContractPatternCommentId() {

        StringBuilder result = new StringBuilder("\n" + "Проверка \"код шаблона комментария в договоре == 0\"...\t");
        int count = 0;

        try (Connection con = dataSource.getConnection()) {
            Statement st = con.createStatement();

            // Lists every contract whose title_pattern_id is 0; this check applies no title mask.
            String query = "SELECT title FROM contract WHERE title_pattern_id=0";
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    result.append("\n\t");
                    count++;
                    result.append(count);
                    result.append(") ");
                    result.append(rs.getString("title"));
                }
            }

            st.close();
        } catch (SQLException e) {
            logError(e);
            result.append("\n\tОШИБКА: ").append(e.getMessage()).append("\n");
            count = -1;
        }

        if (count == 0) {
            result.append("OK\n");
        }

        return result.toString();
    }

    private String checkContractModule(String contractMask, String moduleIds)
        throws BGException {

        StringBuilder result = new StringBuilder("\n" + "Проверка соответствия списка модулей (" + moduleIds + ") по шаблону договора (" + contractMask + ")...\t");
        int count = 0;

        Connection con = null;
        try {
            // Required ids are parsed before a connection is taken. Entries are trimmed, so "3, 4"
            // yields the same set as "3,4".
            Set<Integer> moduleSet = new HashSet<>();
            for (String moduleId : moduleIds.split(",")) {
                moduleSet.add(Integer.parseInt(moduleId.trim()));
            }

            // This connection is closed in finally through ServerUtils rather than by
            // try-with-resources, and the same connection is given to ContractModuleDao.
            con = dataSource.getConnection();

            ContractModuleDao manager = new ContractModuleDao(con);

            String query = "SELECT id, title FROM contract WHERE title REGEXP ?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, contractMask);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // One lookup runs per matching contract. For example, required {6,10,17}
                    // checked against a contract holding {6,17,20} sets both flags, because 10 is
                    // missing and 20 is extra, so the line ends with both tags.
                    Set<Integer> contractModuleSet = manager.getContractModuleSet(rs.getInt("id"));
                    boolean hasMissingModules = false;
                    // Missing: some required module is absent from the contract; extra (below): the
                    // contract has a module outside the list. Both can be set and both tags are
                    // printed.
                    for (int moduleId : moduleSet) {
                        if (!contractModuleSet.contains(moduleId)) {
                            hasMissingModules = true;
                            break;
                        }
                    }

                    boolean hasExtraModules = false;
                    for (int moduleId : contractModuleSet) {
                        if (!moduleSet.contains(moduleId)) {
                            hasExtraModules = true;
                            break;
                        }
                    }

                    if (hasMissingModules || hasExtraModules) {
                        result.append("\n\t");
                        count++;
                        result.append(count);
                        result.append(") ");
                        result.append(rs.getString("title"));
                        if (hasMissingModules) {
                            result.append(" [не все модули]");
                        }
                        if (hasExtraModules) {
                            result.append(" [лишние модули]");
                        }
                    }
                }
            }

            ps.close();
        } catch (SQLException e) {
            logError(e);
            result.append("\n\tОШИБКА: ").append(e.getMessage()).append("\n");
            count = -1;
        } finally {
            ServerUtils.closeConnection(con);
        }

        if (count == 0) {
            result.append("OK\n");
        }

        return result.toString();
    }

    private String checkContractParamGroupIdByContractMask(String contractMask, int paramGroupId) {

        StringBuilder result = new StringBuilder("\n" + "Проверка соответствия группы параметров (" + paramGroupId + ") по шаблону договора (" + contractMask + ")...\t");
        int count = 0;

        try (Connection con = dataSource.getConnection()) {
            // pgid is read by position below, so it must stay the first selected column.
            String query = "SELECT pgid, title FROM contract WHERE title REGEXP ?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, contractMask);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getInt yields 0 for a NULL pgid, so such a contract is listed unless the
                    // expected group is 0.
                    if (rs.getInt(1) != paramGroupId) {
                        result.append("\n\t");
                        count++;
                        result.append(count);
                        result.append(") ");
                        result.append(rs.getString("title"));
                    }
                }
            }

            ps.close();
        } catch (SQLException e) {
            logError(e);
            result.append("\n\tОШИБКА: ").append(e.getMessage()).append("\n");
            count = -1;
        }

        if (count == 0) {
            result.append("OK\n");
        }

        return result.toString();
    }

    private String checkHelpdfeskModeByContractMask(String contractMask, String helpdeskMode) {

        StringBuilder result = new StringBuilder("\n" + "Проверка соответствия режима helpdesk (" + helpdeskMode + ") по шаблону договора (" + contractMask + ")...\t");
        int count = 0;

        try (Connection con = dataSource.getConnection()) {
            // The LEFT JOIN keeps contracts that have no mode.id row; their value is NULL, so they
            // are listed as mismatches.
            String query = "SELECT title, value FROM contract AS c " +
                           "LEFT JOIN helpdesk_param_13 AS p ON c.id=p.cid AND p.name='mode.id' " +
                           "WHERE c.title REGEXP ?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, contractMask);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String value = rs.getString("value");
                    // The comparison is exact and case-sensitive, so a stored "On" does not match
                    // "on".
                    if (value == null || !helpdeskMode.equals(value)) {
                        result.append("\n\t");
                        count++;
                        result.append(count);
                        result.append(") ");
                        result.append(rs.getString("title"));
                    }
                }
            }

            ps.close();
        } catch (SQLException e) {
            logError(e);
            result.append("\n\tОШИБКА: ").append(e.getMessage()).append("\n");
            count = -1;
        }

        if (count == 0) {
            result.append("OK\n");
        }

        return result.toString();
    }

    private String checkBalanceByContractMask(String contractMask, int summa) {

        StringBuilder result = new StringBuilder("\n" + "Проверка договоров у которых баланс меньше - " + summa + " по шаблону договора (" + contractMask + ")...\t");
        int count = 0;

        Connection con = null;
        // Sums the balances of listed contracts only; a contract listed without a balance row adds
        // nothing.
        BigDecimal summaBalance = BigDecimal.ZERO;
        try {
            String query = null;

            con = dataSource.getConnection();

            // Picks the most recent month's row, because yy*12+mm turns year and month into one
            // month index. For example, year 10 month 3 gives 123 and outranks year 9 month 12 at
            // 120.
            query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? ORDER BY yy*12+mm DESC LIMIT 1";
            // Prepared once and re-bound for each contract in the loop below.
            PreparedStatement psBalance = con.prepareStatement(query);

            // Only contracts whose date2 is unset or in the future are checked.
            query = "SELECT id, title FROM contract WHERE title REGEXP ? AND ( date2 is null OR date2>now() )";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, contractMask);

            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {
                    BigDecimal balance = null;

                    int contractId = rs.getInt("id");

                    psBalance.setInt(1, contractId);
                    // With LIMIT 1 this loop reads at most one row, and balance stays null when
                    // the contract has no balance rows.
                    ResultSet rsBalance = psBalance.executeQuery();
                    while (rsBalance.next()) {
                        balance = rsBalance.getBigDecimal(1);
                    }
                    rsBalance.close();

                    // A missing balance row counts as failing. With summa 0, balances -150 and
                    // -20.5 are listed with their amounts, while 0 and 35 are not.
                    if (balance == null || balance.intValue() < summa) {
                        result.append("\n\t");
                        count++;
                        result.append(count);
                        result.append(") ");
                        result.append(rs.getString("title"));
                        if (balance != null) {
                            result.append(" [");
                            result.append(balance.toPlainString());
                            result.append("]");
                            summaBalance = summaBalance.add(balance);
                        }
                    }
                }
            }

            ps.close();
            psBalance.close();
        } catch (SQLException e) {
            logError(e);
            result.append("\n\tОШИБКА: ").append(e.getMessage()).append("\n");
            count = -1;
        } finally {
            ServerUtils.closeConnection(con);
        }

        if (count == 0) {
            result.append("OK\n");
        } else if (count > 0) {
            result.append("\n" + "Итого: ");
            result.append(summaBalance.toPlainString());
        }

        return result.toString();
    }

    /**
     * Builds a DBCP2 pool from the db.* settings. The driver class is loaded by reflection,
     * connections come from DriverManager with the credentials in Properties, and each borrowed
     * connection is validated with SELECT 1. Any exception is logged and null is returned.
     */
    public final DataSource getDataSource(DefaultServerSetup setup) {

        PoolingDataSource source = null;

        final String dbDriver = setup.get("db.driver", null);
        final String dbURL = setup.get("db.url", null);
        final String dbUser = setup.get("db.user", null);
        final String dbPswd = setup.get("db.pswd", null);

        final int minIdle = setup.getInt("db.minIdle", MIN_IDLE_DEFAULT);
        final int maxIdle = setup.getInt("db.maxIdle", MAX_IDLE_DEFAULT);
        final int maxActive = setup.getInt("db.maxActive", MAX_ACTIVE_DEFAULT);

        final Properties properties = new Properties();
        setDataSourceProperty(properties, PROPERTY_USER, dbUser);
        setDataSourceProperty(properties, PROPERTY_PASSWORD, dbPswd);

        final boolean testOnBorrow = true;
        final boolean testOnReturn = false;

        try {
            // Loading and instantiating the driver class registers it with DriverManager before
            // the connection factory needs it.
            Class.forName(dbDriver).getConstructor().newInstance();

            ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dbURL, properties);
            // The null argument is the JMX object name, so the factory is not registered for
            // monitoring.
            PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
            // setPool below links the factory back to this pool; both links are needed to create
            // connections.
            GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(poolableConnectionFactory);
            connectionPool.setMinIdle(minIdle);
            connectionPool.setMaxIdle(maxIdle);
            // db.maxActive maps onto the pool's total connection limit, counting idle and borrowed
            // connections together.
            connectionPool.setMaxTotal(maxActive);
            // Validation runs on borrow only, using the query set on the factory below.
            connectionPool.setTestOnBorrow(testOnBorrow);
            connectionPool.setTestOnReturn(testOnReturn);

            // Auto-commit is on, so each check's queries run without an explicit transaction.
            poolableConnectionFactory.setDefaultAutoCommit(true);
            poolableConnectionFactory.setDefaultReadOnly(false);
            poolableConnectionFactory.setValidationQuery("SELECT 1");
            poolableConnectionFactory.setPool(connectionPool);

            source = new PoolingDataSource(connectionPool);
        } catch (Exception e) {
            logError(e);
        }

        return source;
    }

    /**
     * Null values are skipped because Properties, being a Hashtable, rejects null with a
     * NullPointerException. An unset user or password is therefore simply not passed to the
     * driver.
     */
    private static final void setDataSourceProperty(Properties properties, String key, String value) {
        if (key != null && value != null) {
            properties.setProperty(key, value);
        }
    }

    /**
     * All work happens in the constructor, so creating the instance runs every check and sends the
     * report.
     */
    public static void main(String[] args)
        throws Exception {

        new Checker();
    }
}
