package ru.seltevo.oss.systems.inventory.resource.server.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.Set;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;
import seltevo.billing.server.Server;
import seltevo.billing.server.WebServiceServlet;

/**
 * VLAN and IP resources of module 1 through the server's SOAP endpoint, on the billing database.
 */
public class ResourceServiceSoapTest
{
    private static org.eclipse.jetty.server.Server http;
    private static ResourceService service;
    private static Setup previousSetup;
    private static int vlanCategoryId;
    private static int ipCategoryId;

    @BeforeAll
    public static void start()
        throws Exception
    {
        File home = Files.createTempDirectory( "resource-soap-test" ).toFile();
        new File( home, "data" ).mkdirs();
        Files.writeString( new File( home, "data/data.properties" ).toPath(),
            "db.driver=org.mariadb.jdbc.Driver\n"
                + "db.url=" + System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ) + "\n"
                + "db.user=" + System.getProperty( "db.user", "root" ) + "\n"
                + "db.pswd=" + System.getProperty( "db.pswd", "" ) + "\n" );
        System.setProperty( "bgbilling.home", home.getPath() );
        previousSetup = Setup.getSetup();
        Setup.setSetup( new Setup( "data", "data" ) );

        http = new org.eclipse.jetty.server.Server();
        ServerConnector connector = new ServerConnector( http );
        connector.setHost( "127.0.0.1" );
        http.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( Server.CONTEXT_PATH );
        ServletHolder ws = context.addServlet( WebServiceServlet.class, "/ws/*" );
        ws.setInitParameter( "handler", "ru.seltevo.bgbilling.kernel.container.ws.server.KernelJaxWsHandler" );
        ws.setInitParameter( "auth", "true" );
        http.setHandler( context );
        http.start();
        service = new WSClient( "admin", "admin" )
            .getPort( "http://127.0.0.1:" + connector.getLocalPort() + Server.CONTEXT_PATH + "/ws", ResourceService.class, 1 );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        http.stop();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            st.executeUpdate( "DELETE s FROM inv_vlan_resource_subscription_1 s JOIN inv_vlan_resource_1 r ON r.id=s.vlanResId WHERE r.categoryId=" + vlanCategoryId );
            st.executeUpdate( "DELETE FROM inv_vlan_resource_1 WHERE categoryId=" + vlanCategoryId );
            st.executeUpdate( "DELETE FROM inv_vlan_category_1 WHERE id=" + vlanCategoryId );
            st.executeUpdate( "DELETE FROM inv_ip_resource_1 WHERE categoryId=" + ipCategoryId );
            st.executeUpdate( "DELETE FROM inv_ip_category_1 WHERE id=" + ipCategoryId );
        }
        System.clearProperty( "bgbilling.home" );
        Setup.setSetup( previousSetup );
    }

    @Test
    public void vlanIsTakenAndFreedAgain()
        throws Exception
    {
        VlanCategory category = new VlanCategory();
        category.setTitle( "test vlan" );
        vlanCategoryId = service.vlanCategoryUpdate( category );
        VlanResource resource = new VlanResource();
        resource.setTitle( "test range" );
        resource.setCategoryId( vlanCategoryId );
        resource.setVlanFrom( 3000 );
        resource.setVlanTo( 3001 );
        resource.setDateFrom( new Date( 0 ) );
        service.vlanResourceUpdate( resource );

        Date now = new Date();
        assertEquals( 3000, service.freeVlan( Set.of( vlanCategoryId ), now, null ) );
        assertTrue( service.vlanResourceSubscribe( 3000, (short)0, 777001, "test", now, null, Set.of( vlanCategoryId ), false ) );
        assertEquals( 3001, service.freeVlan( Set.of( vlanCategoryId ), now, null ) );
        // the overload published as vlanResourceUnsubscribe2
        service.vlanResourceUnsubscribe( (short)0, 777001 );
        assertEquals( 3000, service.freeVlan( Set.of( vlanCategoryId ), now, null ) );
    }

    @Test
    public void ipResourceWithoutEndDateIsSaved()
        throws Exception
    {
        IpCategory category = new IpCategory();
        category.setTitle( "test ip" );
        ipCategoryId = service.ipCategoryUpdate( category );
        IpResource resource = new IpResource();
        resource.setCategoryId( ipCategoryId );
        resource.setAddressFrom( InetAddress.getByName( "10.250.0.0" ).getAddress() );
        resource.setAddressTo( InetAddress.getByName( "10.250.0.15" ).getAddress() );
        resource.setDateFrom( new Date() );
        int id = service.ipResourceUpdate( resource, false );

        IpResource saved = service.ipResourceGet( id );
        assertArrayEquals( resource.getAddressTo(), saved.getAddressTo() );
        assertNull( saved.getDateTo() );
    }
}
