/*
 * Gives thread-bound code a database connection and a naming environment: subclasses decide where
 * the connection set comes from, and both connection getters ask that set on each call, so they
 * follow whatever set the subclass returns at that moment.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст выполнения в контейнере: набор соединений с БД и окружение (JNDI) для ресурсов.
 */
public abstract class ContainerContext
    extends ThreadContext
{
    private Context environment;

    public abstract ConnectionSet getConnectionSet();

    public Connection getConnection()
    {
        return getConnectionSet().getConnection();
    }

    public Connection getSlaveConnection()
    {
        return getConnectionSet().getSlaveConnection();
    }

    public Context getEnvironment()
        throws NamingException
    {
        // Built on first request with an empty property table and then reused for the life of this
        // object.
        if (environment == null)
        {
            environment = new InitialContext(new Hashtable<Object, Object>());
        }
        return environment;
    }
}
