/*
 * Both tests run inside a ServerContext pushed as the thread's context and use its connection;
 * finally pops and destroys the context. The first test inserts a notification for contract 777003
 * that has been current since an hour ago, requests WebNotificationListUpdateEvent with its id and
 * expects the provider's cache to return it. It also expects the connection to stay open and the
 * row to remain. The second saves a new notification through WebNotificationDao, moves its end
 * time and reads it back.
 */
package ru.seltevo.bgbilling.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.WebNotificationListUpdateEvent;
import ru.seltevo.bgbilling.server.bean.WebNotification;
import ru.seltevo.bgbilling.server.bean.WebNotificationState;
import ru.seltevo.bgbilling.server.dao.WebNotificationDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Кэш уведомлений следует событию в транзакции вызывающего, и строка, записанная в ней раньше,
 * остаётся (контекст не фиксируется: строки не остаются в базе).
 */
public class WebNotificationProviderTest
{
    @Test
    public void cacheFollowsUpdateInTheCallersTransaction()
        throws Exception
    {
        ServerContext context = new ServerContext( new Setup( "data", "data" ), 0, 0 );
        // push returns the previous context, which pop needs to restore it.
        ThreadContext parent = ThreadContext.push( context );
        try
        {
            WebNotificationProvider provider = WebNotificationProvider.getInstance();
            Connection con = context.getConnection();
            int id;
            try( Statement st = con.createStatement() )
            {
                // An actual_from one hour back makes the notification current when the cache is
                // rebuilt.
                st.executeUpdate( "INSERT INTO web_notification (contract_id, data, actual_from) VALUES (777003, 'test', NOW() - INTERVAL 1 HOUR)",
                    Statement.RETURN_GENERATED_KEYS );
                try( ResultSet rs = st.getGeneratedKeys() )
                {
                    rs.next();
                    id = rs.getInt( 1 );
                }
            }

            // The cache is read right after this call, so the event must be handled before request
            // returns, inside this connection's open transaction where the uncommitted row is
            // visible.
            EventProcessor.getInstance().request( new WebNotificationListUpdateEvent( List.of( id ) ) );

            assertEquals( id, provider.getNotifications( 777003 ).get( 0 ).getId() );
            // The handler shares this connection and must not close it.
            assertFalse( con.isClosed() );
            // The row must still exist, so handling the event did not roll back the caller's
            // transaction.
            try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM web_notification WHERE id=" + id ) )
            {
                rs.next();
                assertEquals( 1, rs.getInt( 1 ) );
            }
        }
        finally
        {
            // The parent context is restored before this one is destroyed.
            ThreadContext.pop( context, parent );
            context.destroy();
        }
    }

    @Test
    public void savedNotificationTakesNewEndOfActuality()
        throws Exception
    {
        ServerContext context = new ServerContext( new Setup( "data", "data" ), 0, 0 );
        ThreadContext parent = ThreadContext.push( context );
        try
        {
            WebNotificationDao dao = new WebNotificationDao( context.getConnection() );
            // A fixed future start keeps the check independent of the current time.
            LocalDateTime from = LocalDateTime.of( 2030, 1, 1, 12, 0 );
            WebNotification notification = new WebNotification().setState( WebNotificationState.CREATE ).setContractId( 777004 )
                .setData( "test" ).setActualDateFrom( from ).setActualDateTo( from.plusDays( 1 ) );
            // Saving with state CREATE inserts the row and gives the notification the id used by
            // update and get.
            dao.saveWebNotifications( List.of( notification ) );

            notification.setActualDateTo( from.plusDays( 2 ) );
            // update must write the new end time, which get reads back from the database.
            dao.update( notification );

            assertEquals( from.plusDays( 2 ), dao.get( notification.getId() ).getActualDateTo() );
        }
        finally
        {
            ThreadContext.pop( context, parent );
            context.destroy();
        }
    }
}
