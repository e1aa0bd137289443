/*
 * Answers role-based questions about a user: its role, whether it may read or write a given
 * contract or object parameter, and the map of contracts to labels. Role lookups go to the
 * database on every call. Parameter checks gather parameter codes from the permission kits of the
 * role and all its descendants; a missing role, a failed lookup or an empty code list allows
 * access. Only the label map is cached, on the singleton instance with a lifetime, and the other
 * methods are static.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Права пользователя по его роли: роль, доступ к параметрам договора и объектов (наборы разрешений роли
 * и её дочерних ролей, коды параметров с суффиксом C - договора, O - объекта), метки договоров.
 * Пользователь без роли и роль без ограничений по параметрам не ограничены.
 */
public class PermissionOfRoles
{
    private static final Logger logger = LogManager.getLogger();

    private static final PermissionOfRoles instance = new PermissionOfRoles();

    public static PermissionOfRoles getInstance()
    {
        return instance;
    }

    private volatile Map<Integer, List<Integer>> contractLabelsMap;
    private volatile long contractLabelsTime;

    private PermissionOfRoles()
    {
    }

    public static Optional<User> getUserById(int userId)
    {
        // Reads the in-memory user map rather than the database.
        return Optional.ofNullable(UserMap.getMap().get(userId));
    }

    public static Optional<Role> getRoleByUserId(int userId)
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            // not from UserMap: a user added or given a role since its last load would pass unrestricted
            User user = new UserManager(con).get(userId);
            // A missing user, or a role id of 0 or below, means no role.
            if (user == null || user.getRoleId() <= 0)
            {
                return Optional.empty();
            }
            return Optional.ofNullable(new RoleDao(con).get(user.getRoleId()));
        }
        catch (Exception e)
        {
            logger.error("Error load role of user " + userId, e);
            // Errors yield an empty result, which callers here treat the same as having no role.
            return Optional.empty();
        }
    }

    /**
     * Агент видит только договоры, у которых параметр contractPid равен его contractCid.
     */
    public static boolean userIsAgent(User user)
    {
        return user != null && user.getContractPid() > 0;
    }

    public static boolean checkReadContractParameter(int pid, int userId)
    {
        // The code joins the parameter id with a type letter: contract parameter 12 is checked as
        // "12C" and object parameter 12 as "12O", so the two never match each other.
        return checkParameter(pid + "C", userId, "contract.parameter.rule.read.user");
    }

    public static boolean checkWriteContractParameter(int pid, int userId)
    {
        return checkParameter(pid + "C", userId, "contract.parameter.rule.write.user");
    }

    public static boolean checkWriteObjectParameter(int opid, int userId)
    {
        return checkParameter(opid + "O", userId, "object.parameter.rule.write.user");
    }

    /**
     * @param ruleKey ключ настроек: 0 - правила по параметрам не применяются
     */
    private static boolean checkParameter(String code, int userId, String ruleKey)
    {
        // The setting defaults to true; when it is off, every parameter is allowed without a
        // database lookup.
        if (!Setup.getSetup().getBoolean(ruleKey, true))
        {
            return true;
        }
        Optional<Role> role = getRoleByUserId(userId);
        if (role.isEmpty())
        {
            return true;
        }
        List<String> pids = new ArrayList<String>();
        collectPids(role.get(), pids, new ArrayList<Integer>());
        // Kits holding "12C" and "5O" allow contract parameter 12 and object parameter 5 but
        // refuse contract parameter 13; a role whose kits list no codes allows every parameter.
        return pids.isEmpty() || pids.contains(code);
    }

    private static void collectPids(Role role, List<String> pids, List<Integer> visited)
    {
        // The visited list keeps cycles and shared child roles from being walked twice; a code
        // found in several kits is added more than once, which contains tolerates.
        if (visited.contains(role.getId()))
        {
            return;
        }
        visited.add(role.getId());
        if (role.getPermissionKits() != null)
        {
            for (PermissionKit kit : role.getPermissionKits())
            {
                if (kit.getPids() != null)
                {
                    pids.addAll(kit.getPids());
                }
            }
        }
        if (role.getChildren() != null)
        {
            for (Role child : role.getChildren())
            {
                collectPids(child, pids, visited);
            }
        }
    }

    /**
     * Метки договоров (contract_label_link): код договора - коды меток; перечитываются раз в
     * permission.labels.cache.time секунд (60).
     */
    public Map<Integer, List<Integer>> getContractLabelsMap()
    {
        // The setting is in seconds, so the default of 60 gives a lifetime of 60000 ms.
        long ttl = Setup.getSetup().getInt("permission.labels.cache.time", 60) * 1000L;
        // Two threads that find the cache expired may both reload it; each replaces the whole map,
        // so readers see either the old map or the new one.
        if (contractLabelsMap == null || System.currentTimeMillis() - contractLabelsTime > ttl)
        {
            Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();
            try (Connection con = Setup.getSetup().getDBConnectionFromPool();
                 PreparedStatement ps = con.prepareStatement("SELECT contract_id, label_id FROM contract_label_link");
                 ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.computeIfAbsent(rs.getInt(1), k -> new ArrayList<Integer>()).add(rs.getInt(2));
                }
                contractLabelsMap = Collections.unmodifiableMap(result);
                contractLabelsTime = System.currentTimeMillis();
            }
            catch (Exception e)
            {
                logger.error("Error load contract labels", e);
                // On failure the previous map is kept and the time is not advanced, so the next
                // call retries; only a failure on the very first load falls back to an empty map.
                if (contractLabelsMap == null)
                {
                    contractLabelsMap = Collections.emptyMap();
                }
            }
        }
        return contractLabelsMap;
    }
}
