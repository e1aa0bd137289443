/*
 * Caches all billing users in a static unmodifiable map keyed by id, loaded through UserManager on
 * a pooled connection. getMap reloads when the map is absent or older than user.cache.time
 * seconds, and getUser falls back to a made-up user for ids the map lacks.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;

/**
 * Кэш пользователей биллинга; перечитывается через {@link #reload()} или по истечении user.cache.time секунд.
 */
public class UserMap
{
    private static final Logger logger = LogManager.getLogger();

    private static volatile Map<Integer, User> map;
    private static volatile long loadTime;

    public static Map<Integer, User> getMap()
    {
        // Multiplied as a long so that large second counts cannot overflow int; with the default
        // of 60, the map lives 60000 ms.
        long ttl = Setup.getSetup().getInt("user.cache.time", 60) * 1000L;
        if (map == null || System.currentTimeMillis() - loadTime > ttl)
        {
            reload();
        }
        return map;
    }

    /**
     * Пользователь по коду; для неизвестного кода - пользователь с этим кодом и названием "Пользователь &lt;код&gt;".
     */
    public static User getUser(Integer userId)
    {
        // A null id is looked up as -1, so it gets the fallback user unless a user with id -1
        // exists.
        int id = userId == null ? -1 : userId;
        User user = getMap().get(id);
        if (user == null)
        {
            user = new User(id, "Пользователь " + id).setName("Пользователь " + id);
        }
        return user;
    }

    private static synchronized void reload()
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            map = Collections.unmodifiableMap(new UserManager(con).getUsersMap());
            loadTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            logger.error("Error load users", e);
            // On failure the old map is kept and loadTime is not updated, so the next getMap
            // retries; after a failed first load, the empty map makes every call retry until a
            // load succeeds.
            if (map == null)
            {
                map = Collections.emptyMap();
            }
        }
    }
}
