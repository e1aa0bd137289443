/*
 * Exercises admin jobs through the running servlets. These are scheduled tasks through the XML
 * executer, task deletion and the periodic-error search and delete through SOAP, services of a
 * module, and the table data service. One server in a temporary home serves the whole class, and
 * the global Setup that was in place before is saved and restored afterwards. Three helpers share
 * that server: xml sends GET requests to the executer as admin, soap posts an envelope with Basic
 * auth, and execute runs SQL through the Setup pool.
 */
package seltevo.billing.server.admin.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.TestServer;

/**
 * Задания администрирования через сервлеты сервера: планировщик (XML admin/*ScheduledTask), услуги (service/UpdateService,
 * GetServices), ошибки периодических процессов (AdminService), таблицы данных (TableService).
 */
public class AdminJobsHttpTest
{
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    /**
     * Holds the Setup that was global before TestServer.home replaced it, so stop can reinstate it
     * for classes that run later.
     */
    private static Setup previousSetup;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    public static void start()
        throws Exception
    {
        // Read before TestServer.home, since home overwrites the global Setup.
        previousSetup = Setup.getSetup();
        TestServer.home( "admin-jobs-test", "" );
        http = TestServer.startHttp();
        base = TestServer.base( http );
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        http.stop();
        System.clearProperty( "bgbilling.home" );
        // Restoring after the property is cleared leaves the JVM with the Setup it had before this
        // class ran.
        Setup.setSetup( previousSetup );
    }

