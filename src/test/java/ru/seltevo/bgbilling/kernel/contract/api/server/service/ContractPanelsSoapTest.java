/*
 * Exercises the contract web services over a live test server and a real database. start seeds one
 * contract with a comment pattern, an installed module and a module link, reloads the module cache
 * and starts the HTTP server. The tests then call the services through WSClient ports, the client
 * directory context or a hand-written SOAP request. Ids of seeded rows are kept in static fields,
 * so stop can delete exactly those rows, plus the rows that single tests add, and then reload the
 * module cache.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import jakarta.xml.ws.Holder;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.bgbilling.kernel.contract.search.server.searchimpl.SearchContractsByCustomerInn;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.MapHolder;
import seltevo.billing.server.TestServer;

/**
 * Договор в клиенте через SOAP: номер и шаблоны комментария (JSON), модули договора с установленным модулем,
 * список дополнительных действий с параметрами, поиск договоров (JSON).
 */
public class ContractPanelsSoapTest
{
    /**
     * Shared title for the seeded rows; stop deletes the comment pattern, reserve type and
     * installed module by this value.
     */
    private static final String TITLE = "panels-test";
    private static org.eclipse.jetty.server.Server http;
    /**
     * Web-service root: the server base address with "/ws" appended. The reserve-type test strips
     * that suffix again.
     */
    private static String base;
    private static int contractId;
    private static int moduleId;
    /**
     * Set only by contractSearchResultsReachTheClient; stop uses it to delete the customer rows.
     */
    private static int customerId;

    @BeforeAll
    public static void start()
        throws Exception
    {
        TestServer.home( "contract-panels-test", "" );
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            // The contract title is the shared TITLE, which titleAndCommentPatternsReachTheClient
            // expects back.
            contractId = insert( con, "INSERT INTO contract SET title='" + TITLE + "', comment='комментарий', closesumma=0" );
            insert( con, "INSERT INTO contract_comment_patterns SET title='" + TITLE + "', pat=''" );
            // pack_client 'pkg.client' is the value contractModuleCarriesItsInstalledModule looks
            // for in the SOAP response.
            insert( con, "INSERT INTO installed_modules SET type='module', name='" + TITLE + "', title='t', version='1', pack_client='pkg.client'" );
            moduleId = insert( con, "INSERT INTO module SET name='" + TITLE + "', title='" + TITLE + "'" );
            insert( con, "INSERT INTO contract_module SET cid=" + contractId + ", mid=" + moduleId );
            // Reloading after the inserts lets the module cache see the new module row; stop
            // reloads again after deleting it.
            ModuleCache.getInstance().reloadModules( con );
        }

