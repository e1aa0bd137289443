/*
 * Runs the contract self-service path over HTTP against the test database. The class setup builds
 * a temporary home with TestServer.home, inserts one contract over JDBC and starts the server. The
 * single test then logs on with a bad password and a good one, sets a personal request limit
 * through the admin executer, and spends that limit on status calls. The shared cookie-keeping
 * client carries the logon session into those status calls. Cleanup removes the contract and every
 * row keyed by its cid, then stops the server.
 */
package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * J18: вход в личный кабинет, веб-действие договора, персональный лимит запросов.
 */
public class WebCabinetHttpTest
{
    /**
     * The CookieManager stores the cookie set by the successful logon and sends it on later
     * requests, so the status calls run in that logon's session.
     */
    private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static org.eclipse.jetty.server.Server http;
    private static String base;
    private static Connection con;
    private static int contractId;

    @BeforeAll
    public static void start()
        throws Exception
    {
        String url = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/billing");
        // TestServer.home must run before startHttp because it writes the properties file and
        // installs the global Setup that the server reads. The JDBC connection below uses the same
        // db.* defaults.
        TestServer.home("web-cabinet-test", "");
        con = DriverManager.getConnection(url, System.getProperty("db.user", "root"), System.getProperty("db.pswd", ""));
        try (Statement st = con.createStatement())
        {
            // The title also serves as the logon name and 'cab-pw' as the password in the test.
            // The generated key becomes contractId, which every count and cleanup query filters
            // on.
            st.executeUpdate("INSERT INTO contract (title, pswd, date1) VALUES ('web-cabinet-test', 'cab-pw', CURDATE())", Statement.RETURN_GENERATED_KEYS);
            try (ResultSet rs = st.getGeneratedKeys())
            {
                rs.next();
                contractId = rs.getInt(1);
            }
        }

        http = TestServer.startHttp();
        base = TestServer.base(http);
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        try (Statement st = con.createStatement())
        {
            st.executeUpdate("DELETE FROM contract WHERE id=" + contractId);
            // These tables hold rows keyed by cid. Any table the test writes to must be listed
            // here, or its rows remain after the run.
            for (String table : new String[] { "contract_logon_ok", "contract_logon_error", "contract_logon_last", "web_request_count", "web_request_limit" })
            {
                st.executeUpdate("DELETE FROM " + table + " WHERE cid=" + contractId);
            }
        }
        con.close();
        http.stop();
        System.clearProperty("bgbilling.home");
    }

    private static String get(String query)
        throws Exception
    {
        // Returns the body whatever the HTTP status is, so callers judge success by the status
        // attribute in the XML.
        return client.send(HttpRequest.newBuilder(URI.create(base + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static int count(String table)
        throws Exception
    {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table + " WHERE cid=" + contractId))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void logonWebActionAndPersonalLimit()
        throws Exception
    {
        // The wrong password goes first. That order makes the expected result one row in
        // contract_logon_error and one in contract_logon_ok.
        assertTrue(get("/webexecuter?action=Logon&user=web-cabinet-test&pswd=wrong").contains("status=\"error\""));
        assertTrue(get("/webexecuter?action=Logon&user=web-cabinet-test&pswd=cab-pw").contains("status=\"ok\""));
        assertEquals(1, count("contract_logon_error"));
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT request_data FROM contract_logon_error WHERE cid=" + contractId))
        {
            // String.valueOf turns a null column into the text "null", so the check does not throw
            // when request_data is empty.
            assertTrue(rs.next() && !String.valueOf(rs.getString(1)).contains("wrong"), "the mistyped password is not kept");
        }
        assertEquals(1, count("contract_logon_ok"));

        // Sets a personal limit of 2 for this contract by calling the admin executer with admin
        // credentials in the query. The reply echoes the stored limit.
        String limit = get("/executer?user=admin&pswd=admin&module=contract&action=WebRequestLimit&cid=" + contractId + "&mode=3&limit=2");
        assertTrue(limit.contains("limit=\"2\""), limit);

        String status = "/webexecuter?action=ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.ActionStatus&operation=status";
        // Under a limit of 2, the first two status calls succeed with statusint 0 and the third is
        // refused with the exceeded-limit message.
        for (int i = 0; i < 2; i++)
        {
            String body = get(status);
            assertTrue(body.contains("statusint=\"0\""), body);
        }
        String refused = get(status);
        assertTrue(refused.contains("status=\"error\"") && refused.contains("Превышено"), refused);
    }
}