    private static String xml( String query )
        throws Exception
    {
        return client.send( HttpRequest.newBuilder( URI.create( base + "/executer?user=admin&pswd=admin&" + query ) ).build(),
            HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static String soap( String module, String service, String operation, String body )
        throws Exception
    {
        // Namespace and URL both come from module. For module m, the operation is declared in
        // namespace service.common.m.kernel… and posted to /ws/ru…kernel.m/service. The caller's
        // body becomes the operation's children. The reply is returned unparsed, whether or not it
        // is a Fault.
        String ns = "http://service.common." + module + ".kernel.bgbilling.seltevo.ru/";
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:" + operation + " xmlns:ns2=\"" + ns + "\">"
            + body + "</ns2:" + operation + "></S:Body></S:Envelope>";
        String auth = "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) );
        HttpRequest request = HttpRequest.newBuilder( URI.create( base + "/ws/ru.seltevo.bgbilling.kernel." + module + "/" + service ) )
            .header( "Content-Type", "text/xml; charset=utf-8" ).header( "SOAPAction", "\"\"" ).header( "Authorization", auth )
            .POST( HttpRequest.BodyPublishers.ofString( envelope ) ).build();
        return client.send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static int execute( String query, Object... values )
        throws Exception
    {
        // Binds values to the placeholders in order. It returns the first generated key when there
        // is one, otherwise the update count. An INSERT therefore yields the new id, and a DELETE
        // yields the number of rows removed, 0 if the row was already gone.
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            for( int i = 0; i < values.length; i++ )
            {
                ps.setObject( i + 1, values[i] );
            }
            int count = ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                return rs.next() ? rs.getInt( 1 ) : count;
            }
        }
    }

    @Test
    public void scheduledTaskIsSavedShownAndDeleted()
        throws Exception
    {
        // nanoTime makes the comment unique to this run, so the list search finds only the task
        // just saved.
        String comment = "admin-jobs-test-" + System.nanoTime();
        String clazz = "ru.seltevo.bgbilling.kernel.script.server.task.GlobalScriptTimer";
        assertTrue( xml( "module=admin&action=UpdateScheduledTask&id=new&min=15&hh=3&status=0&module_id=0&class_id=" + clazz
            + "&comment=" + comment ).contains( "status=\"ok\"" ) );

        String list = xml( "module=admin&action=ShowScheduledTask" );
        int at = list.indexOf( "f2=\"" + comment + "\"" );
        assertTrue( at > 0, list );
        // Cuts out this task's item element, from the last <item before the comment attribute to
        // the first /> after it. That keeps the following asserts from matching attributes of a
        // neighbouring task.
        String item = list.substring( list.lastIndexOf( "<item", at ), list.indexOf( "/>", at ) );
        assertTrue( item.contains( "f7=\"3\"" ) && item.contains( "f8=\"15\"" ) && item.contains( "f9=\"Ядро\"" ), item );
        // Keeps only the digits of f0, the task id. If f0 does not match, replaceAll returns the
        // item text unchanged.
        String id = item.replaceAll( ".*f0=\"(\\d+)\".*", "$1" );

        String info = xml( "module=admin&action=GetScheduledTaskInfo&id=" + id );
        assertTrue( info.contains( "class_id=\"" + clazz + "\"" ) && info.contains( "min=\"15\"" ), info );

        assertTrue( xml( "module=admin&action=DeleteScheduledTask&id=" + id ).contains( "status=\"ok\"" ) );
        // The whole list is searched, not just one item, because after deletion the comment must
        // appear nowhere.
        assertFalse( xml( "module=admin&action=ShowScheduledTask" ).contains( comment ) );
    }

    @Test
    public void packageDeletedOnSchedulerScreenIsReloaded()
        throws Exception
    {
        // J3: SchedulerService.deleteTask (экран планировщика) - планировщик перечитывает задания
        CountDownLatch reload = new CountDownLatch( 1 );
        // The listener is registered before the SOAP call so the reload event cannot be missed.
        // The latch counts down on the first ScheduledTaskReloadEvent from any source.
        EventProcessor.getInstance().addListener( (EventListener<ScheduledTaskReloadEvent>)( e, ctx ) -> reload.countDown(),
            ScheduledTaskReloadEvent.class );
        // The row is written directly, and execute hands back its generated id for the deleteTask
        // call.
        int id = execute( "INSERT INTO scheduled_tasks SET status=1, comment='admin-jobs-test-delete'" );
        soap( "task", "SchedulerService", "deleteTask", "<taskId>" + id + "</taskId>" );
        assertTrue( reload.await( 10, TimeUnit.SECONDS ) );
        // A delete count of 0 shows the service already removed the row. A non-zero count fails
        // the test and also cleans up.
        assertEquals( 0, execute( "DELETE FROM scheduled_tasks WHERE id=?", id ) );
    }

    @Test
    public void serviceIsAddedToItsModule()
        throws Exception
    {
        // A fixed module id, so GetServices and the finally delete see only the services created
        // here.
        int mid = 98765;
        try
        {
            assertTrue( xml( "module=service&action=UpdateService&id=new&title=test-service&isusing=1&mid=" + mid ).contains( "status=\"ok\"" ) );
            String body = xml( "module=service&action=GetServices&mid=" + mid );
            // Title and usage flag are checked as the adjacent attributes f1 and f2 of one item.
            assertTrue( body.contains( "f1=\"test-service\" f2=\"1\"" ), body );
            // The second UpdateService sends no title, and the executer must answer with an error
            // status.
            assertTrue( xml( "module=service&action=UpdateService&id=new&mid=" + mid ).contains( "status=\"error\"" ) );
        }
        finally
        {
            execute( "DELETE FROM service WHERE mid=?", mid );
        }
    }

    @Test
    public void periodicErrorIsFoundAndDeleted()
        throws Exception
    {
        // calc_date falls in the month the search asks for, and the text matches the contains
        // filter. reg_time is the current time.
        int id = execute( "INSERT INTO periodic_errors SET calc_date='2026-11-05', subject='admin-jobs-test', text='нет тарифа', marker='t', reg_time=NOW()" );
        try
        {
            String found = soap( "admin", "AdminService", "periodicProcessErrorMessageSearch",
                "<contains>нет тарифа</contains><month>2026-11-01T00:00:00Z</month><page><pageIndex>1</pageIndex><pageSize>25</pageSize></page>" );
            assertTrue( found.contains( "subject=\"admin-jobs-test\"" ) && found.contains( "id=\"" + id + "\"" ), found );

            soap( "admin", "AdminService", "periodicErrorDelete", "<periodicErrorIds>" + id + "</periodicErrorIds>" );
            // The SOAP delete must already have removed the row, so this cleanup delete counts 0.
            assertEquals( 0, execute( "DELETE FROM periodic_errors WHERE id=?", id ) );
        }
        finally
        {
            execute( "DELETE FROM periodic_errors WHERE id=?", id );
        }
    }

    @Test
    public void periodicErrorSearchKeepsToRegistrationPeriod()
        throws Exception
    {
        // reg_time is fixed in mid-November so the two period filters below fall on either side of
        // it.
        int id = execute( "INSERT INTO periodic_errors SET calc_date='2026-11-05', subject='admin-jobs-period', text='admin-jobs-period',"
            + " marker='t', reg_time='2026-11-10 12:00:00'" );
        try
        {
            String search = "<contains>admin-jobs-period</contains><month>2026-11-01T00:00:00Z</month>%s"
                + "<page><pageIndex>1</pageIndex><pageSize>25</pageSize></page>";
            // период без конца (открытая граница) содержит время регистрации, октябрьский - нет
            String inside = soap( "admin", "AdminService", "periodicProcessErrorMessageSearch",
                search.formatted( "<period dateFrom=\"2026-11-02T00:00:00Z\"/>" ) );
            assertTrue( inside.contains( "id=\"" + id + "\"" ), inside );
            String outside = soap( "admin", "AdminService", "periodicProcessErrorMessageSearch",
                search.formatted( "<period dateFrom=\"2026-10-02T00:00:00Z\" dateTo=\"2026-10-20T00:00:00Z\"/>" ) );
            // Requiring Response separates an empty result from a Fault, which would also lack the
            // id.
            assertTrue( outside.contains( "Response" ) && !outside.contains( "id=\"" + id + "\"" ), outside );
        }
        finally
        {
            execute( "DELETE FROM periodic_errors WHERE id=?", id );
        }
    }

    @Test
    public void kernelTableShowsContractRows()
        throws Exception
    {
        int cid = 424242;
        // Only a status row is inserted for this cid, with no contract row. The table service must
        // show that row by cid alone.
        execute( "INSERT INTO contract_status SET cid=?, status=0, date1='2026-12-01', comment='admin-jobs-test'", cid );
        try
        {
            String body = soap( "table", "TableService", "tableDataSourceGet", "<component>kernel</component><componentId>0</componentId>"
                + "<tableKey>ContractStatus</tableKey><tableParams><contractId>" + cid + "</contractId>"
                + "<page><pageIndex>1</pageIndex><pageSize>10</pageSize></page></tableParams>" );
            // The open end of the status period shows as a trailing dash after the start date in
            // dd.MM.yyyy.
            assertTrue( body.contains( "<value>admin-jobs-test</value>" ) && body.contains( "<value>01.12.2026-</value>" ), body );
        }
        finally
        {
            execute( "DELETE FROM contract_status WHERE cid=?", cid );
        }
    }
}
