/*
 * Walks contract jobs through the real servlets and SOAP services against the test database. The
 * whole class shares one server, one pattern and one base contract created in start, and each test
 * adds its own data on top. Several tests write to the shared contractId, while others create
 * their own contracts through contract. The xml helper sends URL-encoded executer requests as
 * admin, and soap posts envelopes to /ws services. Direct JDBC on con seeds rows and checks
 * results that the replies do not show. stop deletes every test contract through the service, then
 * the pattern and the shared parameter and payment-type rows.
 */
package seltevo.billing.server.contract.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seltevo.billing.server.TestServer;

/**
 * Договорные задачи через настоящие сервлеты на базе billing: договор из шаблона, карточка, параметры,
 * баланс, режим, заметки, субдоговор, удаление.
 */
public class ContractJobsHttpTest
{
    /**
     * soap turns this package into both the /ws path and the reversed namespace of the contract
     * services.
     */
    private static final String API = "ru.seltevo.bgbilling.kernel.contract.api";
    private static final HttpClient client = HttpClient.newHttpClient();
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    private static Connection con;
    /**
     * Set once in start and used for every contract created here. stop deletes it.
     */
    private static int patternId;
    private static int contractId;

    @BeforeAll
    public static void start()
        throws Exception
    {
        // TestServer.home runs before the connection and the server start because it installs the
        // Setup that startHttp reads.
        String url = System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" );
        TestServer.home( "contract-jobs-test", "" );
        con = DriverManager.getConnection( url, System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );

        http = TestServer.startHttp();
        base = TestServer.base( http );

        // J6: шаблон через contract/UpdateContractPattern, договор по нему через ContractService.contractCreate
        assertOk( xml( "contract", "UpdateContractPattern", "pid", "0", "title", "jobs-test-pattern", "mode", "0", "tariff", "",
                       "parameter", "0", "modules", "<data/>", "plugins", "<plugins/>" ) );
        // Read back by title with MAX(id), so the newest pattern of that title is used if earlier
        // runs left others behind.
        patternId = intOf( "SELECT MAX(id) FROM contract_pattern WHERE title='jobs-test-pattern'" );
        // contractCreate returns the new id as the text of its return element, which returnOf
        // extracts. Unlike contracts made by contract, the base contract gets a password.
        contractId = Integer.parseInt( returnOf( soap( API, "ContractService", "contractCreate", "<data><contractSubMode>0</contractSubMode>"
            + "<contractSuperId>0</contractSuperId><dateFrom>2026-12-01T00:00:00</dateFrom><password>jobs-pswd</password><patternId>" + patternId
            + "</patternId><title>jobs-test-1</title></data>" ) ) );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        // Matches every contract whose title contains jobs-test-, including those made by single
        // tests and any left from earlier runs. Each is removed through contractDelete with
        // save=false rather than plain SQL; the archive test passes true.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE title LIKE '%jobs-test-%'" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                soap( API, "ContractService", "contractDelete", "<contractId>" + rs.getInt( 1 ) + "</contractId><save>false</save>" );
            }
        }
        try( Statement st = con.createStatement() )
        {
            st.executeUpdate( "DELETE FROM contract_pattern WHERE id=" + patternId );
            // Parameters and payment types are matched by title because several tests create rows
            // with the same title.
            st.executeUpdate( "DELETE FROM contract_parameters_pref WHERE title='jobs-test-param'" );
            st.executeUpdate( "DELETE FROM contract_payment_types WHERE title='jobs-test-pt'" );
        }
        con.close();
        http.stop();
        System.clearProperty( "bgbilling.home" );
    }

    private static String xml( String module, String action, String... params )
        throws Exception
    {
        StringBuilder query = new StringBuilder( "user=admin&pswd=admin&module=" + module + "&action=" + action );
        // Parameters come as name, value pairs. Only values are URL-encoded, so names must already
        // be URL-safe, and an odd count throws on the missing value.
        for( int i = 0; i < params.length; i += 2 )
        {
            query.append( '&' ).append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], StandardCharsets.UTF_8 ) );
        }
        return client.send( HttpRequest.newBuilder( URI.create( base + "/executer?" + query ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static String soap( String pkg, String service, String operation, String body )
        throws Exception
    {
        // The package parts are appended in reverse: a package a.b.c gives the namespace
        // service.common.c.b.a with a trailing slash. The URL path keeps the package as written.
        String[] parts = pkg.split( "\\." );
        StringBuilder ns = new StringBuilder( "http://service.common" );
        for( int i = parts.length - 1; i >= 0; i-- )
        {
            ns.append( '.' ).append( parts[i] );
        }
        // The prefix must stay ns, because the parameter tests send xsi:type="ns:entityAttrText",
        // which resolves through this declaration.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation + " xmlns:ns=\"" + ns
            + "/\">" + body + "</ns:" + operation + "></S:Body></S:Envelope>";
        String auth = "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) );
        return client.send( HttpRequest.newBuilder( URI.create( base + "/ws/" + pkg + "/" + service ) ).header( "Content-Type", "text/xml; charset=utf-8" )
            .header( "Authorization", auth ).POST( HttpRequest.BodyPublishers.ofString( envelope ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static String returnOf( String response )
    {
        // Finds the first return element with text-only content. A Fault or a nested return fails
        // the assert, and the assert message prints the whole reply.
        Matcher m = Pattern.compile( "<return>([^<]*)</return>" ).matcher( response );
        assertTrue( m.find(), response );
        return m.group( 1 );
    }

    private static void assertOk( String body )
    {
        assertTrue( body.contains( "status=\"ok\"" ), body );
    }

    private static int intOf( String query )
        throws Exception
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            // Aggregates such as MAX and COUNT always give one row. MAX over no rows is SQL NULL,
            // which getInt reads as 0.
            assertTrue( rs.next(), query );
            return rs.getInt( 1 );
        }
    }

    /** A contract of the class's pattern, open from 2026-12-01; returns its id. */
    private static int contract( String title )
        throws Exception
    {
        // Same request as in start, but without a password.
        return Integer.parseInt( returnOf( soap( API, "ContractService", "contractCreate", "<data><contractSubMode>0</contractSubMode>"
            + "<contractSuperId>0</contractSuperId><dateFrom>2026-12-01T00:00:00</dateFrom><patternId>" + patternId
            + "</patternId><title>" + title + "</title></data>" ) ) );
    }

    /** A payment type "jobs-test-pt", removed after the class; returns its id. */
    private static int paymentType()
        throws Exception
    {
        try( Statement st = con.createStatement() )
        {
            // Every call adds another row with the same title, and the newest id is returned. stop
            // removes all of them by title.
            st.executeUpdate( "INSERT INTO contract_payment_types (title) VALUES ('jobs-test-pt')" );
        }
        return intOf( "SELECT MAX(id) FROM contract_payment_types WHERE title='jobs-test-pt'" );
    }

    @Test
    public void cardShowsTheContract()
        throws Exception
    {
        // J5: без настроек contractcard.* в карточке все разделы договора
        String body = xml( "contract", "ContractCard", "cid", String.valueOf( contractId ) );
        assertOk( body );
        // The dateFrom sent in start must come back as date1 in dd.MM.yyyy.
        assertTrue( body.contains( "title=\"jobs-test-1\"" ) && body.contains( "date1=\"01.12.2026\"" ), body );
    }

    @Test
    public void textParameterIsListed()
        throws Exception
    {
        // J8
        assertOk( xml( "admin", "UpdateContractParameter", "id", "0", "pt", "1", "title", "jobs-test-param" ) );
        // MAX(id) picks the parameter just created, since other tests add parameters with this
        // title too.
        int pid = intOf( "SELECT MAX(id) FROM contract_parameters_pref WHERE title='jobs-test-param'" );
        // xsi:type selects the text kind of attribute, and entitySpecAttrId is the parameter id
        // just read.
        String response = soap( API, "ContractService", "contractParameterUpdate", "<contractId>" + contractId + "</contractId>"
            + "<attr xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns:entityAttrText\"><entityId>" + contractId
            + "</entityId><entitySpecAttrId>" + pid + "</entitySpecAttrId><value>Петров</value></attr>" );
        assertTrue( response.contains( "contractParameterUpdateResponse" ), response );
        String body = xml( "contract", "ContractParameters", "cid", String.valueOf( contractId ) );
        assertTrue( body.contains( "pid=\"" + pid + "\"" ) && body.contains( "value=\"Петров\"" ), body );
    }

    @Test
    public void balanceDetailEndsWithOutgoingRest()
        throws Exception
    {
        // J10: платёж и его удаление; итог детализации - исходящий остаток
        int pt = paymentType();
        String cid = String.valueOf( contractId );
        assertOk( xml( "contract", "UpdateContractPayment", "id", "0", "pt", String.valueOf( pt ), "cid", cid, "date", "05.12.2026", "summa", "70" ) );
        assertOk( xml( "contract", "UpdateContractPayment", "id", "0", "pt", String.valueOf( pt ), "cid", cid, "date", "06.12.2026", "summa", "30" ) );
        // Payments of 70 and 30 are added, then the one with the highest id, the later 30, is
        // deleted. The month's detail must therefore total 70.00.
        assertOk( xml( "contract", "DeleteContractPayment", "cid", cid, "id", String.valueOf( intOf( "SELECT MAX(id) FROM contract_payment WHERE cid=" + cid ) ) ) );

        String body = xml( "contract", "ContractBalanceDetail", "cid", cid, "date1", "01.12.2026", "date2", "31.12.2026" );
        assertTrue( body.contains( "<table summa=\"70.00\">" ), body );
    }

    @Test
    public void balanceDetailFromMidMonthCountsEarlierPayments()
        throws Exception
    {
        // J10: период с середины месяца - остаток считается с 1-го числа, платёж до начала периода в исходящем остатке
        int pt = paymentType();
        // A separate contract keeps this payment apart from the ones on the shared contract.
        String cid = String.valueOf( contract( "jobs-test-bal" ) );
        assertOk( xml( "contract", "UpdateContractPayment", "id", "0", "pt", String.valueOf( pt ), "cid", cid, "date", "05.12.2026", "summa", "70" ) );

        // The period starts on the 10th, after the payment on the 5th, yet the total must still be
        // 70.00.
        String body = xml( "contract", "ContractBalanceDetail", "cid", cid, "date1", "10.12.2026", "date2", "31.12.2026" );
        assertTrue( body.contains( "<table summa=\"70.00\">" ), body );
    }

    @Test
    public void balanceAllListsPaymentOfDeletedUser()
        throws Exception
    {
        // J10: платёж пользователя, которого уже нет в справочнике, - в отчёте ContractBalanceAll со своей суммой
        int pt = paymentType();
        String cid = String.valueOf( contract( "jobs-test-bal-all" ) );
        assertOk( xml( "contract", "UpdateContractPayment", "id", "0", "pt", String.valueOf( pt ), "cid", cid, "date", "05.12.2026", "summa", "70" ) );
        try( Statement st = con.createStatement() )
        {
            // The payment's uid is rewritten over JDBC after it is saved. The report must still
            // list it with its 70.00 under payment.
            st.executeUpdate( "UPDATE contract_payment SET uid=999999 WHERE cid=" + cid );
        }

        String body = xml( "contract", "ContractBalanceAll", "cid", cid, "date1", "01.12.2026", "date2", "31.12.2026" );
        assertOk( body );
        assertTrue( body.contains( "<payment><table summa=\"70.00\">" ), body );
    }

    @Test
    public void modeChangeIsLogged()
        throws Exception
    {
        // J17
        String response = soap( API, "ContractService", "contractModeUpdate", "<contractId>" + contractId + "</contractId><mode>DEBET</mode>" );
        assertTrue( response.contains( "contractModeUpdateResponse" ), response );
        // The SOAP value DEBET must read back through the XML action as mode 1 with its display
        // title.
        String body = xml( "contract", "ContractMode", "cid", String.valueOf( contractId ), "type", "mode" );
        assertTrue( body.contains( "mode=\"1\"" ) && body.contains( "value=\"Дебет\"" ), body );
    }

    @Test
    public void noteCarriesItsTime()
        throws Exception
    {
        // J14
        soap( API, "ContractNoteService", "contractNoteUpdate", "<contractId>" + contractId + "</contractId><contractNote><id>0</id>"
            + "<comment>c</comment><contractId>" + contractId + "</contractId><title>t</title><userId>1</userId><visible>true</visible></contractNote>" );
        String response = soap( API, "ContractNoteService", "contractNoteList", "<contractId>" + contractId + "</contractId><customer>false</customer>" );
        // Only the date and the T separator are matched, because the time depends on when the test
        // runs.
        assertTrue( Pattern.compile( "<dateTime>\\d{4}-\\d\\d-\\d\\dT" ).matcher( response ).find(), response );
    }

    @Test
    public void noteOfAnotherContractIsNotOverwritten()
        throws Exception
    {
        // J14: заметка договора не меняется и не переносится через contractNoteUpdate другого договора
        int other = contract( "jobs-test-note" );
        // contractNoteUpdate returns the saved note's id, which the next call reuses.
        String noteId = returnOf( soap( API, "ContractNoteService", "contractNoteUpdate", "<contractId>" + contractId + "</contractId><contractNote>"
            + "<comment>c</comment><contractId>" + contractId + "</contractId><title>own</title><userId>1</userId><visible>true</visible></contractNote>" ) );
        // The second update names the first note's id in an id attribute, but under the other
        // contract. The note must keep its cid and its subject 'own', which is where the title
        // went.
        soap( API, "ContractNoteService", "contractNoteUpdate", "<contractId>" + other + "</contractId><contractNote id=\"" + noteId
            + "\"><comment>c</comment><contractId>" + other + "</contractId><title>other</title><userId>1</userId><visible>true</visible></contractNote>" );
        assertEquals( 1, intOf( "SELECT COUNT(*) FROM contract_comment WHERE id=" + noteId + " AND cid=" + contractId + " AND subject='own'" ) );
    }

    @Test
    public void subContractGetsChosenParameters()
        throws Exception
    {
        // J22: субдоговор копирует выбранные параметры суперконтракта
        assertOk( xml( "admin", "UpdateContractParameter", "id", "0", "pt", "1", "title", "jobs-test-param" ) );
        int pid = intOf( "SELECT MAX(id) FROM contract_parameters_pref WHERE title='jobs-test-param'" );
        soap( API, "ContractService", "contractParameterUpdate", "<contractId>" + contractId + "</contractId>"
            + "<attr xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns:entityAttrText\"><entityId>" + contractId
            + "</entityId><entitySpecAttrId>" + pid + "</entitySpecAttrId><value>супер</value></attr>" );
        // copyParameterIds names the text parameter just set on the super contract, so the sub
        // contract must carry the same value.
        int sub = Integer.parseInt( returnOf( soap( API, "ContractService", "contractCreate", "<data><contractSubMode>0</contractSubMode>"
            + "<contractSuperId>" + contractId + "</contractSuperId><copyParameterIds>" + pid + "</copyParameterIds>"
            + "<dateFrom>2026-12-02T00:00:00</dateFrom><patternId>" + patternId + "</patternId><title>jobs-test-sub</title></data>" ) ) );

        // The hierarchy module reports the new contract as a sub contract and names its super
        // contract.
        String body = xml( "contract.hierarchy", "ContractInfo", "cid", String.valueOf( sub ) );
        assertTrue( body.contains( "status=\"sub\"" ) && body.contains( "<super id=\"" + contractId + "\"" ), body );
        assertTrue( xml( "contract", "ContractParameters", "cid", String.valueOf( sub ) ).contains( "value=\"супер\"" ) );
    }

    @Test
    public void parameterChangesAreLogged()
        throws Exception
    {
        // J8: с флагом истории каждое изменение - строка в contract_parameter_type_1_log
        assertOk( xml( "admin", "UpdateContractParameter", "id", "0", "pt", "1", "title", "jobs-test-param", "history", "1" ) );
        // history=1 turns on logging for the new parameter. Two updates must give two log rows
        // with these values by user 1.
        int pid = intOf( "SELECT MAX(id) FROM contract_parameters_pref WHERE title='jobs-test-param'" );
        for( String value : new String[] { "один", "два" } )
        {
            soap( API, "ContractService", "contractParameterUpdate", "<contractId>" + contractId + "</contractId>"
                + "<attr xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns:entityAttrText\"><entityId>" + contractId
                + "</entityId><entitySpecAttrId>" + pid + "</entitySpecAttrId><value>" + value + "</value></attr>" );
        }
        assertEquals( 2, intOf( "SELECT COUNT(*) FROM contract_parameter_type_1_log WHERE cid=" + contractId + " AND pid=" + pid
                                + " AND val IN ('один', 'два') AND user_id=1" ) );
    }

    @Test
    public void addressIsListedAndHouseChecked()
        throws Exception
    {
        // J9: адрес в столбце address виден в ContractAddressList; admin.pub/CheckHouse находит дом
        try( Statement st = con.createStatement() )
        {
            // Fixed ids for the street and house, removed in finally whatever the outcome.
            st.executeUpdate( "INSERT INTO address_street (id, title) VALUES (990001, 'jobs-test-street')" );
            st.executeUpdate( "INSERT INTO address_house (id, street_id, house) VALUES (990001, 990001, 7)" );
        }
        try
        {
            assertOk( xml( "admin", "UpdateContractParameter", "id", "0", "pt", "2", "title", "jobs-test-param" ) );
            int pid = intOf( "SELECT MAX(id) FROM contract_parameters_pref WHERE title='jobs-test-param'" );
            // The parameter was created with pt 2, the address kind. The title sent here is what
            // ContractAddressList must show.
            soap( API, "ContractService", "contractParameterAddressUpdate", "<contractId>" + contractId + "</contractId><attr><entityId>" + contractId
                + "</entityId><entitySpecAttrId>" + pid + "</entitySpecAttrId><flat>3</flat><floor>1</floor><houseId>990001</houseId><pod>1</pod>"
                + "<title>jobs-test-street, д. 7, кв. 3</title></attr>" );
            assertTrue( xml( "contract", "ContractAddressList", "cid", String.valueOf( contractId ) )
                            .contains( "<item id=\"" + pid + "\" title=\"jobs-test-street, д. 7, кв. 3\"/>" ) );

            // House 7 exists on the street and must be reported as connected; house 8 does not
            // exist and must not.
            assertTrue( xml( "admin.pub", "CheckHouse", "street", "990001", "house", "7" ).contains( "connect=\"ok\"" ) );
            assertTrue( xml( "admin.pub", "CheckHouse", "street", "990001", "house", "8" ).contains( "connect=\"no\"" ) );
        }
        finally
        {
            try( Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM address_house WHERE id=990001" );
                st.executeUpdate( "DELETE FROM address_street WHERE id=990001" );
            }
        }
    }

    @Test
    public void paymentTypesServedAndEmptySumIsZero()
        throws Exception
    {
        // J10: справочник типов платежей для клиента; список без строк - с нулевой суммой
        paymentType();
        // paymentTypeList takes no arguments, so the body is empty, and the type made by
        // paymentType must be listed.
        String types = soap( "ru.seltevo.bgbilling.kernel.contract.balance", "PaymentService", "paymentTypeList", "" );
        assertTrue( types.contains( "title=\"jobs-test-pt\"" ), types );
        String list = soap( "ru.seltevo.bgbilling.kernel.contract.balance", "PaymentService", "paymentList", "<contractId>" + contractId
            + "</contractId><period/><members>3</members>" );
        assertTrue( list.contains( "<sum>0</sum>" ), list );
    }

    @Test
    public void deletedContractLeavesTheFilter()
        throws Exception
    {
        // J24: пометка на удаление, затем удаление
        int id = contract( "jobs-test-del" );
        // After the delete mark, FilterContract with del=0 must no longer list the contract.
        assertOk( xml( "contract", "SetDelContract", "cid", String.valueOf( id ), "del", "1" ) );
        assertFalse( xml( "contract", "FilterContract", "contractMask", "jobs-test-del", "del", "0" ).contains( "item id=\"" + id + "\"" ) );

        soap( API, "ContractService", "contractDelete", "<contractId>" + id + "</contractId><save>false</save>" );
        // With save=false, the contract row must be gone after the service call.
        assertEquals( 0, intOf( "SELECT COUNT(*) FROM contract WHERE id=" + id ) );
    }

    @Test
    public void contractIsArchivedAndRestored()
        throws Exception
    {
        // J24: удаление с архивом в каталог archive домашнего каталога, просмотр и восстановление архива
        int id = contract( "jobs-test-arch" );
        // save=true with folder / makes the delete write an archive before removing the row.
        String deleted = soap( API, "ContractService", "contractDelete", "<contractId>" + id + "</contractId><save>true</save><folder>/</folder>" );
        assertFalse( deleted.contains( "Fault" ), deleted );
        assertEquals( 0, intOf( "SELECT COUNT(*) FROM contract WHERE id=" + id ) );
        // The archive is looked up in the archive directory relative to the working directory, by
        // a name starting with the contract id and $. [0] takes the first match and throws if
        // there is none.
        String file = new File( "archive" ).list( ( dir, name ) -> name.startsWith( id + "$" ) )[0];
        assertTrue( xml( "contract", "GetArchiveContent", "folder", "/", "file", file ).contains( "jobs-test-arch" ) );
        assertOk( xml( "contract", "ArchiveRestore", "folder", "/", "file", file ) );
        // Restoring brings back a contract with the same id.
        assertEquals( 1, intOf( "SELECT COUNT(*) FROM contract WHERE id=" + id ) );
    }

    @Test
    public void moneyRulesSwapWithTheirDates()
        throws Exception
    {
        // J24: contract/MoveRuleMoney меняет правила местами вместе с датами
        try( Statement st = con.createStatement() )
        {
            st.executeUpdate( "INSERT INTO contract_delete_money (name, date1, date2) VALUES ('jobs-test-r1', '2026-01-01', NULL), ('jobs-test-r2', '2026-02-01', '2026-03-31')" );
        }
        // Both rules come from one multi-row insert, so the test takes MAX(id) as r2 and id2 - 1
        // as r1.
        int id2 = intOf( "SELECT MAX(id) FROM contract_delete_money WHERE name LIKE 'jobs-test-r%'" );
        try
        {
            assertOk( xml( "contract", "MoveRuleMoney", "id1", String.valueOf( id2 - 1 ), "id2", String.valueOf( id2 ) ) );
            // After the swap, r1's name and dates, including its open end, must sit on r2's former
            // id.
            assertEquals( 1, intOf( "SELECT COUNT(*) FROM contract_delete_money WHERE id=" + id2 + " AND name='jobs-test-r1' AND date1='2026-01-01' AND date2 IS NULL" ) );
        }
        finally
        {
            try( Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM contract_delete_money WHERE name LIKE 'jobs-test-r%'" );
            }
        }
    }

    @Test
    public void removeRuleKeepsItsDates()
        throws Exception
    {
        // J24: правило удаления договоров через ContractRemoveRuleService - с датами действия
        soap( API, "ContractRemoveRuleService", "updateContractRemoveRule", "<removeRule id=\"0\" title=\"jobs-test-rule\"><comment/><dateFrom>2026-11-02</dateFrom>"
            + "<dateTo>2027-01-15</dateTo><removeRuleType>TIME</removeRuleType><timeCount>1</timeCount></removeRule>" );
        try
        {
            // Dates are sent and must come back as plain date elements, unchanged.
            String rules = soap( API, "ContractRemoveRuleService", "getContractRemoveRules", "" );
            assertTrue( rules.contains( "title=\"jobs-test-rule\"" ) && rules.contains( "<dateFrom>2026-11-02</dateFrom><dateTo>2027-01-15</dateTo>" ), rules );
        }
        finally
        {
            try( Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM contract_remove_rule WHERE title='jobs-test-rule'" );
            }
        }
    }

    @Test
    public void fullCardIsAPage()
        throws Exception
    {
        // J5: contentType=html - карточка по webroot/xsl/contract.xsl
        File webroot = new File( System.getProperty( "bgbilling.home" ), "webroot" );
        // Links webroot in the temporary home to the webroot in the working directory, once per
        // home, so the html card can find its stylesheet there.
        if( !webroot.exists() )
        {
            Files.createSymbolicLink( webroot.toPath(), new File( "webroot" ).getAbsoluteFile().toPath() );
        }
        String body = xml( "contract", "ContractCard", "cid", String.valueOf( contractId ), "contentType", "html" );
        // contentType=html switches the card reply from XML to a page that must carry the contract
        // title in a heading.
        assertTrue( body.contains( "<html>" ) && body.contains( "<h2>Договор jobs-test-1</h2>" ), body );
    }

    @Test
    public void generatorNumbersTheContract()
        throws Exception
    {
        // J6: договор без номера по шаблону с генератором номера
        try( Statement st = con.createStatement() )
        {
            // The test expects a contract made by this generator to be titled jobs-test- followed
            // by four digits.
            st.executeUpdate( "INSERT INTO counter_generator (title, pattern, generator_type) VALUES ('jobs-test-gen', 'jobs-test-${NR4}', 'CONTRACT')" );
        }
        int generatorId = intOf( "SELECT MAX(id) FROM counter_generator WHERE title='jobs-test-gen'" );
        try
        {
            assertOk( xml( "contract", "UpdateContractPattern", "pid", "0", "title", "jobs-test-gen-pattern", "mode", "0", "tariff", "",
                           "parameter", "0", "name_pattern_id", String.valueOf( generatorId ), "modules", "<data/>", "plugins", "<plugins/>" ) );
            int pattern = intOf( "SELECT MAX(id) FROM contract_pattern WHERE title='jobs-test-gen-pattern'" );
            // The data has no title element, so the pattern's generator must supply one.
            int id = Integer.parseInt( returnOf( soap( API, "ContractService", "contractCreate", "<data><contractSubMode>0</contractSubMode>"
                + "<contractSuperId>0</contractSuperId><dateFrom>2026-12-01T00:00:00</dateFrom><patternId>" + pattern + "</patternId></data>" ) ) );
            try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT title FROM contract WHERE id=" + id ) )
            {
                assertTrue( rs.next() && rs.getString( 1 ).matches( "jobs-test-\\d{4}" ) );
            }
        }
        finally
        {
            try( Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM contract_pattern WHERE title='jobs-test-gen-pattern'" );
                st.executeUpdate( "DELETE FROM counter_generator WHERE id=" + generatorId );
            }
        }
    }

    @Test
    public void patternInfoCarriesWhatItsSaveTakes()
        throws Exception
    {
        // J6: экран шаблонов пишет поля шаблона такими, какими их вернул GetPatternInfo
        assertOk( xml( "contract", "UpdateContractPattern", "pid", "0", "title", "jobs-test-hidden-pattern", "mode", "0", "tariff", "",
                       "parameter", "0", "modules", "<data/>", "plugins", "<plugins/>", "hidden", "1", "patternMode", "master",
                       "masterRequiredParameterIds", "3,4" ) );
        int pattern = intOf( "SELECT MAX(id) FROM contract_pattern WHERE title='jobs-test-hidden-pattern'" );
        String info = xml( "contract", "GetPatternInfo", "pid", String.valueOf( pattern ) );
        try( Statement st = con.createStatement() )
        {
            // The pattern is deleted before the assert, so it is removed even when the check
            // fails; info already holds the reply.
            st.executeUpdate( "DELETE FROM contract_pattern WHERE id=" + pattern );
        }
        // Each field saved through UpdateContractPattern must come back from GetPatternInfo under
        // the same name and value.
        assertTrue( info.contains( "hidden=\"1\"" ) && info.contains( "patternMode=\"master\"" ) && info.contains( "masterRequiredParameterIds=\"3,4\"" ), info );
    }

    @Test
    public void searchFindsByParameterAndRefusesBadNumber()
        throws Exception
    {
        // J7: поиск по текстовому параметру через SearchContracts; номер с ошибкой в выражении отклоняется
        assertOk( xml( "admin", "UpdateContractParameter", "id", "0", "pt", "1", "title", "jobs-test-param" ) );
        int pid = intOf( "SELECT MAX(id) FROM contract_parameters_pref WHERE title='jobs-test-param'" );
        soap( API, "ContractService", "contractParameterUpdate", "<contractId>" + contractId + "</contractId>"
            + "<attr xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ns:entityAttrText\"><entityId>" + contractId
            + "</entityId><entitySpecAttrId>" + pid + "</entitySpecAttrId><value>Сидоров Семён</value></attr>" );
        // One criterion, numbered 1, searches text parameter pid for the value, and the base
        // contract must be among the results.
        String body = xml( "contract", "FindContract", "value", "^Сидоров", "1.type", "parameter", "1.pid", String.valueOf( pid ), "1.pos", "1",
                           "1.regime", "3", "1.no.contract.period.check", "1" );
        assertTrue( body.contains( "id=\"" + contractId + "\"" ), body );

        // The mask contains an unclosed [, and FilterContract must refuse it with the
        // invalid-characters message.
        assertTrue( xml( "contract", "FilterContract", "contractMask", "jobs-[1" ).contains( "Номер договора содержит недопустимые символы" ) );
    }

    @Test
    public void tariffLoaderKeepsTariffOnBadLine()
        throws Exception
    {
        // J25: загрузчик привязки тарифов с deleteContractTariff - строка с неизвестным тарифом не снимает прежний тариф
        int id = contract( "jobs-test-tariff" );
        try( Statement st = con.createStatement() )
        {
            // The existing tariff binding starts on the contract's first day, and the loader must
            // leave it in place.
            st.executeUpdate( "INSERT INTO contract_tariff (cid, tpid, date1) VALUES (" + id + ", 1, '2026-12-01')" );
        }
        try
        {
            // The data is one tab-separated line of contract title, tariff title and date, and it
            // names a tariff that does not exist. deleteContractTariff is on, so only the error
            // path keeps the old binding.
            String result = returnOf( soap( "ru.seltevo.bgbilling.kernel.contract.loader", "LoaderService", "doUtil",
                "<className>ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderLinkContractToTariff</className>"
                + "<data>jobs-test-tariff\tjobs-test-no-tariff\t2026-12-15</data><config>{\"deleteContractTariff\":true}</config>" ) );
            assertTrue( result.contains( "ERROR in LINE" ), result );
            // Exactly one binding must remain, showing that the bad line removed nothing.
            assertEquals( 1, intOf( "SELECT COUNT(*) FROM contract_tariff WHERE cid=" + id ) );
        }
        finally
        {
            try( Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM contract_tariff WHERE cid=" + id );
            }
        }
    }

    @Test
    public void wrapCarriesOpenTariffAndLeavesEndedOne()
        throws Exception
    {
        // J6: переоформление - открытая привязка тарифа переходит к новому договору, кончающаяся в день закрытия остаётся у старого
        int cid = contract( "jobs-test-wrap" );
        try( Statement st = con.createStatement() )
        {
            // One binding is open and one ends the day before the wrap date.
            st.executeUpdate( "INSERT INTO contract_tariff (cid, tpid, date1, date2) VALUES (" + cid + ", 1, '2026-12-01', NULL), ("
                + cid + ", 1, '2026-12-01', '2027-01-31')" );
        }
        // Wrapping on the first of February must move only the open binding to the new contract,
        // starting that day. The binding that ends in January stays with the old contract.
        String body = xml( "contract", "WrapContract", "cid", String.valueOf( cid ), "date", "01.02.2027", "pattern_id", "0" );
        Matcher m = Pattern.compile( "<contract id=\"(\\d+)\"" ).matcher( body );
        assertTrue( m.find(), body );
        // Checks the new contract, whose id is parsed from the reply: exactly one binding,
        // starting on the wrap date and with an open end.
        assertEquals( 1, intOf( "SELECT COUNT(*) FROM contract_tariff WHERE cid=" + m.group( 1 ) ) );
        assertEquals( 1, intOf( "SELECT COUNT(*) FROM contract_tariff WHERE cid=" + m.group( 1 ) + " AND date1='2027-02-01' AND date2 IS NULL" ) );
    }
}
