/*
 * Reads and writes rows of the user table through the AbstractIdDao base, which supplies
 * tableName, con, get, list and executeUpdate. updateImpl writes every user field and folds two
 * password flags into the config text, and getFromRS reads them back out of it. The flags are
 * therefore stored only as lines inside config. Other methods build a full id-to-user map with two
 * built-in pseudo-users, run a filtered and paged search, check login uniqueness and find a user
 * by login.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Работа с таблицей user
 * , где хранятся пользователи.
 *
 */
public class UserManager extends AbstractIdDao<User>
{
    public UserManager(Connection con)
    {
        // Rejects a null connection at once with a NullPointerException.
        super(Objects.requireNonNull(con, "con must be not null"), "user", 0);
    }

    @Override
    protected void updateImpl(User user)
        throws SQLException
    {
        Objects.requireNonNull(user);

        // Ids above 0 and the special id -1 update an existing row; 0 and other negative ids
        // insert a new one. For example, id 5 gives "UPDATE user SET ... WHERE id=?", and id 0
        // gives "INSERT INTO user SET ..., dt=now()".
        final boolean update = user.getId() > 0 || user.getId() == -1;

        String querySet = " SET login=?, name=?, email=?, descr=?, pswd=?, status=?, contract_pid=?, contract_cid=?, config=?, menu_id=?, role_id=?";
        String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + querySet + (update ? " WHERE id=?" : ", dt=now()");

        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            String config = Utils.maskNull(user.getConfig());

            // Strips any existing flag lines and then appends only the flags that are true, so a
            // false flag leaves no trace in config.
            config = config.replace("need.change.password=true", "").replace("need.change.password=false", "");
            config = config.replace("disable.save.password=true", "").replace("disable.save.password=false", "");

            if (user.isNeedChangePassword())
                config += "\nneed.change.password=true";

            if (user.isDisableSavePassword())
                config += "\ndisable.save.password=true";

            // Collapses the blank lines left by stripping; e.g.
            // "a\nneed.change.password=true\n\nb" becomes "a\n\n\nb" after stripping and then
            // "a\nb".
            config = config.replaceAll("\\n{2,}", "\n");

            // The normalised config is stored back into the user, so the caller holds exactly what
            // is written.
            user.setConfig(config);

            int index = 1;

            ps.setString(index++, user.getLogin());
            ps.setString(index++, user.getName());
            ps.setString(index++, user.getEmail());
            ps.setString(index++, user.getDescription());
            ps.setString(index++, user.getPassword());
            ps.setInt(index++, user.getStatus());
            ps.setInt(index++, user.getContractPid());
            ps.setInt(index++, user.getContractCid());
            ps.setString(index++, user.getConfig());
            ps.setInt(index++, user.getMenuId());
            ps.setInt(index++, user.getRoleId());

            // index is now 12, the position of the id parameter in the UPDATE form.
            executeUpdate(user, index, ps);
        }
    }

    @Override
    protected User getFromRS(ResultSet rs) throws SQLException
    {
        User user = new User();
        user.setId(rs.getInt("id"));
        user.setLogin(rs.getString("login"));
        user.setName(rs.getString("name"));
        user.setEmail(rs.getString("email"));
        user.setDescription(rs.getString("descr"));
        user.setPassword(rs.getString("pswd"));
        user.setStatus(rs.getInt("status"));
        user.setDate(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("dt")));
        user.setContractPid(rs.getInt("contract_pid"));
        user.setContractCid(rs.getInt("contract_cid"));
        // Builds the display title from login and name, e.g. "admin [ Admin ]".
        user.setTitle(user.getLogin() + " [ " + user.getName() + " ]");
        user.setConfig(rs.getString("config"));

        // The flags come only from the config text, matching what updateImpl writes.
        user.setNeedChangePassword(user.getConfig().contains("need.change.password=true"));
        user.setDisableSavePassword(user.getConfig().contains("disable.save.password=true"));

        user.setMenuId(rs.getInt("menu_id"));
        user.setRoleId(rs.getInt("role_id"));

        return user;
    }

    public Map<Integer, User> getUsersMap()
        throws SQLException
    {
        Map<Integer, User> result = new HashMap<>();

        String tableName;
        // PostgreSQL needs the table name in quotes because user is a reserved word there.
        switch (Setup.getSetup().dbType())
        {
            case POSTGRE:
                tableName = "\"" + this.tableName + "\"";
                break;
            default:
                tableName = this.tableName;
        }

        String query = "SELECT * FROM " + tableName;

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    User user = getFromRS(rs);
                    result.put(user.getId(), user);
                }
            }

            // Pseudo-entries for ids 0 and -1 are added after the rows are read, so they replace
            // any stored rows with those ids.
            result.put(0, new User(0, "Сервер").setName("Сервер"));
            result.put(-1, new User(-1, "Пользователь").setName("Пользователь"));
        }
        return result;
    }

    public void findSearchResult(SearchResult<User> searchResult)
        throws BGException, BGMessageException
    {
        if (searchResult == null)
            return;

        Page page = searchResult.getPage();

        List<User> list = searchResult.getList();

        // Only login, name, email or descr may become the filtered column. Any other value,
        // including the default "none", turns the text filter off, so the column name never comes
        // directly from the input.
        String filterField = searchResult.optAttribute("field").orElse("none");
        if (Stream.of("login", "name", "email", "descr").filter(filterField::equals).count() == 0)
            filterField = null;

        String filterStatus = searchResult.getAttribute("status");

        String groupId = searchResult.getAttribute("groupId");

        // SQL_CALC_FOUND_ROWS is paired with ServerUtils.foundRows below to get the total number
        // of matches regardless of the page limit.
        String query = "SELECT SQL_CALC_FOUND_ROWS user.*, title FROM " + tableName +
            " LEFT JOIN contract ON contract.id = user.contract_cid" +
            " WHERE true" + (filterField != null ? " AND " + filterField + " LIKE ?" : "");

        // A status of -1 or a missing status means any status; group -1 means any group; a role id
        // of 0 or less means any role.
        if (filterStatus != null && !filterStatus.equals("-1"))
            query += " AND user.status=?";

        if (!groupId.equals("-1"))
            query += " AND user.id IN (SELECT uid FROM bgs_user_group WHERE gid=?)";

        int roleId = Utils.parseInt(searchResult.getAttribute("roleId"));
        if (roleId > 0)
            query += " AND role_id=?";

        query += " ORDER BY name";
        query += Page.toSqlLimit(page);

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;

            // Parameters are bound in the same order in which their conditions were appended; e.g.
            // field login, value "ad" and status 1 bind "%ad%" and then 1.
            if (filterField != null)
                ps.setString(index++, "%" + searchResult.optAttribute("value").orElse("") + "%");

            if (filterStatus != null && !filterStatus.equals("-1"))
                ps.setInt(index++, Integer.valueOf(filterStatus));

            if (!groupId.equals("-1"))
                ps.setInt(index++, Integer.valueOf(groupId));

            if (roleId > 0)
                ps.setInt(index++, roleId);

            try (ResultSet resultSet = ps.executeQuery())
            {
                while (resultSet.next())
                    list.add(getFromRS(resultSet));
            }

            Page.setRecordCount(page, ServerUtils.foundRows(con));
        }
        catch(Exception ex)
        {
            // Any failure, whether from SQL or from parsing numbers, reaches the caller as a
            // BGMessageException that carries only the message.
            throw new BGMessageException(ex.getMessage());
        }
    }

    /**
     * Проверяет наличие логина в базе. ID текущего пользователя
     * можно передать, тогда это пользователь пропустится в поиске.
     *
     * @param login
     *      логин для проверки.
     * @param userID
     *      ID пользователя, для проверки.
     * @return
     *      {@code true}, если логин найден.
     * @throws SQLException
     *      в случае проблем с БД
     */
    public boolean checkLogin(String login, int userID)
        throws SQLException
    {
        boolean result = false;
        // Excluding userID lets an edited user keep their own login; an id with no row makes the
        // check cover every user.
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE login=? AND id<>?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setString(index++, login);
            ps.setInt(index++, userID);
            try (ResultSet rs = ps.executeQuery())
            {
                // True when at least one other row has this login.
                result = rs.next() && rs.getInt(1) > 0;
            }
        }

        return result;
    }

    @Override
    public List<User> list() throws SQLException
    {
        return list("", "name");
    }

    public User getUserByLogin(String login) throws SQLException
    {
        return get("login=?", login);
    }
}