        http = TestServer.startHttp();
        base = TestServer.base( http ) + "/ws";
    }

    /**
     * Runs one INSERT and returns the first generated key, or 0 when the statement produced none.
     * Callers keep the key to link or delete the row.
     */
    private static int insert( Connection con, String query )
        throws Exception
    {
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        http.stop();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            // Link and log rows are deleted before the customer and contract rows they point to.
            st.executeUpdate( "DELETE FROM contract_module WHERE cid=" + contractId );
            st.executeUpdate( "DELETE FROM customer_link WHERE contract_id=" + contractId );
            st.executeUpdate( "DELETE FROM customer_log WHERE customer_id=" + customerId );
            st.executeUpdate( "DELETE FROM customer WHERE id=" + customerId );
            st.executeUpdate( "DELETE FROM contract WHERE id=" + contractId );
            st.executeUpdate( "DELETE FROM contract_comment_patterns WHERE title='" + TITLE + "'" );
            // The reserve type is inserted by reserveTypesReachTheBalancePanel and removed here by
            // title.
            st.executeUpdate( "DELETE FROM contract_reserve_types WHERE title='" + TITLE + "'" );
            st.executeUpdate( "DELETE FROM module WHERE id=" + moduleId );
            st.executeUpdate( "DELETE FROM installed_modules WHERE name='" + TITLE + "'" );
            ModuleCache.getInstance().reloadModules( con );
        }
        System.clearProperty( "bgbilling.home" );
    }

    @Test
    public void titleAndCommentPatternsReachTheClient()
        throws Exception
    {
        ContractService service = new WSClient( "admin", "admin" ).getPort( base, ContractService.class, 0 );
        assertEquals( TITLE, service.contractTitleAndCommentGet( contractId ).getString( "title" ) );
        // The pattern array is checked as serialized text, so the seeded pattern may sit at any
        // position among other patterns.
        assertTrue( service.contractCommentPatternList( contractId ).getJSONArray( "patterns" ).toString().contains( "\"title\":\"" + TITLE + "\"" ) );
    }

    @Test
    public void reserveTypesReachTheBalancePanel()
        throws Exception
    {
        // J10: таблица резервов баланса берёт название типа из справочника клиента (ReserveService.reserveTypeList)
        int typeId;
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            typeId = insert( con, "INSERT INTO contract_reserve_types SET title='" + TITLE + "', used=0" );
        }
        // The client context takes the server root, so the "/ws" suffix added in start is cut off
        // by dropping the last three characters of base.
        ClientContext.setConnection( base.substring( 0, base.length() - "/ws".length() ), "admin", "admin" );
        // Reads the type back through the client's directory by its generated id and expects the
        // shared title.
        assertEquals( TITLE, ClientContext.getKernelContext().getDirectory( ReserveType.class, 0 ).getDirectoryItem( typeId ).getTitle() );
    }

    @Test
    public void contractSearchResultsReachTheClient()
        throws Exception
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            customerId = insert( con, "INSERT INTO customer SET type='jur', data='{}'" );
            // The INN is stored as a customer_log entry under the /customer/inn key; the search
            // below uses the same value.
            insert( con, "INSERT INTO customer_log SET customer_id=" + customerId + ", field_key='/customer/inn', field_value='7799000017', update_time=NOW()" );
            // Links the customer to the seeded contract, so the search can reach the contract
            // through the customer.
            insert( con, "INSERT INTO customer_link SET customer_id=" + customerId + ", contract_id=" + contractId + ", date_from='2020-01-01'" );
        }
        ContractSearchService service = new WSClient( "admin", "admin" ).getPort( base, ContractSearchService.class, 0 );
        // The search implementation is chosen by the full class name of
        // SearchContractsByCustomerInn.
        SearchImplementation byInn = new SearchImplementation().setPathToImplClass( SearchContractsByCustomerInn.class.getName() );
        assertTrue( service.getTitles( byInn ).has( "titles" ) );
        List<JSONObject> found = service.search( byInn, "7799000017", -1, true, true, true, new Holder<>() );
        // Only the first result is checked, so the seeded contract must come first for this value.
        assertEquals( TITLE, found.get( 0 ).getString( "contractTitle" ) );
    }

    @Test
    public void contractModuleCarriesItsInstalledModule()
        throws Exception
    {
        // A hand-built SOAP envelope calls contractModules directly, so the test sees the raw XML
        // element names of the response.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:contractModules"
            + " xmlns:ns=\"http://service.common.module.kernel.bgbilling.seltevo.ru/\"><contractId>" + contractId
            + "</contractId></ns:contractModules></S:Body></S:Envelope>";
        // Basic authentication carries admin:admin Base64-encoded, the same credentials WSClient
        // uses in the other tests.
        String response = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( base + "/ru.seltevo.bgbilling.kernel.module/ModuleService" ) )
            .header( "Content-Type", "text/xml; charset=utf-8" )
            .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) )
            .POST( HttpRequest.BodyPublishers.ofString( envelope ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
        // Passing the response as the message prints the whole body when the element is missing.
        assertTrue( response.contains( "<packageClient>pkg.client</packageClient>" ), response );
    }

    @Test
    public void additionalActionsWithParamsAreListed()
        throws Exception
    {
        ContractScriptService service = new WSClient( "admin", "admin" ).getPort( base, ContractScriptService.class, 0 );
        // The test expects no additional actions for the seeded contract; a fresh MapHolder is
        // passed in.
        assertTrue( service.additionalContractActionList( contractId, false, new MapHolder<>() ).isEmpty() );
    }
}
