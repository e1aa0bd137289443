/*
 * Seeds the database through the Setup pool with a permission kit granting one action, a role
 * holding that kit and a user with that role, copies actions/kernel.xml into the home's actions
 * folder and starts Jetty with user.cache.time=0. Tests then call services through WSClient
 * proxies and the executer servlet as admin and as that user. They check search results made of
 * beans, service error text reaching the client, rights refusals, and the server_current_actions
 * table while an action is blocked. stop deletes the rows by their generated ids, including the
 * user's unregistration records, and restores Setup.
 */
package seltevo.billing.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * SOAP calls through the client's proxy (WSClient) and the rights check of the XML executer and the SOAP handler,
 * on the billing database with an action description in the home's actions/kernel.xml.
 */
public class ServerSoapRightsTest
{
    /**
     * Login and password of the seeded user; xml() and WSClient use the same text for both.
     */
    private static final String LOGIN = "rights_test";

    private static org.eclipse.jetty.server.Server http;
    private static String base;
    /**
     * Generated ids of the seeded user, role and kit, used in stop to delete exactly these rows.
     */
    private static int userId;
    private static int roleId;
    private static int kitId;
    private static Setup previousSetup;

    @BeforeAll
    public static void start()
        throws Exception
    {
        previousSetup = Setup.getSetup();
        TestServer.home("server-rights-test", "user.cache.time=0");
        // The home path is read back from bgbilling.home right after TestServer.home; Files.copy
        // throws FileAlreadyExistsException if kernel.xml is already there, so the home must not
        // hold it yet.
        File actions = new File(System.getProperty("bgbilling.home"), "actions");
        actions.mkdirs();
        Files.copy(new File("actions/kernel.xml").toPath(), new File(actions, "kernel.xml").toPath());

        // a user whose role has a kit with the right to UserList only (actions/kernel.xml: 71 "Список пользователей")
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            kitId = insert(con, "INSERT INTO permission_kit SET title='rights test', bgs_action_ids='0_71', bgs_group_action_ids=''");
            // The role names the kit by id in its permission_kit_ids text, and the user gets the
            // role through role_id.
            roleId = insert(con, "INSERT INTO role SET title='rights test', permission_kit_ids='" + kitId + "'");
            userId = insert(con, "INSERT INTO user SET login='" + LOGIN + "', pswd='" + LOGIN + "', config='', role_id=" + roleId);
        }

