/*
 * Holds metadata for one server directory item class, with one shared instance per class, built by
 * reflection from the class's DirectoryItem annotation. The constructor finds the event
 * constructor and the DAO class and wraps each in a small factory, which newModifiedEvent and
 * newDao then use. For each module it keeps a version counter and a softly held CachedDirectory.
 * The instance also listens for its event class, and each such event clears the cache of the
 * event's module and raises its version.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.SystemEventListener;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.model.Id;

/**
 *
 * Провайдер констант для справочниках определённого типа K
 *
 */
final class ServerDirectoryInfo<K extends Id> implements SystemEventListener<Event>
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * DIRECTORY_INFO_MAP - мап для хранения параметров справочника
     */
    private final static ConcurrentMap<Class<?>, ServerDirectoryInfo<?>> DIRECTORY_INFO_MAP = new ConcurrentHashMap<Class<?>, ServerDirectoryInfo<?>>();

    private static final Random RANDOM = new Random();

    /**
     * Returns the one instance for clazz. On a race, putIfAbsent keeps the first stored instance
     * and both callers get it; only the caller whose instance was stored starts listener
     * registration. Registration runs on a new thread, so the instance may be returned before it
     * listens, and a failure there is only logged.
     */
    public static <K extends Id> ServerDirectoryInfo<K> getInstance(Class<K> clazz) throws BGException
    {
        @SuppressWarnings("unchecked")
        ServerDirectoryInfo<K> result = (ServerDirectoryInfo<K>)DIRECTORY_INFO_MAP.get(clazz);
        if (result == null) {
            final ServerDirectoryInfo<K> newResult = new ServerDirectoryInfo<K>(clazz);
            result = (ServerDirectoryInfo<K>)DIRECTORY_INFO_MAP.putIfAbsent(clazz, newResult);
            if (result == null) {
                result = newResult;
                final ServerDirectoryInfo<K> listenerInfo = result;
                new Thread("ServerDirectoryInfo-init") {
                    @Override
                    public void run()
                    {
                        try {
                            EventProcessor.getInstance().addListener(listenerInfo, listenerInfo.eventClass);
                        } catch (BGException ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }.start();
            }
        }
        return result;
    }

    final Class<K> clazz;
    /**
     * Event type named by the annotation; DirectoryItem.NO_EVENT marks a directory without events.
     */
    final Class<? extends DirectoryItemModifiedEvent<?>> eventClass;
    private final EventFactory eventFactory;
    private final DaoFactory daoFactory;

    /**
     * Hides which of the two supported event constructor shapes was found, so callers always pass
     * moduleId and userId.
     */
    abstract class EventFactory
    {
        protected final Constructor<? extends DirectoryItemModifiedEvent<?>> constructor;

        public EventFactory(Constructor<? extends DirectoryItemModifiedEvent<?>> constructor)
        {
            this.constructor = constructor;
        }

        public abstract DirectoryItemModifiedEvent<?> newInstance(final int moduleId, final int userId, K oldItem, K newItem)
            throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException;
    }

    /**
     * Does the same for the DAO: callers always pass a connection and moduleId, whichever
     * constructor exists.
     */
    abstract class DaoFactory
    {
        protected final Constructor<? extends Directory<K>> constructor;

        public DaoFactory(Constructor<? extends Directory<K>> constructor)
        {
            this.constructor = constructor;
        }

        public abstract Directory<K> newInstance(Connection con, int moduleId)
            throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException;
    }

    private ServerDirectoryInfo(Class<K> clazz) throws BGException
    {
        this.clazz = clazz;

        final DirectoryItem directoryItem = clazz.getAnnotation(DirectoryItem.class);
        // A class without the annotation is rejected with IllegalArgumentException, not
        // BGException.
        if (directoryItem == null) {
            throw new IllegalArgumentException("Annotation DirectoryItem not found in " + clazz + '!');
        }
        this.eventClass = directoryItem.eventClass();
        // With no event, both factories stay null, so newModifiedEvent returns null.
        if (eventClass == DirectoryItem.NO_EVENT.class) {
            this.eventFactory = null;
            this.daoFactory = null;
        } else {
            EventFactory eventFactory;
            try {
                // First choice is a constructor taking moduleId, userId, old item and new item.
                final Constructor<? extends DirectoryItemModifiedEvent<?>> eventConstructor = eventClass.getConstructor(int.class, int.class, clazz, clazz);
                eventFactory = new EventFactory(eventConstructor)
                {
                    @Override
                    public DirectoryItemModifiedEvent<?> newInstance(int moduleId, int userId, K oldItem, K newItem)
                        throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
                    {
                        return constructor.newInstance(moduleId, userId, oldItem, newItem);
                    }
                };
            } catch (Exception ex) {
                try {
                    // Fallback for events without a module, taking userId, old item and new item;
                    // moduleId is dropped and asserted to be 0.
                    final Constructor<? extends DirectoryItemModifiedEvent<?>> eventConstructor = eventClass.getConstructor(int.class, clazz, clazz);
                    eventFactory = new EventFactory(eventConstructor)
                    {
                        @Override
                        public DirectoryItemModifiedEvent<?> newInstance(int moduleId, int userId, K oldItem, K newItem)
                            throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
                        {
                            assert moduleId == 0;
                            return constructor.newInstance(userId, oldItem, newItem);
                        }
                    };
                } catch (Exception ex2) {
                    // If neither shape exists, the cause reported is the first lookup's failure,
                    // not the second.
                    throw new BGException("Event constructor not found!", ex);
                }
            }
            this.eventFactory = eventFactory;
            try {
                String name = clazz.getName();
                final int index = name.lastIndexOf(".common.");
                // Swaps the last .common. segment (8 characters) for .server.; for example
                // a.b.common.bean.Foo becomes a.b.server.bean.Foo. A name without .common. gives
                // index -1, substring throws, and the outer catch wraps that in BGException.
                name = name.substring(0, index) + ".server." + name.substring(index+8);
                // Continuing the example, the lookup order is a.b.server.dao.FooDao, then
                // a.b.server.dao.FooManager, then a.b.server.bean.FooManager, then
                // a.b.server.bean.FooDao; the first that loads wins.
                Class<? extends Directory<K>> managerClass = findDirectoryClass(name.replace(".bean.", ".dao."), "Dao");
                if (managerClass == null) {
                    managerClass = findDirectoryClass(name.replace(".bean.", ".dao."), "Manager");
                }
                if (managerClass == null) {
                    managerClass = findDirectoryClass(name, "Manager");
                }
                if (managerClass == null) {
                    managerClass = findDirectoryClass(name, "Dao");
                }
                if (managerClass == null) {
                    throw new BGException("Directory class не найден для " + name);
                }
                DaoFactory daoFactory;
                try {
                    // A (Connection, int) constructor receives moduleId; otherwise a (Connection)
                    // one is used and moduleId is ignored. If neither exists, the second
                    // NoSuchMethodException reaches the outer catch.
                    final Constructor<? extends Directory<K>> daoConstructor = managerClass.getConstructor(Connection.class, int.class);
                    daoFactory = new DaoFactory(daoConstructor)
                    {
                        @Override
                        public Directory<K> newInstance(Connection con, int moduleId)
                            throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
                        {
                            return constructor.newInstance(con, moduleId);
                        }
                    };
                } catch (NoSuchMethodException e) {
                    final Constructor<? extends Directory<K>> daoConstructor = managerClass.getConstructor(Connection.class);
                    daoFactory = new DaoFactory(daoConstructor)
                    {
                        @Override
                        public Directory<K> newInstance(Connection con, int moduleId)
                            throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
                        {
                            return constructor.newInstance(con);
                        }
                    };
                }
                this.daoFactory = daoFactory;
            } catch (Exception e) {
                throw new BGException(e);
            }
        }
    }

    private Class<? extends Directory<K>> findDirectoryClass(String name, String suffix)
    {
        Class<? extends Directory<K>> managerClass = null;
        try {
            // Only a missing class yields null; a class that is not a Directory makes asSubclass
            // throw ClassCastException, which the constructor's outer catch wraps.
            managerClass = Class.forName(name+suffix).asSubclass(Directory.class);
        } catch (ClassNotFoundException ex) {
            // not found
        }
        return managerClass;
    }

    public DirectoryItemModifiedEvent<?> newModifiedEvent(final int moduleId, final int userId, K oldItem, K newItem) throws BGException
    {
        // directory without events
        if (eventFactory == null) {
            return null;
        }
        try {
            // Reflection failures, including exceptions thrown inside the event constructor, come
            // back as BGException.
            return eventFactory.newInstance(moduleId, userId, oldItem, newItem);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    public Directory<K> newDao(Connection con, int moduleId) throws BGException
    {
        try {
            return daoFactory.newInstance(con, moduleId);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /*
        Система подписки на события справочника
    */

    @Override
    public void notify(Event e, EventListenerContext ctx)
        throws BGException
    {
        // Each event delivered to this listener drops the cache of the event's module as a whole,
        // not just one item.
        clearCache(e.getModuleId());
    }

    /**
     * Per-module state: the version counter lives as long as the map entry, while the cache may be
     * reclaimed by the garbage collector under memory pressure.
     */
    class ModuleInfo
    {
        /**
         * Starts at a random value in 0..99999 instead of zero.
         */
        final AtomicLong version = new AtomicLong(RANDOM.nextInt(100000));
        volatile SoftReference<? extends CachedDirectory<K>> cache;
    }

    private final ConcurrentMap<Integer, ModuleInfo> moduleMap = new ConcurrentHashMap<Integer, ModuleInfo>();

    private ModuleInfo getModuleInfo(Integer moduleId)
    {
        ModuleInfo result = moduleMap.get(moduleId);
        if (result == null) {
            final ModuleInfo newResult = new ModuleInfo();
            // putIfAbsent makes racing callers share one ModuleInfo and thus one counter per
            // module.
            result = moduleMap.putIfAbsent(moduleId, newResult);
            if (result == null) {
                result = newResult;
            }
        }
        return result;
    }

    public void clearCache(int moduleId)
    {
        // Uses get rather than getModuleInfo, so a module never seen is not added, since it has
        // nothing to clear.
        ModuleInfo result = moduleMap.get(moduleId);
        if (result != null) {
            logger.info("Clearing directory cache for "+clazz + ", moduleId: " + moduleId);
            // The counter object is kept and only incremented, so CachedDirectory instances and
            // views already holding it see the new value. The cache reference is dropped so the
            // next getCache builds a new one.
            result.version.incrementAndGet();
            result.cache = null;
        }
    }

    public CachedDirectory<K> getCache(Integer moduleId)
    {
        final ModuleInfo moduleInfo = getModuleInfo(moduleId);
        final SoftReference<? extends CachedDirectory<K>> ref = moduleInfo.cache;
        // The collector may have cleared the soft reference, which is handled the same as a
        // cleared cache.
        CachedDirectory<K> cache = ref != null ? ref.get() : null;
        if (cache == null) {
            // The new cache is built on the module's existing counter, not a new one.
            moduleInfo.cache = new SoftReference<CachedDirectory<K>>(cache = new CachedDirectory<K>(moduleInfo.version));
        }
        return cache;
    }

    /**
     * Hands out the live counter itself; ServerDirectoryView increments it on each write.
     */
    AtomicLong getVersion(Integer moduleId)
    {
        final ModuleInfo moduleInfo = getModuleInfo(moduleId);
        return moduleInfo.version;
    }

    public long getCacheVersion(int moduleId)
    {
        final ModuleInfo moduleInfo = getModuleInfo(moduleId);
        // Returns a snapshot of the counter; for a module not yet seen, this also creates its
        // entry.
        return moduleInfo.version.get();
    }
}
