/*
 * Supplies JDBC connections for container-managed beans and later commits and closes them. When
 * the bean has no named resource, borrow takes a connection from the context's connection set,
 * choosing main or slave by the ActionConType annotation on the class. When a resource name is
 * given, borrow looks up a DataSource under that name instead. commit and recycle then finish the
 * borrowed connection.
 */
package ru.seltevo.bgbilling.kernel.container.resource;

import seltevo.billing.server.ActionConType;

import jakarta.annotation.Resource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ContainerContext;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class JDBCResourceAdapter extends BGLogger implements ResourceAdapter<Connection> {

    private final Context context;

    public JDBCResourceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Connection borrow(ContainerContext ctx, final int moduleId, Resource resource, Class<?> clazz, Class<?> resourceClazz, Class<?> fieldClass, final Object bean) {
        Connection con;
        // An absent annotation, or any value other than 2, falls back to the main connection.
        if (resource == null || "".equals(resource.name())) {
            ActionConType actionConType = clazz.getAnnotation(ActionConType.class);
            // 1 - основное соединение, 2 - соединение со slave-базой
            if (actionConType == null || actionConType.value() == 1)
                con = ctx.getConnectionSet().getConnection();
            else if (actionConType != null && actionConType.value() == 2)
                con = ctx.getConnectionSet().getSlaveConnection();
            else
                con = ctx.getConnectionSet().getConnection();
        } else {
            try {
                DataSource ds = null;

                // The name is resolved first in the context given to the constructor. On a
                // NamingException it is retried in the container environment, and a failure there
                // reaches the outer catch.
                try {
                    ds = (DataSource) context.lookup(resource.name());
                } catch (NamingException e) {
                    ds = (DataSource) ctx.getEnvironment().lookup(resource.name());
                }

                con = ds.getConnection();
            } catch (SQLException e) {
                // Lookup and connection errors are only logged, and borrow returns null instead of
                // throwing.
                logError(e);
                con = null;
            } catch (NamingException e) {
                logError(e);
                con = null;
            }
        }
        return con;
    }

    @Override
    public void commit(Connection connection) {
        try {
            // Commit is skipped in auto-commit mode, where each statement is already committed on
            // its own.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            logError(e);
            // The error is logged and then rethrown unchecked, so the caller still sees the
            // failure.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void recycle(Connection connection) {
        ServerUtils.closeConnection(connection);
    }
}
