package seltevo.billing.server.admin.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.ExecuterServlet;
import seltevo.billing.server.Server;

/**
 * Журнал запросов: запрос, записанный сервером XML-действий, находится поиском admin/FindQueryLog.
 */
public class ActionFindQueryLogTest
{
    @Test
    public void findsTheQueryTheExecuterLogged()
        throws Exception
    {
        File home = Files.createTempDirectory( "query-log-test" ).toFile();
        new File( home, "data" ).mkdirs();
        Files.writeString( new File( home, "data/data.properties" ).toPath(),
            "db.driver=org.mariadb.jdbc.Driver\n"
                + "db.url=" + System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ) + "\n"
                + "db.user=" + System.getProperty( "db.user", "root" ) + "\n"
                + "db.pswd=" + System.getProperty( "db.pswd", "" ) + "\n" );
        System.setProperty( "bgbilling.home", home.getPath() );
        Setup.setSetup( new Setup( "data", "data" ) );

        org.eclipse.jetty.server.Server http = new org.eclipse.jetty.server.Server();
        ServerConnector connector = new ServerConnector( http );
        connector.setHost( "127.0.0.1" );
        http.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( Server.CONTEXT_PATH );
        context.addServlet( ExecuterServlet.class, "/executer" );
        http.setHandler( context );
        http.start();
        int cid = 987654;
        try
        {
            String base = "http://127.0.0.1:" + connector.getLocalPort() + Server.CONTEXT_PATH + "/executer?user=admin&pswd=admin&module=admin&action=";
            HttpClient client = HttpClient.newHttpClient();
            client.send( HttpRequest.newBuilder( URI.create( base + "UserList&cid=" + cid ) ).build(), HttpResponse.BodyHandlers.ofString() );

            String today = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
            String body = client.send( HttpRequest.newBuilder( URI.create( base + "FindQueryLog&date1=" + today + "&date2=" + today
                + "&contractList=" + cid ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();

            assertTrue( body.contains( "status=\"ok\"" ), body );
            assertTrue( body.contains( "f5=\"admin.UserList\"" ) && body.contains( "f4=\"" + cid + "\"" ), body );
            assertTrue( body.contains( "action =&gt; UserList" ) || body.contains( "action => UserList" ), body );
        }
        finally
        {
            http.stop();
            System.clearProperty( "bgbilling.home" );
            try( Connection con = Setup.getSetup().getDBConnectionFromPool();
                 PreparedStatement ps = con.prepareStatement( "DELETE FROM " + BGSQueryLogDao.getTableName( new Date() ) + " WHERE cid=?" ) )
            {
                ps.setInt( 1, cid );
                ps.executeUpdate();
                if( !con.getAutoCommit() )
                {
                    con.commit();
                }
            }
        }
    }
}
