/*
 * Exercises VLAN and IP resources of module 1 through a SOAP client against an embedded HTTP
 * server. Phone number resources go through its XML executer URL, all on the billing database.
 * start makes a test home, starts the server and builds the client. The tests share category ids
 * in static fields, and the IP category is created by whichever test first builds an IP resource.
 * Each IP test uses its own third octet of 10.250.x, so test order does not matter. stop deletes
 * rows under those categories and number category 9901, then restores the previous Setup.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;

import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscribeEvent;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;
import ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic.IpResourceRuntimeManager;
import seltevo.billing.server.TestServer;

/**
 * VLAN and IP resources of module 1 through the server's SOAP endpoint, phone numbers through its XML
 * actions, on the billing database.
 */
public class ResourceServiceSoapTest
{
    /**
     * Started in start and stopped in stop before the database cleanup.
     */
    private static org.eclipse.jetty.server.Server http;
    private static ResourceService service;
    private static Setup previousSetup;
    /**
     * Set by the VLAN test and read by stop to delete that category's rows.
     */
    private static int vlanCategoryId;
    /**
     * Zero until ipResource first creates the category; the zero check there makes every IP test
     * share one category.
     */
    private static int ipCategoryId;
    /**
     * Each xml call appends its own parameters after the trailing ampersand.
     */
    private static String executer;
    private static String wsUrl;

