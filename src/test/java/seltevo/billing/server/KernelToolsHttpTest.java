/*
 * Runs the server on a home whose mail properties point SMTP at port 1 and enable the web API,
 * next to a GreenMail SMTP server on a dynamic port. start opens its own JDBC connection, saves
 * the kernel's active module_config text, seeds a contract with a known password and a
 * send.web.password mail template, and resets MailConfigCache before starting Jetty. stop deletes
 * those rows and any scripts the tests made, writes the saved config back and restores Setup.
 * Tests reach the server with plain GETs and hand-built SOAP envelopes, so they read raw XML, JSON
 * or fault text rather than proxy results.
 */
package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.internet.MimeMultipart;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Почта, меню и REST через сервлеты сервера: пароль договора письмом на SMTP из конфигурации ядра,
 * пункт меню скриптов событий, версия через REST.
 */
public class KernelToolsHttpTest
{
    /**
     * SMTP server on a port picked at start; the mail test writes that port into the kernel config
     * so the server's mail reaches it.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension( ServerSetupTest.SMTP.dynamicPort() );

    private static final HttpClient client = HttpClient.newHttpClient();
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    private static Setup previousSetup;
    /**
     * Direct connection as root with an empty password to db.url, outside the server's pool;
     * seeding, cleanup and logRows all use it.
     */
    private static Connection con;
    /**
     * Kernel config text as it was before the mail test changed the SMTP port, written back in
     * stop.
     */
    private static String kernelConfig;
    private static int contractId;

    @BeforeAll
    public static void start()
        throws Exception
    {
        // The db.url system property can replace the local MariaDB default.
        String url = System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" );
        previousSetup = Setup.getSetup();
        // порт SMTP в файле никуда не ведёт: письма уходят только по порту из конфигурации ядра
        TestServer.home( "kernel-tools-test", "mail.smtp.host=127.0.0.1\nmail.smtp.port=1\nmail.from.email=billing@localhost\nweb.api.enable=true" );
        con = DriverManager.getConnection( url, "root", "" );
        try( Statement st = con.createStatement() )
        {
            // start needs at least one active kernel row; with none, rs.next() is false, getString
            // fails and the class does not start.
            try( ResultSet rs = st.executeQuery( "SELECT config FROM module_config WHERE mid=0 AND active=1" ) )
            {
                rs.next();
                kernelConfig = rs.getString( 1 );
            }
            // Title tools-test and pswd tools-pswd are what ${login} and ${password} in the
            // template below turn into, giving the body Логин tools-test, пароль tools-pswd that
            // the mail test checks.
            st.executeUpdate( "INSERT INTO contract SET title='tools-test', pswd='tools-pswd', date1=CURDATE()", Statement.RETURN_GENERATED_KEYS );
            try( ResultSet rs = st.getGeneratedKeys() )
            {
                rs.next();
                contractId = rs.getInt( 1 );
            }
            st.executeUpdate( "INSERT INTO mail_config SET component_id='kernel', module_id=0, `key`='send.web.password', subject_mode='CUSTOM',"
                + " subject_custom='Пароль', pattern_mode='CUSTOM', pattern_custom='Логин ${login}, пароль ${password}'" );
        }
        // Reset after the insert so the server reads the new template rather than one cached
        // earlier; stop resets it again after deleting the row.
        new MailConfigCache().resetCache();

        http = TestServer.startHttp();
        base = TestServer.base( http );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        try( Statement st = con.createStatement() )
        {
            st.executeUpdate( "DELETE FROM mail_config WHERE component_id='kernel' AND `key`='send.web.password'" );
            st.executeUpdate( "DELETE FROM contract WHERE id=" + contractId );
            // The LEFT JOIN removes each tools-test script together with its event links, and also
            // scripts that have no link.
            st.executeUpdate( "DELETE s, l FROM script s LEFT JOIN event_script_link l ON l.script_id=s.id WHERE s.title='tools-test'" );
            st.executeUpdate( "DELETE FROM global_script WHERE title='tools-test'" );
        }
        // A PreparedStatement carries the saved config back unchanged, whatever quotes it
        // contains.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE module_config SET config=? WHERE mid=0 AND active=1" ) )
        {
            ps.setString( 1, kernelConfig );
            ps.executeUpdate();
        }
        new MailConfigCache().resetCache();
        con.close();
        http.stop();
        System.clearProperty( "bgbilling.home" );
        Setup.setSetup( previousSetup );
    }

