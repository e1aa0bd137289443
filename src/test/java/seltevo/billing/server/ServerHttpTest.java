/*
 * Starts the Jetty server on a home named server-test with no extra properties and sends it plain
 * HTTP requests. It checks executer XML actions with a good login, a wrong password and an unknown
 * action, a webexecuter action call carrying only action and operation, and a SOAP call to the
 * config service with and without Basic credentials. One HttpClient and one server are shared by
 * all tests.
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
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * The server's HTTP side on the billing database: XML actions with the login check, a SOAP call.
 */
public class ServerHttpTest
{
    /**
     * Server from TestServer.startHttp, stopped in stop; base is its root URL.
     */
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    public static void start()
        throws Exception
    {
        TestServer.home("server-test", "");
        http = TestServer.startHttp();
        base = TestServer.base(http);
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
        // The query is appended unencoded, so callers pass ready-made parameter strings.
        return client.send(HttpRequest.newBuilder(URI.create(base + "/executer?" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void xmlActionAnswersWithStatusOk()
        throws Exception
    {
        String body = get("user=admin&pswd=admin&module=admin&action=UserList");
        assertTrue(body.contains("status=\"ok\""), body);
        // The UserList answer must hold status ok and the admin user's login attribute.
        assertTrue(body.contains("login=\"admin\""), body);
    }

    @Test
    public void wrongPasswordIsRefused()
        throws Exception
    {
        String body = get("user=admin&pswd=wrong&module=admin&action=UserList");
        assertTrue(body.contains("status=\"error\""), body);
        // A refused login must answer error and carry no users element.
        assertFalse(body.contains("<users"), body);
    }

    @Test
    public void unknownActionAnswersError()
        throws Exception
    {
        String body = get("user=admin&pswd=admin&module=admin&action=NoSuchAction");
        // An action name the admin module lacks is expected to answer error in the XML body.
        assertTrue(body.contains("status=\"error\""), body);
    }

    @Test
    public void webActionAnswersItsMessageAsError()
        throws Exception
    {
        String action = "action=ru.seltevo.bgbilling.kernel.base.phone.server.action.ActionCostMap";
        // Only action and operation are sent, with no login, and the answer is expected to carry
        // the action's own parameter error message.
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
        // The builder is copied for the first call, so the Authorization header added later does
        // not reach the request sent without it.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml; charset=utf-8")
            .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(envelope));

        HttpResponse<String> refused = client.send(request.copy().build(), HttpResponse.BodyHandlers.ofString());
        // Without credentials the SOAP endpoint is expected to answer 401.
        assertEquals(401, refused.statusCode());

        String auth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> response = client.send(request.header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString());
        // With admin:admin the call returns 200 and echoes moduleId 0.
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("moduleConfigActiveGetResponse"), response.body());
        assertTrue(response.body().contains("<moduleId>0</moduleId>"), response.body());
    }
}