    @BeforeAll
    public static void start()
        throws Exception
    {
        previousSetup = Setup.getSetup();
        TestServer.home( "resource-soap-test", "" );

        http = TestServer.startHttp();
        executer = TestServer.base( http ) + "/executer?user=admin&pswd=admin&module=admin.resource&mid=1&";
        wsUrl = TestServer.base( http ) + "/ws";
        // SOAP port of ResourceService for module 1 at the server's /ws address.
        service = new WSClient( "admin", "admin" ).getPort( wsUrl, ResourceService.class, 1 );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        http.stop();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            // Subscriptions are deleted first, then resources, then categories, so no deleted
            // parent leaves child rows behind.
            st.executeUpdate( "DELETE s FROM inv_vlan_resource_subscription_1 s JOIN inv_vlan_resource_1 r ON r.id=s.vlanResId WHERE r.categoryId=" + vlanCategoryId );
            st.executeUpdate( "DELETE FROM inv_vlan_resource_1 WHERE categoryId=" + vlanCategoryId );
            st.executeUpdate( "DELETE FROM inv_vlan_category_1 WHERE id=" + vlanCategoryId );
            st.executeUpdate( "DELETE s FROM inv_ip_resource_subscription_dyn_1 s JOIN inv_ip_resource_1 r ON r.id=s.ipResourceId WHERE r.categoryId=" + ipCategoryId );
            st.executeUpdate( "DELETE FROM inv_ip_resource_1 WHERE categoryId=" + ipCategoryId );
            st.executeUpdate( "DELETE u FROM voice_number_resource_use_1 u JOIN voice_number_resource_1 r ON r.id=u.resource_id WHERE r.category_id=9901" );
            st.executeUpdate( "DELETE FROM voice_number_resource_1 WHERE category_id=9901" );
            st.executeUpdate( "DELETE FROM inv_ip_category_1 WHERE id=" + ipCategoryId );
        }
        // Puts back the home property and Setup so later test classes in the same JVM start from
        // their earlier state.
        System.clearProperty( "bgbilling.home" );
        Setup.setSetup( previousSetup );
    }

    @Test
    public void vlanIsTakenAndFreedAgain()
        throws Exception
    {
        VlanCategory category = new VlanCategory();
        category.setTitle( "test vlan" );
        // The returned id is kept for stop's cleanup and for the freeVlan calls below.
        vlanCategoryId = service.vlanCategoryUpdate( category );
        VlanResource resource = new VlanResource();
        resource.setTitle( "test range" );
        resource.setCategoryId( vlanCategoryId );
        // Two VLANs, 3000 and 3001. They are dated from the epoch so they are in effect at now.
        resource.setVlanFrom( 3000 );
        resource.setVlanTo( 3001 );
        resource.setDateFrom( new Date( 0 ) );
        service.vlanResourceUpdate( resource );

        Date now = new Date();
        // Expected sequence: 3000 while both are free, 3001 after 3000 is subscribed, and 3000
        // again after it is released.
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
        IpResource resource = ipResource( "10.250.0.0", "10.250.0.15", new Date() );
        int id = service.ipResourceUpdate( resource, false );

        IpResource saved = service.ipResourceGet( id );
        assertArrayEquals( resource.getAddressTo(), saved.getAddressTo() );
        // The resource has a start date only, and it comes back with no end date and the same end
        // address.
        assertNull( saved.getDateTo() );
    }

    @Test
    public void dynamicIpResourceIsReadBackAsDynamic()
        throws Exception
    {
        IpResource resource = ipResource( "10.250.3.0", "10.250.3.15", new Date() );
        resource.setDynamic( true );
        int id = service.ipResourceUpdate( resource, false );

        // The dynamic flag survives a save and a read.
        assertTrue( service.ipResourceGet( id ).isDynamic() );
    }

    @Test
    public void overlappingUndatedIpRangeIsRefused()
        throws Exception
    {
        // The first range is dated from the epoch and covers all of 10.250.1.x. The second is
        // undated and lies inside it, so saving it must throw. The exact message text is compared.
        service.ipResourceUpdate( ipResource( "10.250.1.0", "10.250.1.255", new Date( 0 ) ), false );
        BGException ex = assertThrows( BGException.class, () -> service.ipResourceUpdate( ipResource( "10.250.1.16", "10.250.1.32", null ), false ) );
        assertEquals( "Сохраняемый ресурс пересекается с другими ресурсами в текущий категории.", ex.getMessage() );
    }

    @Test
    public void runtimeManagerStoresSubscribedAddress()
        throws Exception
    {
        int id = service.ipResourceUpdate( ipResource( "10.250.2.0", "10.250.2.15", null ), false );
        // The manager for module 1 is built before the event is published. The event names the
        // category and address .5 of the resource just saved.
        new IpResourceRuntimeManager( true, Setup.getSetup(), 1 );
        EventProcessor.getInstance().publish( new IpResourceSubscribeEvent( 1, 0, 777002, "test", Set.of( ipCategoryId ), 777002L,
            InetAddress.getByName( "10.250.2.5" ).getAddress(), new Date() ) );

        String query = "SELECT COUNT(*) FROM inv_ip_resource_subscription_dyn_1 WHERE connectionId=777002 AND ipResourceId=" + id;
        int count = 0;
        // The row appears asynchronously, so the query polls up to 50 times, 100 ms apart, about
        // five seconds in all. It stops at the first nonzero count.
        for( int i = 0; i < 50 && count == 0; i++ )
        {
            Thread.sleep( 100 );
            try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
            {
                rs.next();
                count = rs.getInt( 1 );
            }
        }
        assertEquals( 1, count );
    }

    @Test
    public void numbersAreAddedAndTakenOverXml()
        throws Exception
    {
        // Adds three numbers as a range, then a single number. Adding a number already in the
        // range is refused with a message containing "уже существует".
        assertTrue( xml( "action=NumberResourceAdd&category_id=9901&numbers=7495990000-7495990002&date=01.01.2025" ).contains( "status=\"ok\"" ) );
        assertTrue( xml( "action=NumberResourceAdd&category_id=9901&numbers=7495990100&date=01.02.2025" ).contains( "status=\"ok\"" ) );
        assertTrue( xml( "action=NumberResourceAdd&category_id=9901&numbers=7495990001&date=01.03.2025" ).contains( "уже существует" ) );

        String table = xml( "action=NumberResourceTable&category_id=9901&status=all&to_number=7495990000" );
        // The greedy prefix makes the regex keep the last id attribute in the reply. If no id is
        // present, replaceAll leaves the text unchanged and parseInt throws.
        int id = Integer.parseInt( table.replaceAll( "(?s).* id=\"(\\d+)\".*", "$1" ) );
        // Reserves that number until one day ahead (86400000 ms) through the NumberResourceService
        // SOAP port.
        new WSClient( "admin", "admin" ).getPort( wsUrl, NumberResourceService.class, 1 ).setReserveDate( id, new Date( System.currentTimeMillis() + 86400000L ), "test" );

        // Today's date in the dd.MM.yyyy form used by the XML actions.
        String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
        String free = xml( "action=FreeNumberResourceList&category_id=9901&date=" + today );
        // The reserved number is no longer listed as free, while the other range number and the
        // single number still are.
        assertFalse( free.contains( "7495990000" ) );
        assertTrue( free.contains( "7495990002" ) && free.contains( "7495990100" ) );
        // After the reserve, deleting the number is refused with a message that its uses must be
        // deleted first.
        assertTrue( xml( "action=NumberResourceDelete&id=" + id ).contains( "удалить только после удаления использований" ) );
    }

    private static String xml( String query )
        throws Exception
    {
        // Sends a GET with a new client each call and returns the body whatever the HTTP status.
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( executer + query ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static IpResource ipResource( String from, String to, Date dateFrom )
        throws Exception
    {
        // Creates the shared IP category on first use.
        if( ipCategoryId == 0 )
        {
            IpCategory category = new IpCategory();
            category.setTitle( "test ip" );
            ipCategoryId = service.ipCategoryUpdate( category );
        }
        IpResource resource = new IpResource();
        resource.setCategoryId( ipCategoryId );
        // A literal address is parsed without a lookup and gives four bytes.
        resource.setAddressFrom( InetAddress.getByName( from ).getAddress() );
        resource.setAddressTo( InetAddress.getByName( to ).getAddress() );
        resource.setDateFrom( dateFrom );
        return resource;
    }
}
