/*
 * Moves phone-type contract parameters out of contract_parameter_type_9 and its log into three new
 * tables: one row per parameter value, one row per non-empty phone slot, and one log row per
 * history entry. The constructor reads the "data.data" setup, builds a pooled DataSource from it
 * and runs the conversion at once, so main only has to create an instance. The conversion creates
 * the target tables, checks the source table, clears the targets, copies current rows, copies
 * history rows and only then renames both source tables.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class ContractParameterPhoneConvertor extends BGLogger
{
    /**
     * Pool sizes used when db.minIdle, db.maxIdle or db.maxActive are missing from the setup.
     */
    private static final int MIN_IDLE_DEFAULT = 1;
    private static final int MAX_IDLE_DEFAULT = 20;
    private static final int MAX_ACTIVE_DEFAULT = 300;

    private static final String PROPERTY_USER = "user";
    private static final String PROPERTY_PASSWORD = "password";

    private DataSource dataSource = null;

    public ContractParameterPhoneConvertor()
    {
        // The setup file supplies the db.* keys read by getDataSource.
        DefaultServerSetup setup = new DefaultServerSetup("data.data");

        dataSource = getDataSource( setup );

        // Runs in the constructor, so the pool must be built first; if getDataSource logged an
        // error and returned null, there is no pool to take a connection from.
        convert();
    }

    public static void main( String[] args )
    {
        new ContractParameterPhoneConvertor();
    }

    private void convert()
    {
        try (Connection con = dataSource.getConnection())
        {
            PreparedStatement selectCurrentPs = null;

            PreparedStatement insertCurrentPs = null;
            PreparedStatement insertCurrentItemPs = null;

            PreparedStatement selectHistoryPs = null;

            PreparedStatement insertHistoryPs = null;

            Statement st = con.createStatement();
            // The CREATE statements use IF NOT EXISTS, so a second run keeps the existing tables
            // and relies on the DELETEs below to empty them.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone ("
                    + " pid int(11) NOT NULL,"
                    + " cid int(11) NOT NULL,"
                    + " value varchar(255) NOT NULL,"
                    + " PRIMARY KEY (`pid`,`cid`)"
                    + " )");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_item ("
                    + " `pid` int(11) NOT NULL,"
                    + " `cid` int(11) NOT NULL,"
                    + " `n` tinyint(4) NOT NULL,"
                    + " `phone` varchar(11) DEFAULT NULL,"
                    + " `format` varchar(2) DEFAULT NULL,"
                    + " `comment` varchar(255) DEFAULT NULL,"
                    + " PRIMARY KEY (`pid`,`cid`,`n`),"
                    + " KEY `phone` (`phone`)"
                    + " )");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS contract_parameter_type_phone_log ("
                    + " `pid` int(11) NOT NULL,"
                    + " `cid` int(11) NOT NULL,"
                    + " `val` varchar(255) DEFAULT NULL,"
                    + " `data` text,"
                    + " `dt_change` datetime NOT NULL,"
                    + " `user_id` int(11) NOT NULL,"
                    + " KEY `cid_pid` (`cid`,`pid`)"
                    + " )");

            // Probes the source table before anything is deleted: if it is missing, for example
            // after an earlier successful run renamed it, the SQLException jumps to the catch and
            // the target tables keep their rows.
            st.executeQuery("SELECT * FROM contract_parameter_type_9 LIMIT 1");

            // The pool sets auto-commit, so each DELETE and INSERT is committed on its own; a
            // failure part way leaves the rows copied so far in place.
            st.executeUpdate("DELETE FROM contract_parameter_type_phone");
            st.executeUpdate("DELETE FROM contract_parameter_type_phone_item");
            st.executeUpdate("DELETE FROM contract_parameter_type_phone_log");

            selectCurrentPs = con.prepareStatement("SELECT * FROM contract_parameter_type_9");
            selectHistoryPs = con.prepareStatement("SELECT * FROM contract_parameter_type_9_log");

            insertCurrentPs = con.prepareStatement("INSERT INTO contract_parameter_type_phone SET pid=?, cid=?, value=?");
            insertCurrentItemPs = con.prepareStatement("INSERT INTO contract_parameter_type_phone_item SET pid=?, cid=?, n=?, phone=?, format=?, comment=?");

            insertHistoryPs = con.prepareStatement("INSERT INTO contract_parameter_type_phone_log SET pid=?, cid=?, val=?, data=?, dt_change=?, user_id=?");


            try( ResultSet rs = selectCurrentPs.executeQuery() )
            {
                while( rs.next() )
                {
                    int pid = rs.getInt( "pid" );
                    int contractId = rs.getInt( "cid" );

                    // The value column is copied unchanged; the per-slot split goes to the item
                    // table below.
                    insertCurrentPs.setInt( 1, pid );
                    insertCurrentPs.setInt( 2, contractId );
                    insertCurrentPs.setString( 3, rs.getString( "value" ) );
                    insertCurrentPs.executeUpdate();

                    // pid and cid are bound once per source row and reused by every slot insert of
                    // that row.
                    insertCurrentItemPs.setInt( 1, pid );
                    insertCurrentItemPs.setInt( 2, contractId );

                    // Slots 1 to 5 map to the columns phone1..phone5, phone_format1..5 and
                    // phone_comm1..5.
                    for( int index = 1; index < 6; index++ )
                    {
                        String phone = rs.getString( "phone" + index );
                        String format = rs.getString( "phone_format" + index );
                        String comment = rs.getString( "phone_comm" + index );

                        insertCurrentItemPs.setInt( 3, index );
                        insertCurrentItemPs.setString( 4, phone );
                        insertCurrentItemPs.setString( 5, format );
                        insertCurrentItemPs.setString( 6, comment );

                        // Empty or null phones are skipped but n keeps the source slot number, so
                        // phones in slots 1 and 3 give items with n=1 and n=3 and no n=2.
                        if( phone != null && !phone.isEmpty() )
                        {
                            insertCurrentItemPs.executeUpdate();
                        }
                    }
                }
            }

            // The current-value statement is closed as soon as its copy loop ends.
            selectCurrentPs.close();

            try( ResultSet rs = selectHistoryPs.executeQuery() )
            {
                while( rs.next() )
                {
                    StringBuilder data = new StringBuilder();

                    // Each log row packs all five slots into one text field, one line per slot.
                    // Slot 1 with phone "123", no format and comment "c" gives the line
                    // "phone.1=123  c".
                    for(int index=1; index < 6;index++)
                    {
                        data.append( "phone." );
                        data.append( index );
                        data.append( "=" );
                        data.append( maskNull( rs.getString( "phone" + index ) ) );
                        data.append( " " );
                        data.append( maskNull( rs.getString( "phone_format" + index ) ) );
                        data.append( " " );
                        data.append( maskNull( rs.getString( "phone_comm" + index ) ) );
                        data.append( "\n" );
                    }

                    insertHistoryPs.setInt( 1, rs.getInt( "pid" ) );
                    insertHistoryPs.setInt( 2, rs.getInt( "cid" ) );
                    insertHistoryPs.setString( 3, rs.getString( "val" ) );
                    insertHistoryPs.setString( 4, data.toString() );
                    // The change time and user are copied from the source log row, so history
                    // keeps its original timestamps.
                    insertHistoryPs.setTimestamp( 5, rs.getTimestamp( "dt_change" ) );
                    insertHistoryPs.setInt( 6, rs.getInt( "user_id" ) );

                    insertHistoryPs.executeUpdate();
                }
            }

            selectHistoryPs.close();

            // Renaming happens only after both copies finish, so a failure during copying leaves
            // the source tables under their old names for another run.
            st.executeUpdate( "ALTER TABLE contract_parameter_type_9 RENAME TO contract_parameter_type_9_old" );
            st.executeUpdate( "ALTER TABLE contract_parameter_type_9_log RENAME TO contract_parameter_type_9_log_old" );

            st.close();
        }
        catch( SQLException ex )
        {
            // Errors are only logged; the constructor returns normally either way.
            logError( ex );
        }
    }



    /**
     * Returns "" for null and replaces line breaks with spaces, so each slot stays on exactly one
     * line of the packed log text.
     */
    private String maskNull( String value )
    {
        String result = "";

        if( value != null )
        {
            result = value;
            result = result.replace( '\n', ' ' );
        }

        return result;
    }

    /**
     * Builds a DBCP pool from the setup; returns null if loading the driver or configuring the
     * pool throws, after logging the error.
     */
    public final DataSource getDataSource( DefaultServerSetup setup )
    {
        PoolingDataSource source = null;

        String dbDriver = setup.get( "db.driver", null );
        String dbURL = setup.get( "db.url", null );
        String dbUser = setup.get( "db.user", null );
        String dbPswd = setup.get( "db.pswd", null );
        int minIdle = setup.getInt( "db.minIdle", MIN_IDLE_DEFAULT );
        int maxIdle = setup.getInt( "db.maxIdle", MAX_IDLE_DEFAULT );
        int maxActive = setup.getInt( "db.maxActive", MAX_ACTIVE_DEFAULT );

        Properties properties = new Properties();
        setDataSourceProperty( properties, PROPERTY_USER, dbUser );
        setDataSourceProperty( properties, PROPERTY_PASSWORD, dbPswd );

        // Connections are validated when borrowed, not when returned.
        boolean testOnBorrow = true;
        boolean testOnReturn = false;

        try
        {
            // Loads and instantiates the driver class named by db.driver so
            // DriverManagerConnectionFactory can open connections to db.url; a missing db.driver
            // makes Class.forName throw, which ends in the catch.
            Class.forName( dbDriver ).getConstructor().newInstance();

            ConnectionFactory connectionFactory = new DriverManagerConnectionFactory( dbURL, properties );

            // The factory and the pool refer to each other: the pool is built from the factory,
            // and the factory is given the pool at setPool further down.
            PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory( connectionFactory, null );
            GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>( poolableConnectionFactory );
            connectionPool.setMinIdle( minIdle );
            connectionPool.setMaxIdle( maxIdle );
            connectionPool.setMaxTotal( maxActive );

            connectionPool.setTestOnBorrow( testOnBorrow );
            connectionPool.setTestOnReturn( testOnReturn );

            poolableConnectionFactory.setDefaultAutoCommit( true );
            poolableConnectionFactory.setDefaultReadOnly( false );
            // This is the query run to check a connection before it is handed out.
            poolableConnectionFactory.setValidationQuery( "SELECT 1" );
            poolableConnectionFactory.setPool( connectionPool );

            source = new PoolingDataSource( connectionPool );
        }
        catch( Exception ex )
        {
            logError( ex );
        }

        return source;

    }

    /**
     * Skips null values because Properties rejects null keys and values; a missing user or
     * password is left unset instead.
     */
    private static final void setDataSourceProperty( Properties properties, String key, String value )
    {
        if( key != null && value != null )
        {
            properties.setProperty( key, value );
        }
    }

}
