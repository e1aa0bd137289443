package ru.seltevo.common.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Набор соединений одного запроса или задачи: основная база (master), реплика для чтения (slave)
 * и база журналов ("trash"). Соединение берётся из пула настроек сервера при первом обращении и
 * возвращается в него при закрытии набора; закрытие выданного соединения вызывающим кодом его не
 * закрывает. Здесь реплика и база журналов - та же основная база, так что все три соединения - одно
 * соединение основной базы, и одна транзакция.
 */
public class ConnectionSet
    implements AutoCloseable
{
    private static final Logger logger = LogManager.getLogger();

    private final DefaultServerSetup setup;

    private boolean autoCommit;

    private Connection connection;

    private Connection handedOut;

    protected ConnectionSet( DefaultServerSetup setup, boolean autoCommit )
    {
        this.setup = setup;
        this.autoCommit = autoCommit;
    }

    /**
     * Новый набор соединений из пула основной базы настроек сервера.
     */
    public static ConnectionSet newInstance( DefaultServerSetup setup, boolean autoCommit )
    {
        return new ConnectionSet( setup, autoCommit );
    }

    /**
     * Соединение с основной базой (одно на набор).
     */
    public synchronized Connection getConnection()
    {
        try
        {
            // A closed connection is replaced by a new pooled one with a new proxy. Proxies handed
            // out earlier still wrap the old connection.
            if( connection == null || connection.isClosed() )
            {
                final Connection pooled = setup.getDBConnectionFromPool();
                // Every newly taken connection gets the set's current auto-commit mode.
                pooled.setAutoCommit( autoCommit );
                connection = pooled;
                // The caller gets a proxy whose no-argument close() does nothing, so the caller
                // cannot end the set's transaction or return the connection early. Only close() of
                // this set gives it back to the pool. All other calls go to the pooled connection.
                handedOut = (Connection)Proxy.newProxyInstance( Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, ( proxy, method, args ) -> {
                    if( "close".equals( method.getName() ) && method.getParameterCount() == 0 )
                    {
                        return null;
                    }
                    try
                    {
                        return method.invoke( pooled, args );
                    }
                    catch( InvocationTargetException ex )
                    {
                        // Unwraps the reflection wrapper so the caller sees the SQLException or
                        // runtime exception the connection itself threw.
                        throw ex.getCause();
                    }
                } );
            }
            return handedOut;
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

    /**
     * The mode is kept for connections taken later. It is applied to the open connection only when
     * it differs. Under JDBC, switching to auto-commit during a transaction commits that
     * transaction.
     */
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
            // There is nothing to commit when no connection was taken yet or auto-commit is on.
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
        // Nothing was taken from the pool, so a second close() does nothing.
        if( connection == null )
        {
            return;
        }
        try
        {
            if( !connection.isClosed() )
            {
                // Changes not passed to commit() are rolled back before the connection goes back
                // to the pool, so the next user of that connection does not inherit them.
                if( !connection.getAutoCommit() )
                {
                    connection.rollback();
                }
                connection.close();
            }
        }
        catch( SQLException ex )
        {
            // Errors are only logged, because close() declares no exception.
            logger.error( ex.getMessage(), ex );
        }
        finally
        {
            // Cleared even when closing failed, so the next getConnection() takes a new pooled
            // connection.
            connection = null;
            handedOut = null;
        }
    }
}
