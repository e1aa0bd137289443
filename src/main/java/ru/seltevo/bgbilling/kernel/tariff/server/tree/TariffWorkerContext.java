/*
 * Per-thread tariffing context that extends ServerContext with a cache of prepared statements
 * keyed by SQL text. PSCache is an inner class, so it prepares statements on the enclosing
 * context's current connection. destroy closes the cached statements before the base teardown.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст потока тарификации: к серверному контексту добавляет кэш подготовленных запросов.
 */
public class TariffWorkerContext
    extends ServerContext
{
    private final PSCache psCache = new PSCache();

    public TariffWorkerContext( Setup setup, ConnectionSet connectionSet, int moduleId, int userId )
    {
        super( setup, connectionSet, moduleId, userId );
    }

    public PSCache getPSCache()
    {
        return psCache;
    }

    @Override
    public void destroy()
    {
        // Statements are closed before super.destroy, while their connection may still be open.
        psCache.close();
        super.destroy();
    }

    /**
     * Подготовленные запросы по тексту запроса, на соединении контекста.
     */
    public class PSCache
    {
        /**
         * A plain HashMap with no synchronization, owned by this context.
         */
        private final Map<String, PreparedStatement> statements = new HashMap<>();

        public PreparedStatement get( String query )
            throws SQLException
        {
            Connection con = getConnection();
            PreparedStatement ps = statements.get( query );
            // A cached statement is reused only while it is open and bound to the connection
            // getConnection returns now. Otherwise the statement is prepared again and replaces
            // the map entry for that query text.
            if( ps == null || ps.isClosed() || ps.getConnection() != con )
            {
                ps = con.prepareStatement( query );
                statements.put( query, ps );
            }
            return ps;
        }

        /**
         * Выполняет запрос с параметрами; результат закрывает вызывающий.
         */
        public ResultSet execute( String query, Object... params )
            throws SQLException
        {
            PreparedStatement ps = get( query );
            // Parameters bind by position starting at index 1, in the order given. Calls with the
            // same query text reuse one statement, and under JDBC, running it again closes a
            // ResultSet from an earlier call on it.
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            return ps.executeQuery();
        }

        public void close()
        {
            for( PreparedStatement ps : statements.values() )
            {
                try
                {
                    // Each close is tried separately, so one failure does not skip the remaining
                    // statements.
                    ps.close();
                }
                catch( SQLException ex )
                {
                    // соединение уже закрыто
                }
            }
            // After clearing, later get calls prepare fresh statements.
            statements.clear();
        }
    }
}
