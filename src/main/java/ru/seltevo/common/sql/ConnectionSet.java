package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.ParameterMap;

/**
 * Набор соединений одного запроса или задачи: основная база (master), реплика для чтения (slave)
 * и база журналов ("trash"). Соединения берутся из пула при первом обращении и возвращаются в него
 * при закрытии набора. Здесь реплика и база журналов - та же основная база, так что все три
 * соединения - одно соединение основной базы, и одна транзакция.
 */
public class ConnectionSet
    implements AutoCloseable
{
    private static final Logger logger = LogManager.getLogger();

    private static final int MIN_IDLE_DEFAULT = 1;

    private static final int MAX_IDLE_DEFAULT = 20;

    private static final int MAX_ACTIVE_DEFAULT = 300;

    private static final Map<String, PoolingDataSource<PoolableConnection>> pools = new ConcurrentHashMap<>();

    private final DataSource dataSource;

    private boolean autoCommit;

    private Connection connection;

    protected ConnectionSet( DataSource dataSource, boolean autoCommit )
    {
        this.dataSource = dataSource;
        this.autoCommit = autoCommit;
    }

    /**
     * Новый набор соединений к базе из настроек {@code db.*} (пул создаётся один раз на адрес базы и пользователя).
     */
    public static ConnectionSet newInstance( ParameterMap setup, boolean autoCommit )
    {
        return new ConnectionSet( getDataSource( setup ), autoCommit );
    }

    /**
     * Пул соединений основной базы из настроек db.driver, db.url, db.user, db.pswd, db.minIdle, db.maxIdle, db.maxActive.
     */
    public static DataSource getDataSource( ParameterMap setup )
    {
        final String dbUrl = setup.get( "db.url", null );
        final String dbUser = setup.get( "db.user", null );
        if( dbUrl == null )
        {
            throw new BGRuntimeException( "Не задан адрес базы данных (db.url)" );
        }
        return pools.computeIfAbsent( dbUrl + "|" + dbUser, key -> createPool( setup ) );
    }

    private static PoolingDataSource<PoolableConnection> createPool( ParameterMap setup )
    {
        final String dbDriver = setup.get( "db.driver", null );
        final Properties properties = new Properties();
        final String dbUser = setup.get( "db.user", null );
        final String dbPswd = setup.get( "db.pswd", null );
        if( dbUser != null )
        {
            properties.setProperty( "user", dbUser );
        }
        if( dbPswd != null )
        {
            properties.setProperty( "password", dbPswd );
        }
        try
        {
            if( dbDriver != null )
            {
                Class.forName( dbDriver );
            }
        }
        catch( ClassNotFoundException ex )
        {
            throw new BGRuntimeException( "Не найден драйвер базы данных " + dbDriver, ex );
        }

        final ConnectionFactory connectionFactory = new DriverManagerConnectionFactory( setup.get( "db.url", null ), properties );
        final PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory( connectionFactory, null );
        poolableConnectionFactory.setDefaultAutoCommit( true );
        poolableConnectionFactory.setDefaultReadOnly( false );
        poolableConnectionFactory.setRollbackOnReturn( true );
        poolableConnectionFactory.setValidationQuery( "SELECT 1" );

        final GenericObjectPool<PoolableConnection> pool = new GenericObjectPool<>( poolableConnectionFactory );
        pool.setMinIdle( setup.getInt( "db.minIdle", MIN_IDLE_DEFAULT ) );
        pool.setMaxIdle( setup.getInt( "db.maxIdle", MAX_IDLE_DEFAULT ) );
        pool.setMaxTotal( setup.getInt( "db.maxActive", MAX_ACTIVE_DEFAULT ) );
        pool.setTestOnBorrow( true );
        pool.setTestOnReturn( false );
        poolableConnectionFactory.setPool( pool );

        logger.info( "Connection pool created: " + setup.get( "db.url", null ) );
        return new PoolingDataSource<>( pool );
    }

    /**
     * Соединение с основной базой (одно на набор).
     */
    public synchronized Connection getConnection()
    {
        try
        {
            if( connection == null || connection.isClosed() )
            {
                connection = dataSource.getConnection();
                connection.setAutoCommit( autoCommit );
            }
            return connection;
        }
        catch( SQLException ex )
        {
            throw new BGRuntimeException( "Ошибка получения соединения с базой данных: " + ex.getMessage(), ex );
        }
    }

    /**
     * Соединение для чтения (реплика); без отдельной реплики - соединение основной базы.
     */
    public Connection getSlaveConnection()
    {
        return getConnection();
    }

    /**
     * Соединение с базой журналов для таблицы {@code tableName} (type: 1 - запись, 2 - чтение);
     * без отдельной базы журналов - соединение основной базы.
     */
    public Connection getTrashConnection( String tableName, int type )
    {
        return getConnection();
    }

    public synchronized boolean getAutoCommit()
    {
        return autoCommit;
    }

    public synchronized void setAutoCommit( boolean autoCommit )
    {
        this.autoCommit = autoCommit;
        try
        {
            if( connection != null && !connection.isClosed() && connection.getAutoCommit() != autoCommit )
            {
                connection.setAutoCommit( autoCommit );
            }
        }
        catch( SQLException ex )
        {
            throw new BGRuntimeException( ex );
        }
    }

    /**
     * Фиксация транзакции открытого соединения (при выключенном автокоммите).
     */
    public synchronized void commit()
        throws BGException
    {
        try
        {
            if( connection != null && !connection.isClosed() && !connection.getAutoCommit() )
            {
                connection.commit();
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Откат незафиксированных изменений и возврат соединения в пул.
     */
    @Override
    public synchronized void close()
    {
        if( connection == null )
        {
            return;
        }
        try
        {
            if( !connection.isClosed() )
            {
                if( !connection.getAutoCommit() )
                {
                    connection.rollback();
                }
                connection.close();
            }
        }
        catch( SQLException ex )
        {
            logger.error( ex.getMessage(), ex );
        }
        finally
        {
            connection = null;
        }
    }
}
