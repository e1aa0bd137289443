package seltevo.billing.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jetty.server.ServerConnector;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Сервер для тестов на базе billing (db.url, db.user, db.pswd из свойств JVM): домашний каталог с
 * data/data.properties, общие настройки из него и HTTP-часть, как её запускает {@link Server}, на свободном порту.
 */
public class TestServer
{
    /**
     * Домашний каталог (bgbilling.home) с настройками settings, поверх них база тестов и HTTP на 127.0.0.1 со свободным
     * портом; общие настройки сервера из него.
     */
    public static Setup home( String name, String settings )
        throws IOException
    {
        File home = Files.createTempDirectory( name ).toFile();
        new File( home, "data" ).mkdirs();
        // The caller's settings come first, then database and HTTP lines; http.port=0 lets the
        // system pick a free port, which base reads back from the started connector.
        Files.writeString( new File( home, "data/data.properties" ).toPath(), settings + "\ndb.driver=org.mariadb.jdbc.Driver\ndb.url="
            + System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ) + "\ndb.user=" + System.getProperty( "db.user", "root" )
            + "\ndb.pswd=" + System.getProperty( "db.pswd", "" ) + "\nhttp.host=127.0.0.1\nhttp.port=0\n" );
        // Process-wide; callers clear it in their own teardown.
        System.setProperty( "bgbilling.home", home.getPath() );
        // Replaces the global Setup; callers that need the previous one save it beforehand.
        Setup.setSetup( new Setup( "data", "data" ) );
        return Setup.getSetup();
    }

    /**
     * HTTP-часть сервера по общим настройкам.
     */
    public static org.eclipse.jetty.server.Server startHttp()
        throws Exception
    {
        return Server.startHttp( Setup.getSetup() );
    }

    /**
     * Адрес контекста сервера: http://127.0.0.1:порт/bgbilling.
     */
    public static String base( org.eclipse.jetty.server.Server http )
    {
        // The first connector is taken to be a ServerConnector, and its port is only known after
        // start.
        return "http://127.0.0.1:" + ( (ServerConnector)http.getConnectors()[0] ).getLocalPort() + Server.CONTEXT_PATH;
    }
}
