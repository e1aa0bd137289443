/*
 * Runs tariff actions end to end through the real HTTP servlets against a database reached by
 * JDBC. It uses two request styles: query-string calls to the executer servlet that answer in XML,
 * and SOAP envelopes posted to web services with Basic authentication. The shared connection seeds
 * rows before a call and reads back ids and counts afterwards through intOf. Setup must finish
 * before any test, since every helper uses the static client, base URL and connection. Teardown
 * deletes every row matched by the tariff-jobs titles or the two test codes, so reruns start
 * clean.
 */
package seltevo.billing.server.tariff.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seltevo.billing.server.TestServer;

/**
 * Тарифные задачи через настоящие сервлеты на базе billing: дерево тарифа модуля npay (J28), группы,
 * планы по маске и персональный тариф договора (J29), группы диапазонов и импорт зон (J30).
 */
public class TariffJobsHttpTest
{
    private static final HttpClient client = HttpClient.newHttpClient();
    private static org.eclipse.jetty.server.Server http;
    /**
     * Root URL of the started server; both helpers append their servlet path to it.
     */
    private static String base;
    /**
     * Shared by setup, tests and teardown; it is closed only in stop, after the cleanup statements
     * have used it.
     */
    private static Connection con;

    @BeforeAll
    public static void start()
        throws Exception
    {
        // Connection settings come from system properties, so another database can be chosen
        // without code changes.
        String url = System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" );
        TestServer.home( "tariff-jobs-test", "" );
        con = DriverManager.getConnection( url, System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );

        http = TestServer.startHttp();
        base = TestServer.base( http );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        // Deletion follows the links between rows: range items before their maps, geographic codes
        // before the destinations they join to.
        try( Statement st = con.createStatement() )
        {
            st.executeUpdate( "DELETE FROM contract WHERE title='tariff-jobs-77-1'" );
            st.executeUpdate( "DELETE FROM tariff_plan WHERE title LIKE 'tariff-jobs-%'" );
            st.executeUpdate( "DELETE FROM tariff_group WHERE title='tariff-jobs-group'" );
            // The subquery finds the map by its title, so the items have to go while that map row
            // still exists.
            st.executeUpdate( "DELETE FROM range_map_item_0 WHERE mapId IN (SELECT id FROM range_map WHERE title='tariff-jobs-map')" );
            st.executeUpdate( "DELETE FROM range_map WHERE title='tariff-jobs-map'" );
            st.executeUpdate( "DELETE FROM geographic_code_1 WHERE code IN ('20495','20812')" );
            st.executeUpdate( "DELETE FROM dest_1 WHERE title LIKE 'tariff-jobs-%'" );
        }
        con.close();
        http.stop();
        // System properties are JVM-wide; clearing this one keeps it from leaking into later test
        // classes.
        System.clearProperty( "bgbilling.home" );
    }

