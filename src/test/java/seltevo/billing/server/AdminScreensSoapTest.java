/*
 * Drives menu screens through the embedded server. It sends hand-built SOAP envelopes to kernel
 * services, and the executer URL for the group operation, then checks results by direct SQL on the
 * billing database. start writes a test home with payment pattern 7 and opens one JDBC connection.
 * It then inserts two contracts, the first with fc=1. stop deletes rows of those two contracts and
 * rows titled screens, closes the connection, stops the server and restores the previous Setup.
 */
package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.network.sms.StubHost;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Экраны меню через сервисы сервера: загрузка реестра платежей, меню личного кабинета, диалоги договора
 * модуля из схемы, динамический код, плательщик договора, групповая смена статуса.
 */
public class AdminScreensSoapTest
{
    /**
     * One client shared by the SOAP and executer calls.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    private static Setup previousSetup;
    /**
     * Opened in start, used by insert, query and cleanup, closed in stop.
     */
    private static Connection con;
    private static int cid1, cid2;

    @BeforeAll
    public static void start()
        throws Exception
    {
        String url = System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" );
        previousSetup = Setup.getSetup();
        // Pattern 7 has four columns, contract, summa, an empty one and receipt. The registry
        // lines in the payment test follow them field by field.
        TestServer.home( "admin-screens-test", "integration.payment.pattern.7.typeId=1\nintegration.payment.pattern.7.columns=contract,summa,,receipt" );
        con = DriverManager.getConnection( url, "root", "" );
        // Only this contract has fc=1, and the customer test expects its payer type to be jur.
        cid1 = insert( "INSERT INTO contract SET title='screens-1', date1=CURDATE(), fc=1" );
        cid2 = insert( "INSERT INTO contract SET title='screens-2', date1=CURDATE()" );

        http = TestServer.startHttp();
        base = TestServer.base( http );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        try( Statement st = con.createStatement() )
        {
            String cids = cid1 + "," + cid2;
            // The LEFT JOIN also deletes a register that has no items.
            st.executeUpdate( "DELETE r, i FROM payment_register r LEFT JOIN payment_register_item i ON i.register_id=r.id WHERE r.title='screens'" );
            st.executeUpdate( "DELETE FROM contract_payment WHERE cid IN (" + cids + ")" );
            st.executeUpdate( "DELETE FROM contract_balance WHERE cid IN (" + cids + ")" );
            st.executeUpdate( "DELETE FROM web_menu WHERE title='screens'" );
            st.executeUpdate( "DELETE FROM contract_web_menu WHERE contract_id IN (" + cids + ")" );
            // Customers are found through their link rows to the two contracts and deleted
            // together with those links.
            st.executeUpdate( "DELETE c, l FROM customer_link l LEFT JOIN customer c ON c.id=l.customer_id WHERE l.contract_id IN (" + cids + ")" );
            st.executeUpdate( "DELETE FROM contract_parameter_type_1 WHERE cid IN (" + cids + ")" );
            st.executeUpdate( "DELETE FROM contract_parameters_pref WHERE title='screens'" );
            st.executeUpdate( "DELETE FROM contract_status WHERE cid IN (" + cids + ")" );
            st.executeUpdate( "DELETE FROM contract_status_log WHERE cid IN (" + cids + ")" );
            // Contracts go last, after the rows that refer to them.
            st.executeUpdate( "DELETE FROM contract WHERE id IN (" + cids + ")" );
        }
        con.close();
        http.stop();
        System.clearProperty( "bgbilling.home" );
        Setup.setSetup( previousSetup );
    }

    private static int insert( String query )
        throws Exception
    {
        try( Statement st = con.createStatement() )
        {
            // Returns the generated key of the single inserted row.
            st.executeUpdate( query, Statement.RETURN_GENERATED_KEYS );
            try( ResultSet rs = st.getGeneratedKeys() )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    private static String query( String query )
        throws Exception
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            // First column of the first row as text, or null when there is no row.
            return rs.next() ? rs.getString( 1 ) : null;
        }
    }

