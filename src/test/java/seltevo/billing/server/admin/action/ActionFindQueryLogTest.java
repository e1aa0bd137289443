/*
 * Checks that a request made through the XML executer is written to the query log and can be found
 * by the admin FindQueryLog action. The test starts a server in a temporary home and sends one
 * UserList request tagged with a fixed cid. It then searches today's log for that cid and checks
 * the logged action name and request text. In finally it stops the server and deletes that cid's
 * rows from the day's log table.
 */
package seltevo.billing.server.admin.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.TestServer;

/**
 * Журнал запросов: запрос, записанный сервером XML-действий, находится поиском admin/FindQueryLog.
 */
public class ActionFindQueryLogTest
{
    @Test
    public void findsTheQueryTheExecuterLogged()
        throws Exception
    {
        TestServer.home( "query-log-test", "" );
        org.eclipse.jetty.server.Server http = TestServer.startHttp();
        // The cid travels as an ordinary request parameter. The log stores it in column f4, which
        // is how the search isolates this one request.
        int cid = 987654;
        try
        {
            String base = TestServer.base( http ) + "/executer?user=admin&pswd=admin&module=admin&action=";
            HttpClient client = HttpClient.newHttpClient();
            client.send( HttpRequest.newBuilder( URI.create( base + "UserList&cid=" + cid ) ).build(), HttpResponse.BodyHandlers.ofString() );

            // Both ends of the search are today in dd.MM.yyyy, so the search covers the day the
            // request was logged.
            String today = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
            String body = client.send( HttpRequest.newBuilder( URI.create( base + "FindQueryLog&date1=" + today + "&date2=" + today
                + "&contractList=" + cid ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();

            assertTrue( body.contains( "status=\"ok\"" ), body );
            assertTrue( body.contains( "f5=\"admin.UserList\"" ) && body.contains( "f4=\"" + cid + "\"" ), body );
            // The logged request text may come back XML-escaped or raw, so either form of the
            // arrow is accepted.
            assertTrue( body.contains( "action =&gt; UserList" ) || body.contains( "action => UserList" ), body );
        }
        finally
        {
            http.stop();
            System.clearProperty( "bgbilling.home" );
            // Setup still holds the test home after the property is cleared, so its pool reaches
            // the same database. getTableName picks the log table for today's date.
            try( Connection con = Setup.getSetup().getDBConnectionFromPool();
                 PreparedStatement ps = con.prepareStatement( "DELETE FROM " + BGSQueryLogDao.getTableName( new Date() ) + " WHERE cid=?" ) )
            {
                ps.setInt( 1, cid );
                ps.executeUpdate();
                // Commits only when the pooled connection is not in autocommit mode; with
                // autocommit on, the delete has already taken effect.
                if( !con.getAutoCommit() )
                {
                    con.commit();
                }
            }
        }
    }
}