    /**
     * Sends a GET with the fixed test login and returns the raw body without checking the status
     * code.
     */
    private static String xml( String module, String action, String... params )
        throws Exception
    {
        // Module and action are appended without encoding, so they must already be URL-safe.
        StringBuilder query = new StringBuilder( "user=admin&pswd=admin&module=" + module + "&action=" + action );
        // Extra params are read as name, value pairs; an odd count overruns the array on the last
        // name.
        for( int i = 0; i < params.length; i += 2 )
        {
            // Only values are encoded, e.g. the tabs and newlines of the import data in J30.
            query.append( '&' ).append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], StandardCharsets.UTF_8 ) );
        }
        return client.send( HttpRequest.newBuilder( URI.create( base + "/executer?" + query ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    /**
     * Wraps a body fragment in a SOAP envelope, posts it to the named service and returns the body
     * even for a fault, so callers inspect its text.
     */
    private static String soap( String pkg, String ns, String service, String operation, String body )
        throws Exception
    {
        // The ns argument is spliced into the middle of the operation's namespace, so each service
        // passes its own segment.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation + " xmlns:ns=\"http://service.common."
            + ns + ".kernel.bgbilling.seltevo.ru/\">" + body + "</ns:" + operation + "></S:Body></S:Envelope>";
        String auth = "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) );
        return client.send( HttpRequest.newBuilder( URI.create( base + "/ws/" + pkg + "/" + service ) ).header( "Content-Type", "text/xml; charset=utf-8" )
            .header( "Authorization", auth ).POST( HttpRequest.BodyPublishers.ofString( envelope ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    /**
     * Returns column 1 of the first row; an empty result fails the test, with the query text as
     * the message.
     */
    private static int intOf( String query )
        throws Exception
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            assertTrue( rs.next(), query );
            return rs.getInt( 1 );
        }
    }

    @Test
    public void moduleTreeConfigIsServed()
        throws Exception
    {
        // J28: список модулей для дерева тарифа и описание дерева модуля npay
        String modules = xml( "service", "Modules" );
        assertTrue( modules.contains( "<module id=\"1\" name=\"npay\"" ), modules );
        // The tree description must contain its root element and name the MultCostTariffTreeNode
        // class.
        String config = xml( "tariff", "GetModuleTariffConfig", "moduleName", "npay" );
        assertTrue( config.contains( "<tree root=\"root\">" )
                    && config.contains( "class2=\"ru.seltevo.bgbilling.kernel.tariff.server.tree.MultCostTariffTreeNode\"" ), config );
    }

    @Test
    public void contractSeesGroupsMaskedPlansAndDeletesPersonalTariff()
        throws Exception
    {
        // J29
        String api = "ru.seltevo.bgbilling.kernel.contract.api";
        try( Statement st = con.createStatement() )
        {
            st.executeUpdate( "INSERT INTO contract (title) VALUES ('tariff-jobs-77-1')" );
            // Under LIKE wildcards only tariff-jobs-77% matches the contract title
            // tariff-jobs-77-1; the 88 pattern does not.
            st.executeUpdate( "INSERT INTO tariff_plan (title, pattern) VALUES ('tariff-jobs-masked', 'tariff-jobs-77%'), ('tariff-jobs-other', 'tariff-jobs-88%')" );
            st.executeUpdate( "INSERT INTO tariff_group (title) VALUES ('tariff-jobs-group')" );
        }
        // The contract id is read back after the insert and reused as the fragment for every SOAP
        // call below.
        String cid = "<contractId>" + intOf( "SELECT id FROM contract WHERE title='tariff-jobs-77-1'" ) + "</contractId>";

        String groups = soap( api, "api.contract", "ContractTariffService", "contractTariffGroupList", cid );
        assertTrue( groups.contains( "title=\"tariff-jobs-group\"" ), groups );
        // With useFilter true, the list must contain the masked plan and leave out the plan whose
        // pattern targets 88.
        String plans = soap( api, "api.contract", "ContractTariffService", "contractTariffListByParam",
                             cid + "<tariffPlanId>0</tariffPlanId><showUsed>false</showUsed><useFilter>true</useFilter>" );
        assertTrue( plans.contains( "title=\"tariff-jobs-masked\"" ) && !plans.contains( "tariff-jobs-other" ), plans );

        // The personal tariff is sent with id 0, and its stored id is then looked up by title.
        soap( api, "api.contract", "ContractTariffService", "personalTariffUpdate",
              cid + "<personalTariff><id>0</id><title>tariff-jobs-personal</title><useTitleInWeb>true</useTitleInWeb></personalTariff>" );
        // MAX picks the newest row if an earlier run left one with the same title.
        int id = intOf( "SELECT MAX(id) FROM contract_tree_link WHERE title='tariff-jobs-personal'" );
        String deleted = soap( api, "api.contract", "ContractTariffService", "personalTariffDelete", cid + "<id>" + id + "</id>" );
        assertFalse( deleted.contains( "Fault" ), deleted );
        // Success is checked in the database: no row with that id may remain.
        assertEquals( 0, intOf( "SELECT COUNT(*) FROM contract_tree_link WHERE id=" + id ) );
    }

    @Test
    public void rangeMapItemGetsItsIdAndZonesImport()
        throws Exception
    {
        // J30
        String phone = "ru.seltevo.bgbilling.kernel.base.phone";
        // The map is sent with id 0, and its real id is then read back by title.
        soap( phone, "phone.base", "RangeMapService", "rangeMapUpdate", "<rangeMap id=\"0\" title=\"tariff-jobs-map\"/>" );
        int mapId = intOf( "SELECT id FROM range_map WHERE title='tariff-jobs-map'" );
        String item = soap( phone, "phone.base", "RangeMapService", "rangeMapItemUpdate",
                            "<rangeMapId>" + mapId + "</rangeMapId><item id=\"0\" rangeFrom=\"100\" rangeTo=\"199\"/>" );
        // The returned value must equal the id stored for the only item of this fresh map.
        assertTrue( item.contains( "<return>" + intOf( "SELECT id FROM range_map_item_0 WHERE mapId=" + mapId ) + "</return>" ), item );

        // Data holds one code, a tab and a title per line, with both add and update switched on.
        String body = xml( "tariff.voice", "GeographicCodeImport", "mid", "1", "add", "1", "update", "1", "data",
                           "20495\ttariff-jobs-Москва\n20812\ttariff-jobs-Петербург\n" );
        assertTrue( body.contains( "status=\"ok\"" ), body );
        // Both imported codes must exist and join destinations with the prefixed titles, read from
        // the tables suffixed _1, paired here with mid 1.
        assertEquals( 2, intOf( "SELECT COUNT(*) FROM geographic_code_1 g JOIN dest_1 d ON d.id=g.dest_id WHERE d.title LIKE 'tariff-jobs-%'" ) );
    }
}
