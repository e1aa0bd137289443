package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The server's HTTP side on the billing database: XML actions with the login check, a SOAP call.
 */
public class ServerHttpTest
{
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    public static void start()
        throws Exception
    {
        File home = Files.createTempDirectory("server-test").toFile();
        new File(home, "data").mkdirs();
        Files.writeString(new File(home, "data/data.properties").toPath(),
            "db.driver=org.mariadb.jdbc.Driver\n"
                + "db.url=" + System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/billing") + "\n"
                + "db.user=" + System.getProperty("db.user", "root") + "\n"
                + "db.pswd=" + System.getProperty("db.pswd", "") + "\n");
        System.setProperty("bgbilling.home", home.getPath());
        Setup.setSetup(new Setup("data", "data"));

        http = new org.eclipse.jetty.server.Server();
        ServerConnector connector = new ServerConnector(http);
        connector.setHost("127.0.0.1");
        http.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(Server.CONTEXT_PATH);
        context.addServlet(ExecuterServlet.class, "/executer");
        context.addServlet(WebExecuterServlet.class, "/webexecuter");
        ServletHolder ws = context.addServlet(WebServiceServlet.class, "/ws/*");
        ws.setInitParameter("handler", "ru.seltevo.bgbilling.kernel.container.ws.server.KernelJaxWsHandler");
        ws.setInitParameter("auth", "true");
        http.setHandler(context);
        http.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + Server.CONTEXT_PATH;
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        http.stop();
        System.clearProperty("bgbilling.home");
    }

    private static String get(String query)
        throws Exception
    {
        return client.send(HttpRequest.newBuilder(URI.create(base + "/executer?" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void xmlActionAnswersWithStatusOk()
        throws Exception
    {
        String body = get("user=admin&pswd=admin&module=admin&action=UserList");
        assertTrue(body.contains("status=\"ok\""), body);
        assertTrue(body.contains("login=\"admin\""), body);
    }

    @Test
    public void wrongPasswordIsRefused()
        throws Exception
    {
        String body = get("user=admin&pswd=wrong&module=admin&action=UserList");
        assertTrue(body.contains("status=\"error\""), body);
        assertFalse(body.contains("<users"), body);
    }

    @Test
    public void unknownActionAnswersError()
        throws Exception
    {
        String body = get("user=admin&pswd=admin&module=admin&action=NoSuchAction");
        assertTrue(body.contains("status=\"error\""), body);
    }

    @Test
    public void webActionAnswersItsMessageAsError()
        throws Exception
    {
        String action = "action=ru.seltevo.bgbilling.kernel.base.phone.server.action.ActionCostMap";
        String body = client.send(HttpRequest.newBuilder(URI.create(base + "/webexecuter?" + action + "&operation=updateItem")).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(body.contains("status=\"error\"") && body.contains("Ошибка параметра запроса!"), body);
    }

    @Test
    public void soapCallOfConfigService()
        throws Exception
    {
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
            + "<ns2:moduleConfigActiveGet xmlns:ns2=\"http://service.common.config.kernel.bgbilling.seltevo.ru/\"><moduleId>0</moduleId>"
            + "</ns2:moduleConfigActiveGet></S:Body></S:Envelope>";
        String url = base + "/ws/ru.seltevo.bgbilling.kernel.config/ConfigService";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml; charset=utf-8")
            .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(envelope));

        HttpResponse<String> refused = client.send(request.copy().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, refused.statusCode());

        String auth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = client.send(request.header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("moduleConfigActiveGetResponse"), response.body());
        assertTrue(response.body().contains("<moduleId>0</moduleId>"), response.body());
    }
}