        http = TestServer.startHttp();
        base = TestServer.base(http);
    }

    /**
     * Runs one INSERT and returns its first generated key; with no key, rs.next() is false and
     * getInt fails.
     */
    private static int insert(Connection con, String query)
        throws Exception
    {
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys())
            {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @AfterAll
    public static void stop()
        throws Exception
    {
        // The server stops before its rows are deleted; the user's unregistration records go last.
        http.stop();
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement())
        {
            st.executeUpdate("DELETE FROM user WHERE id=" + userId);
            st.executeUpdate("DELETE FROM role WHERE id=" + roleId);
            st.executeUpdate("DELETE FROM permission_kit WHERE id=" + kitId);
            st.executeUpdate("DELETE FROM bgs_request_unregistration WHERE user_id=" + userId);
        }
        System.clearProperty("bgbilling.home");
        Setup.setSetup(previousSetup);
    }

    /**
     * Calls an admin executer action with login as both user and pswd and returns the XML body.
     */
    private static String xml(String login, String action)
        throws Exception
    {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/executer?user=" + login + "&pswd=" + login
            + "&module=admin&action=" + action)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void soapSearchResultOfBeansReachesTheClient()
        throws Exception
    {
        UserService service = new WSClient("admin", "admin").getPort(base + "/ws", UserService.class, 0);
        // Searching by login for admin is expected to return one User bean whose login reaches the
        // client intact.
        SearchResult<User> users = service.findUsers("login", "admin", -1, -1, new Page(1, 10), -1);
        assertEquals(1, users.getList().size());
        assertEquals("admin", users.getList().get(0).getLogin());

        // UnregRequestRecord is named only in a type argument of the service interface; module 1 has no descriptions
        new WSClient("admin", "admin").getPort(base + "/ws", UserService.class, 1).findUsers("login", "admin", -1, -1, new Page(1, 10), -1);
        // After the module-1 call, one page of 1000 unregistered-request records is expected to
        // hold one naming UserService and findUsers.
        RoleService roleService = new WSClient("admin", "admin").getPort(base + "/ws", RoleService.class, 0);
        SearchResult<UnregRequestRecord> records = roleService.searchUnregRequestRecordList(new Page(1, 1000));
        assertTrue(records.getList().stream().anyMatch(r -> UserService.class.getName().equals(r.getService()) && "findUsers".equals(r.getOperation())),
            records.getList().toString());
    }

    @Test
    public void serviceMessageReachesTheClientAsItsText()
        throws Exception
    {
        RoleService service = new WSClient("admin", "admin").getPort(base + "/ws", RoleService.class, 0);
        // The seeded role still belongs to rights_test, so deleting it is refused and the
        // service's text, naming that login, arrives as the BGException message.
        BGException e = assertThrows(BGException.class, () -> service.deleteRoleById(roleId));
        assertTrue(e.getMessage().startsWith("Роль используется у пользователей: " + LOGIN), e.getMessage());
    }

    @Test
    public void serviceWithInterfaceOutsideCommonServiceIsFound()
        throws Exception
    {
        // PlugincfgService sits in a common package rather than common.service, yet the proxy is
        // expected to reach it and get a non-null plugin list.
        assertNotNull(new WSClient("admin", "admin").getPort(base + "/ws", PlugincfgService.class, 0).getPlugins());
    }

    @Test
    public void userWithoutTheRightIsRefused()
        throws Exception
    {
        // The kit holds 0_71 only, so UserList answers ok while GetGroupList is refused with its
        // action's title.
        String body = xml(LOGIN, "UserList");
        assertTrue(body.contains("status=\"ok\""), "the role's kit has the right: " + body);
        body = xml(LOGIN, "GetGroupList");
        assertTrue(body.contains("Нет прав на выполнение действия \"Просмотр групп и прав пользователей\""), body);

        // Over SOAP the same user is refused getRoles with the same message start.
        RoleService service = new WSClient(LOGIN, LOGIN).getPort(base + "/ws", RoleService.class, 0);
        BGException e = assertThrows(BGException.class, () -> service.getRoles());
        assertTrue(e.getMessage().startsWith("Нет прав на выполнение действия"), e.getMessage());

        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement())
        {
            // Emptying the kit's action ids withdraws UserList as well, and the next call is
            // expected to be refused.
            st.executeUpdate("UPDATE permission_kit SET bgs_action_ids='' WHERE id=" + kitId);
        }
        body = xml(LOGIN, "UserList");
        assertTrue(body.contains("status=\"error\"") && body.contains("Нет прав на выполнение действия"), body);
    }

    @Test
    public void userWithoutRoleHasAllRights()
        throws Exception
    {
        // admin passes UserList, and the role list holds the seeded role exactly once.
        String body = xml("admin", "UserList");
        assertTrue(body.contains("status=\"ok\""), body);
        assertEquals(1, new WSClient("admin", "admin").getPort(base + "/ws", RoleService.class, 0).getRoles().stream()
            .filter(r -> r.getId() == roleId).count());
    }

    @Test
    public void runningActionIsInItsTable()
        throws Exception
    {
        CompletableFuture<HttpResponse<String>> reply;
        int running = 0;
        // A separate pooled connection takes a write lock on user_group, the table GetGroupList
        // reads, so the request started below blocks mid-action.
        try (Connection lock = Setup.getSetup().getDBConnectionFromPool(); Statement st = lock.createStatement())
        {
            // GetGroupList waits for the table that it reads
            st.execute("LOCK TABLES user_group WRITE");
            try
            {
                reply = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(base
                    + "/executer?user=admin&pswd=admin&module=admin&action=GetGroupList")).build(), HttpResponse.BodyHandlers.ofString());
                // Polls up to 50 times 100 ms, about 5 s, until the blocked action shows in
                // server_current_actions.
                for (int i = 0; i < 50 && running == 0; i++)
                {
                    Thread.sleep(100);
                    running = currentActions();
                }
            }
            finally
            {
                // The lock is released in finally so the blocked request can finish even when
                // polling gives up.
                st.execute("UNLOCK TABLES");
            }
        }
        // One row while blocked, an ok reply within 10 s after unlocking, and no row once the
        // action has finished.
        assertEquals(1, running);
        assertTrue(reply.get(10, TimeUnit.SECONDS).body().contains("status=\"ok\""));
        assertEquals(0, currentActions());
    }

    /**
     * Counts the rows of the GetGroupList action for uid 1, through a fresh pooled connection on
     * each call.
     */
    private static int currentActions()
        throws Exception
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM server_current_actions WHERE action='admin.GetGroupList' AND uid=1"))
        {
            rs.next();
            return rs.getInt(1);
        }
    }
}