    /**
     * Вызов сервиса пакета ru.seltevo.bgbilling.kernel.&lt;pkg&gt;.common.service.
     */
    private static String soap( String pkg, String service, String operation, String body )
        throws Exception
    {
        // The namespace reverses the dot-separated segments of pkg, so a.b becomes b.a between
        // fixed parts. The URL path below uses pkg as given.
        String ns = "http://service.common." + String.join( ".", List.of( pkg.split( "\\." ) ).reversed() )
            + ".kernel.bgbilling.seltevo.ru/";
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation + " xmlns:ns=\"" + ns
            + "\">" + body + "</ns:" + operation + "></S:Body></S:Envelope>";
        // Basic authorization of the admin login, sent with every call.
        String auth = "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) );
        // POSTs the envelope and returns the body whatever the status, so callers check faults by
        // looking for text in it.
        return client.send( HttpRequest.newBuilder( URI.create( base + "/ws/ru.seltevo.bgbilling.kernel." + pkg + "/" + service ) )
            .header( "Content-Type", "text/xml; charset=utf-8" ).header( "Authorization", auth ).POST( HttpRequest.BodyPublishers.ofString( envelope ) )
            .build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static String returned( String response )
    {
        // Non-greedy, so the first return element is taken. The dot does not match line breaks, so
        // a multi-line return fails the assertion, whose message is the whole response.
        Matcher m = Pattern.compile( "<return>(.*?)</return>" ).matcher( response );
        assertTrue( m.find(), response );
        return m.group( 1 );
    }

    @Test
    public void registryOfTwoPaymentsIsPostedAndRolledBack()
        throws Exception
    {
        // J25: строка с неизвестным договором - в ошибки, две другие - платежи договоров
        String file = "screens-1;100,50;;R-1\nscreens-2;20;;R-2\nnone;5;;R-3\n";
        // The file is sent as Base64 in data, and the new register id is read from the return
        // element.
        String id = returned( soap( "integration", "IntegrationService", "loadRegister", "<patternId>7</patternId><type>0</type><data>"
            + Base64.getEncoder().encodeToString( file.getBytes( StandardCharsets.UTF_8 ) ) + "</data><date>2024-03-05T12:00:00</date><title>screens</title>" ) );
        String items = soap( "integration", "IntegrationService", "registerItems", "<registerId>" + id + "</registerId>" );
        assertTrue( items.contains( "<contract>screens-2</contract>" ) && items.contains( "<value>R-2</value>" ) && items.contains( "Строка 3" ), items );

        assertFalse( soap( "integration", "IntegrationService", "processRegister", "<type>0</type><registerId>" + id + "</registerId>" ).contains( "Fault" ) );
        // 100,50 plus 20 gives 120.50, so the comma in the first line is taken as a decimal
        // separator.
        assertEquals( "120.50", query( "SELECT SUM(summa) FROM contract_payment WHERE cid IN (" + cid1 + "," + cid2 + ")" ) );
        // A processed register cannot be deleted, and the refusal message asks for a rollback.
        assertTrue( soap( "integration", "IntegrationService", "deleteRegister", "<type>0</type><registerId>" + id + "</registerId>" ).contains( "откатите" ) );

        assertFalse( soap( "integration", "IntegrationService", "rollbackRegister", "<type>0</type><registerId>" + id + "</registerId>" ).contains( "Fault" ) );
        // Rollback removes both payments.
        assertEquals( "0", query( "SELECT COUNT(*) FROM contract_payment WHERE cid IN (" + cid1 + "," + cid2 + ")" ) );
    }

    @Test
    public void cabinetMenuIsSavedAndSetToContracts()
        throws Exception
    {
        // J18
        String id = returned( soap( "admin.web", "BGWebService", "webMenuUpdate", "<webMenu><title>screens</title><data>&lt;group/&gt;</data></webMenu>" ) );
        // The menu data is escaped as XML text and comes back escaped the same way.
        assertTrue( soap( "admin.web", "BGWebService", "webMenuList", "<withData>true</withData>" ).contains( "<data>&lt;group/&gt;</data>" ) );
        // A repeated contractIds element carries the list of two contracts.
        assertFalse( soap( "admin.web", "BGWebService", "setWebMenuIdForContracts", "<webMenuId>" + id + "</webMenuId><contractIds>" + cid1
            + "</contractIds><contractIds>" + cid2 + "</contractIds>" ).contains( "Fault" ) );
        // Both contracts are linked to the menu.
        assertEquals( "2", query( "SELECT COUNT(*) FROM contract_web_menu WHERE menu_id=" + id ) );
        // The search module list is expected to be empty.
        assertEquals( "[]", returned( soap( "admin.web", "BGWebService", "getContractSearchModuleList", "" ) ) );
    }

    @Test
    public void cabinetTablesOfAuthModesAndContractMenuAnswer()
        throws Exception
    {
        // J18: таблицы ядра вкладки режимов авторизации и раздела меню договора
        String id = returned( soap( "admin.web", "BGWebService", "webMenuUpdate", "<webMenu><title>screens</title></webMenu>" ) );
        // Links the menu to the first contract only, so the table below must mark it selected.
        soap( "admin.web", "BGWebService", "setWebMenuIdForContract", "<webMenuId>" + id + "</webMenuId><contractId>" + cid1 + "</contractId>" );
        String menus = soap( "table", "TableService", "tableDataSourceGet", "<component>kernel</component><componentId>0</componentId>"
            + "<tableKey>ContractWebMenu</tableKey><tableParams><contractId>" + cid1 + "</contractId></tableParams>" );
        // The match depends on id, title and selected following one another in exactly this order
        // in the response.
        assertTrue( menus.contains( "<value>" + id + "</value></values><values><name>title</name><value>screens</value></values><values><name>selected</name><value>true</value>" ), menus );
        // With no table params, the auth-mode table must still have a handler column.
        assertTrue( soap( "table", "TableService", "tableDataSourceGet", "<component>kernel</component><componentId>0</componentId><tableKey>WebAuthMode</tableKey>"
            + "<tableParams/>" ).contains( "<name>handler</name>" ) );
    }

    @Test
    public void dialogConfigsOfSeededModuleAndDynamicClassesAreListed()
        throws Exception
    {
        // J26: модуль 1 схемы, ресурсы editor/*.json его серверного пакета; J40: каталог дин. кода есть
        assertTrue( soap( "contract.config", "DialogConfigService", "dialogConfigList", "<moduleId>1</moduleId>" ).contains( "<key>contract</key>" ) );
        // Only the presence of the response element is checked, not its content.
        assertTrue( soap( "dynamic", "DynamicCodeService", "getDynamicClasses", "" ).contains( "getDynamicClassesResponse" ) );
    }

    @Test
    public void customerOfLegalContractHasItsType()
        throws Exception
    {
        // J21: тип плательщика - там, где его читает панель плательщика
        soap( "customer", "CustomerService", "customerNewSet", "<contractId>" + cid1 + "</contractId>" );
        // customerNewSet gives the contract a payer, and its parameters come back as JSON text.
        String customer = returned( soap( "customer", "CustomerService", "customerParameterGet", "<contractId>" + cid1 + "</contractId>" ) );
        assertTrue( customer.startsWith( "{" ) && new JSONObject( customer ).getString( "personType" ).equals( "jur" ), customer );
    }

    @Test
    public void companyFoundByTaxNumberIsWrittenToMappedParameter()
        throws Exception
    {
        // J21: ответ поиска несёт bgMapping (поле - параметр договора), с ним клиент отдаёт сведения в параметры
        int pid = insert( "INSERT INTO contract_parameters_pref SET pt=1, title='screens'" );
        // The stub host is closed when the try block ends.
        try( StubHost stub = new StubHost( "CustomerLookupStub.java", "stubs/data/companies.properties" ) )
        {
            // The provider URL points at the stub, and the pid names the parameter that the tax
            // number is written to.
            Setup.getSetup().set( "customer.provider.pb.url", stub.url( "/pb" ) );
            Setup.getSetup().set( "customer.parameter.provider.inn.pid", String.valueOf( pid ) );
            JSONObject company = new JSONObject( returned( soap( "contract.api", "CustomerParameterProviderService", "searchParameters", "<input>7701000017</input>" ) ) );
            // Only bgMapping and inn from the search result are sent back.
            JSONObject update = new JSONObject().put( "bgMapping", company.getJSONObject( "bgMapping" ) ).put( "inn", company.getString( "inn" ) );
            assertFalse( soap( "contract.api", "CustomerParameterProviderService", "updateContractParameters", "<contractId>" + cid1
                + "</contractId><data>" + update + "</data>" ).contains( "Fault" ) );
            // The tax number lands in the parameter named by pid.
            assertEquals( "7701000017", query( "SELECT val FROM contract_parameter_type_1 WHERE cid=" + cid1 + " AND pid=" + pid ) );
        }
    }

    @Test
    public void groupOperationsInMenuChangeStatusOfTwoContracts()
        throws Exception
    {
        // J23
        assertTrue( client.send( HttpRequest.newBuilder( URI.create( base + "/executer?user=admin&pswd=admin&module=admin&action=MenuAndToolBar" ) ).build(),
            HttpResponse.BodyHandlers.ofString() ).body().contains( "ru.seltevo.bgbilling.kernel.admin.groupaction.client.ContractGroupOperation" ) );
        // Changes both contracts to status 4 in one call. The reply is ignored, and the result is
        // checked by SQL instead.
        client.send( HttpRequest.newBuilder( URI.create( base + "/executer?user=admin&pswd=admin&module=contract&action=ContractGroupOperation&type=changeStatus&status=4"
            + "&date1=01.03.2024&cids=" + cid1 + "," + cid2 ) ).build(), HttpResponse.BodyHandlers.ofString() );
        assertEquals( "2", query( "SELECT COUNT(*) FROM contract WHERE status=4 AND id IN (" + cid1 + "," + cid2 + ")" ) );
    }
}
