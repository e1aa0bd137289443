/*
 * Starts two StubHost servers and the Jetty server on a home whose properties are
 * data/data.properties followed by license.server.url and component.download.url lines pointing at
 * those hosts, then calls administration services as admin through WSClient proxies. Setup runs
 * once in start and is undone in stop, and every test shares the static server, hosts and base
 * URL. The tests list and install a component zip written into the folder the download host
 * serves, check the licence service's refusal text, search a table through the database service
 * and delete a payment type inserted for the test.
 */
package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.service.ModuleServiceImpl;
import ru.seltevo.bgbilling.kernel.network.sms.StubHost;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;

/**
 * Administration services over SOAP with the shipped data/data.properties (database and stand-in addresses put to
 * this run's): component install from the download stand-in, the licence server's refusal, the database's tables.
 */
public class AdminServicesSoapTest
{
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    private static StubHost licenceServer;
    private static StubHost componentServer;
    /**
     * Temporary folder handed to the component host; the install test writes its zip beneath it.
     */
    private static Path components;
    private static Setup previousSetup;

    @BeforeAll
    public static void start()
        throws Exception
    {
        licenceServer = new StubHost( "LicenseServerStub.java" );
        components = Files.createTempDirectory( "component-server" );
        componentServer = new StubHost( "ComponentServerStub.java", components.toString() );
        // Read before TestServer.home so that stop can put this Setup back after the run.
        previousSetup = Setup.getSetup();
        // The appended lines carry this run's host URLs, so the server's licence and download
        // calls go to the two StubHost instances.
        TestServer.home( "admin-soap-test", Files.readString( Paths.get( "data/data.properties" ) ) + "\nlicense.server.url="
            + licenceServer.url( "/license" ) + "\ncomponent.download.url=" + componentServer.url( "/download/" ) );

        http = TestServer.startHttp();
        base = TestServer.base( http ) + "/ws";
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        // The HTTP server stops before the hosts it may still call are closed; the home property
        // and the earlier Setup are reset last.
        http.stop();
        licenceServer.close();
        componentServer.close();
        System.clearProperty( "bgbilling.home" );
        Setup.setSetup( previousSetup );
    }

    /**
     * Returns a SOAP proxy for the given service interface, logged in as admin/admin, against
     * base.
     */
    private static <T> T port( Class<T> service )
    {
        return new WSClient( "admin", "admin" ).getPort( base, service, 0 );
    }

    @Test
    public void componentInstallsFromTheDownloadServer()
        throws Exception
    {
        // Skips the test when the home is not on the class path, because the files.dat and /lib
        // lookups below resolve through the same class path and would otherwise give null.
        assumeTrue( ModuleServiceImpl.class.getResource( "/data/data.properties" ) != null, "the home is not on the class path" );
        List<String> filesDat = Files.readAllLines( Paths.get( ModuleServiceImpl.class.getResource( "/data/files.dat" ).toURI() ) );
        // The first line of files.dat starts with version: and the second with set:, so lines
        // version:A and set:B give the folder components/A/sets/B under the download root.
        Path set = components.resolve( filesDat.get( 0 ).substring( "version:".length() ) + "/sets/" + filesDat.get( 1 ).substring( "set:".length() ) );
        Files.createDirectories( set );
        // Try-with-resources closes the zip stream before the file stream, so the archive's end
        // records are written before the server reads it.
        try( OutputStream out = Files.newOutputStream( set.resolve( "soaptest_3.zip" ) ); ZipOutputStream zip = new ZipOutputStream( out ) )
        {
            // Entries ending in a slash are folders without data; only the properties file gets
            // bytes, the text build=3 that is checked after install.
            zip.putNextEntry( new ZipEntry( "components/" ) );
            zip.putNextEntry( new ZipEntry( "components/soaptest/" ) );
            zip.putNextEntry( new ZipEntry( "components/soaptest/soaptest.properties" ) );
            zip.write( "build=3".getBytes() );
        }

        ModuleService service = port( ModuleService.class );
        // The listing is text with tab-separated key:value fields; the expected line ties name
        // soaptest and type module to the zip written above.
        assertTrue( service.componentAvailable().contains( "name:soaptest\tzipName:soaptest_3.zip\ttype:module" ) );
        service.componentInstall( "soaptest_3.zip" );

        // The install target is components/soaptest beside the /lib folder, reached through that
        // folder's parent.
        Path installed = Paths.get( ModuleServiceImpl.class.getResource( "/lib" ).toURI() ).getParent().resolve( "components/soaptest" );
        try
        {
            assertEquals( "build=3", Files.readString( installed.resolve( "soaptest.properties" ) ) );
        }
        finally
        {
            // Cleanup runs even when the assertion fails; a missing folder gives an empty stream,
            // and reverse order deletes files before their folders.
            try( Stream<Path> files = Files.exists( installed ) ? Files.walk( installed ) : Stream.empty() )
            {
                files.sorted( Comparator.reverseOrder() ).forEach( p -> p.toFile().delete() );
            }
            // File.delete removes the components folder only when it is empty, so other components
            // there are kept.
            installed.getParent().toFile().delete();
        }
    }

    @Test
    public void licenceServerRefuses()
        throws Exception
    {
        BGException e = assertThrows( BGException.class, () -> port( LicenseService.class ).init() );
        // Only the ending of the message is checked, and the whole message is the failure text.
        assertTrue( e.getMessage().endsWith( "licence refused: no licence is issued for billing" ), e.getMessage() );
    }

    @Test
    public void databaseTablesAreListed()
        throws Exception
    {
        DatabaseService service = port( DatabaseService.class );
        // Searches by name pattern on a first page of ten; exactly one entry is expected, a JSON
        // text holding the table's name.
        List<String> tables = service.searchTableNames( 0, "scheduled_tasks", null, new Page( 1, 10 ) ).getList();
        assertEquals( 1, tables.size(), tables.toString() );
        assertTrue( tables.get( 0 ).contains( "\"name\":\"scheduled_tasks\"" ), tables.get( 0 ) );
        // Table info comes back as text of name/value JSON objects, one of which names the table.
        assertTrue( service.getTableInfo( "scheduled_tasks" ).contains( "{\"name\":\"TABLE_NAME\",\"value\":\"scheduled_tasks\"}" ) );
    }

    @Test
    public void paymentTypeIsDeletedFromTheDirectory()
        throws Exception
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            // The generated key identifies the new row both for the service call and for the
            // cleanup.
            st.executeUpdate( "INSERT INTO contract_payment_types SET title='admin-soap-test'", Statement.RETURN_GENERATED_KEYS );
            ResultSet keys = st.getGeneratedKeys();
            keys.next();
            int id = keys.getInt( 1 );
            try
            {
                // The service is expected to remove the row with this id; the count that follows
                // checks that in the database directly.
                port( DirectoryService.class ).addressDirectoryDelete( id, 1, null );
                ResultSet rs = st.executeQuery( "SELECT count(*) FROM contract_payment_types WHERE id=" + id );
                rs.next();
                assertEquals( 0, rs.getInt( 1 ) );
            }
            finally
            {
                // Runs whether or not the service deleted the row, so a failing test leaves no row
                // behind; deleting an absent row changes nothing.
                st.executeUpdate( "DELETE FROM contract_payment_types WHERE id=" + id );
            }
        }
    }
}
