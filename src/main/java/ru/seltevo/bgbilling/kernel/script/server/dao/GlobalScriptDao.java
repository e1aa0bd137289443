/*
 * Stores server-side global scripts in global_script and runs them. executeGlobalScript loads a
 * script by id, wraps it in a ScriptInstance and hands it, with the caller's connection set, to a
 * GlobalScriptMachine, returning whatever the run produces. getRevisionProperties reads only the
 * id, author and change time, and resolves the author's name through UserMap. updateImpl saves the
 * title, code and author, then reloads the stored change time into the bean.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import seltevo.billing.server.script.global.bean.GlobalScriptMachine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.sql.ConnectionSet;

public class GlobalScriptDao extends AbstractIdDao<GlobalScript> {
    public GlobalScriptDao(Connection con) {
        super(con, "global_script");
    }

    /**
     * Выполнение серверного скрипта.
     *
     * @param scriptId id скрипта
     * @param connectionSet набор соединений
     */
    public Object executeGlobalScript(int scriptId, ConnectionSet connectionSet) throws SQLException {
        // The script is read from the database on every call. Nothing is cached here, so a saved
        // edit takes effect on the next run.
        GlobalScript globalScript = get(scriptId);
        GlobalScriptMachine globalScriptMachine = new GlobalScriptMachine(new ScriptInstance(globalScript), connectionSet);
        return globalScriptMachine.runScript(Setup.getSetup(), true);
    }

    public List<GlobalScript> getScripts() throws SQLException
    {
        return list(null, "title");
    }

    /**
     * Получение свойств версии.
     *
     * @param id id скрипта
     * @return the revision properties
     */
    public Revision getRevisionProperties(int id) throws SQLException {
        // Stays null when no row has this id.
        Revision revision = null;
        String query = "SELECT id, user_id, change_time FROM " + tableName + " WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            ps.setInt(index++, id);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The user id is kept in a local variable because it is used twice: once as
                    // the stored id and once to look up the name.
                    int userId = rs.getInt("user_id");
                    revision = new Revision().setId(rs.getInt("id"))
                            .setUserId(userId)
                            .setUserName(UserMap.getUser(userId).getName())
                            .setTimeRevision(rs.getTimestamp("change_time"));
                }
            }
        }
        return revision;
    }

    @Override
    protected GlobalScript getFromRS(ResultSet rs) throws SQLException {
        return new GlobalScript()
                .setId(rs.getInt("id"))
                .setScript(rs.getString("script"))
                .setTitle(rs.getString("title"))
                .setUserId(rs.getInt("user_id"))
                .setTimeRevision(rs.getTimestamp("change_time"))
                ;
    }

    @Override
    protected void updateImpl(GlobalScript globalScript) throws SQLException {
        // Fails with a NullPointerException carrying this message before any statement is
        // prepared.
        Objects.requireNonNull(globalScript, "globalScript must be not null");
        // The order of these column names must match the order of the setX calls below.
        List<String> fields = Arrays.asList("title", "script", "user_id");
        try (PreparedStatement ps = prepareStatement(globalScript, fields)) {
            int index = 1;

            ps.setString(index++, globalScript.getTitle());
            ps.setString(index++, globalScript.getScript());
            ps.setInt(index++, globalScript.getUserId());

            executeUpdate(globalScript, index, ps);

            // The saved row is re-read so the bean carries the stored change_time.
            globalScript.setTimeRevision(get(globalScript.getId()).getTimeRevision());
        }
    }
}