    /**
     * Sends a GET to base plus path and returns the body whatever the status code.
     */
    private static String get( String path )
        throws Exception
    {
        return client.send( HttpRequest.newBuilder( URI.create( base + path ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    /**
     * Wraps the operation element, in namespace ns, around body inserted as raw XML, so callers
     * pass well-formed, already escaped content; posts it with admin:admin Basic auth to
     * /ws/pkg/service and returns the body even for a SOAP fault, which is why tests search it for
     * Fault.
     */
    private static String soap( String pkg, String ns, String service, String operation, String body )
        throws Exception
    {
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation + " xmlns:ns=\"" + ns
            + "\">" + body + "</ns:" + operation + "></S:Body></S:Envelope>";
        String auth = "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) );
        return client.send( HttpRequest.newBuilder( URI.create( base + "/ws/" + pkg + "/" + service ) ).header( "Content-Type", "text/xml; charset=utf-8" )
            .header( "Authorization", auth ).POST( HttpRequest.BodyPublishers.ofString( envelope ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    /**
     * Asks the contract service to mail the seeded contract's web password to the given addresses,
     * sent as one emails element.
     */
    private static String sendPassword( String emails )
        throws Exception
    {
        return soap( "ru.seltevo.bgbilling.kernel.contract.api", "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/", "ContractService",
            "sendWebPasswordOfContractToEmail", "<emails>" + emails + "</emails><contractId>" + contractId + "</contractId>" );
    }

    @Test
    public void webPasswordGoesToSmtpOfKernelConfig()
        throws Exception
    {
        // J39: порт, заданный на вкладке "Конфигурация", лежит поверх файла
        String response = soap( "ru.seltevo.bgbilling.kernel.admin.mail", "http://service.common.mail.admin.kernel.bgbilling.seltevo.ru/", "MailService",
            "configParamUpdate", "<keyValue><key>mail.smtp.port</key><value>" + greenMail.getSmtp().getPort() + "</value></keyValue>" );
        // configParamUpdateResponse shows the update was accepted; reloading config 0 in this
        // JVM's Setup puts the new port in force before sending.
        assertTrue( response.contains( "configParamUpdateResponse" ), response );
        Setup.getSetup().reloadConfig( 0 );

        // J38: вызов удаётся, если ни одна отправка не сорвалась
        response = sendPassword( "one@localhost\ntwo@localhost" );
        assertFalse( response.contains( "Fault" ), response );
        assertEquals( 2, greenMail.getReceivedMessages().length );
        // The first message is multipart, and its first part carries the template filled from the
        // seeded contract.
        assertEquals( "Логин tools-test, пароль tools-pswd", ( (MimeMultipart)greenMail.getReceivedMessages()[0].getContent() ).getBodyPart( 0 ).getContent() );
        // An empty address list is expected to pass without a fault, and an address with a doubled
        // @ to answer with ОШИБКА in the response.
        assertFalse( sendPassword( "" ).contains( "Fault" ) );
        assertTrue( sendPassword( "one@@localhost" ).contains( "ОШИБКА" ) );
    }

    @Test
    public void menuHasEventScripts()
        throws Exception
    {
        // J40
        assertTrue( get( "/executer?user=admin&pswd=admin&module=admin&action=MenuAndToolBar" )
            .contains( "ru.seltevo.bgbilling.kernel.script.client.EventScriptTabPanel" ) );
    }

    @Test
    public void seededContractEventBindsScript()
        throws Exception
    {
        // J40: тип события из схемы - в списке обработчиков скрипта, привязка скрипта к нему сохраняется
        String ns = "http://service.common.script.kernel.bgbilling.seltevo.ru/";
        String event = "ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent";
        // The event type list must show the contract-modified event with moduleId 0, the pair the
        // link below joins into its eventKey.
        assertTrue( soap( "ru.seltevo.bgbilling.kernel.script", ns, "EventScriptService", "getEventTypeList", "<mode>1</mode><onlyNew>true</onlyNew>" )
            .contains( "<eventId>" + event + "</eventId><moduleId>0</moduleId>" ) );
        int scriptId;
        try( Statement st = con.createStatement() )
        {
            // A bare script row with only a title gives the id to link; stop deletes it by that
            // title.
            st.executeUpdate( "INSERT INTO script SET title='tools-test'", Statement.RETURN_GENERATED_KEYS );
            try( ResultSet rs = st.getGeneratedKeys() )
            {
                rs.next();
                scriptId = rs.getInt( 1 );
            }
        }
        // eventKey joins moduleId 0 and the event class with an underscore, giving 0_ followed by
        // the class name.
        assertFalse( soap( "ru.seltevo.bgbilling.kernel.script", ns, "EventScriptService", "updateEventScriptLink", "<link><title>tools-test</title><enable>true</enable>"
            + "<scriptId>" + scriptId + "</scriptId><eventKey>0_" + event + "</eventKey><className>tools.Handler</className></link>" ).contains( "Fault" ) );
        // Reading the script's links back shows the link was stored.
        assertTrue( soap( "ru.seltevo.bgbilling.kernel.script", ns, "EventScriptService", "getEventLinksByScript", "<scriptId>" + scriptId + "</scriptId>" )
            .contains( "<eventKey>0_" + event + "</eventKey>" ) );
    }

    @Test
    public void restVersionIsJson()
        throws Exception
    {
        // J44
        JSONObject answer = new JSONObject( get( "/rest/?operation=version" ) );
        // The REST version operation is expected to answer JSON with status ok and a non-empty
        // version.
        assertEquals( "ok", answer.getString( "status" ) );
        assertFalse( answer.getString( "version" ).isEmpty() );
    }

    @Test
    public void executedScriptGivesItsConnectionBack()
        throws Exception
    {
        // J40: глобальный скрипт без отладки идёт в своём потоке; записав лог, он отдаёт соединение в пул
        int id;
        try( Statement st = con.createStatement() )
        {
            // Global script with a one-line body; its title ties its log rows and the cleanup in
            // stop to this test.
            st.executeUpdate( "INSERT INTO global_script SET title='tools-test', script='x = 1;'", Statement.RETURN_GENERATED_KEYS );
            try( ResultSet rs = st.getGeneratedKeys() )
            {
                rs.next();
                id = rs.getInt( 1 );
            }
        }
        // Log rows go to a table named per month by getMonthTableName from today's date; logRows
        // counts 0 while that table does not exist.
        String log = "SELECT COUNT(*) FROM " + ServerUtils.getMonthTableName( "log_gscript_process", new Date() ) + " WHERE title='tools-test'";
        // Counted before the run, so only rows written by this execution make the later check
        // pass.
        int before = logRows( log );
        assertTrue( get( "/executer?user=admin&pswd=admin&module=script.global&action=ExecuteScript&id=" + id ).contains( "status=\"ok\"" ) );
        // The HTTP answer can come before the script ends, so this polls up to 50 times 100 ms,
        // about 5 s, until a new log row exists and the pool's stack trace no longer shows
        // ActionExecuteScript holding a connection.
        for( int i = 0; i < 50 && ( logRows( log ) == before || Setup.getSetup().getPoolStackTrace().contains( "ActionExecuteScript" ) ); i++ )
        {
            Thread.sleep( 100 );
        }
        assertTrue( logRows( log ) > before );
        // The pool's stack trace is also the failure text, showing what still holds a connection.
        assertFalse( Setup.getSetup().getPoolStackTrace().contains( "ActionExecuteScript" ), Setup.getSetup().getPoolStackTrace() );
    }

    /**
     * Returns the single count of the query, or 0 on any SQLException.
     */
    private static int logRows( String query )
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            rs.next();
            return rs.getInt( 1 );
        }
        catch( SQLException e )
        {
            return 0; // таблицы лога за месяц ещё нет
        }
    }
}
