/*
 * Holds everything one unit of work needs and releases it afterward: settings, module and user
 * ids, a lazily opened connection set, services made by a per-context factory, and events queued
 * until commit. Callers obtain helpers bound to this context through getService or getDirectory.
 * They call commit to write the transaction and then publish the queued events, and they finish
 * with destroy, which releases services, drops unpublished events and closes the connections.
 * After destroy the set is null, so a later getConnectionSet would open a fresh one.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст одного запроса (действия, вызова сервиса, задачи): настройки, модуль, пользователь, соединения,
 * созданные сервисы и события, публикуемые после фиксации транзакции.
 */
public class ServerContext
    extends ContainerContext
{
    private static final Logger logger = LogManager.getLogger();

    private static final String DIRECTORY_PACKAGE = "ru.seltevo.bgbilling.kernel.directory.api.server.";

    protected final Setup setup;
    protected final int moduleId;
    protected final int userId;

    /**
     * Either passed in or opened by init; null means it is not opened yet or was already closed by
     * destroy.
     */
    private ConnectionSet connectionSet;

    private final ServiceFactory serviceFactory = new ServiceFactory();
    /**
     * Every access synchronizes on the list itself.
     */
    private final List<Event> afterCommitEvents = new ArrayList<Event>();

    public ServerContext(Setup setup, int moduleId, int userId)
    {
        this.setup = setup;
        this.moduleId = moduleId;
        this.userId = userId;
    }

    /**
     * Контекст над готовым набором соединений; он закрывается в {@link #destroy()}.
     */
    public ServerContext(Setup setup, ConnectionSet connectionSet, int moduleId, int userId)
    {
        this.setup = setup;
        this.moduleId = moduleId;
        this.userId = userId;
        this.connectionSet = connectionSet;
    }

    /**
     * Открывает набор соединений (без автофиксации), если он не передан в конструкторе.
     */
    public void init()
    {
        // Calling init again keeps a set that already exists.
        if (connectionSet == null)
        {
            connectionSet = ConnectionSet.newInstance(setup, false);
        }
    }

    @Override
    public ConnectionSet getConnectionSet()
    {
        // This lazy path lets code use connections without calling init first.
        if (connectionSet == null)
        {
            init();
        }
        return connectionSet;
    }

    public Setup getSetup()
    {
        return setup;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getUserId()
    {
        return userId;
    }

    public ModuleSetup getModuleSetup()
    {
        // For module id 0 or below there is no module setup, and callers get null.
        return moduleId > 0 ? setup.getModuleSetup(moduleId) : null;
    }

    /**
     * Сервис (реализация интерфейса) в этом контексте; освобождается в {@link #destroy()}.
     */
    public <T> T getService(Class<T> serviceClass, int moduleId)
        throws BGException
    {
        T result = serviceFactory.create(this, serviceClass, moduleId);
        // A null from the factory becomes a BGException, so callers never receive null.
        if (result == null)
        {
            throw new BGException("Сервис " + serviceClass.getName() + " не создан");
        }
        return result;
    }

    /**
     * Новый экземпляр сервиса, не освобождаемый контекстом.
     */
    public <T> T newService(Class<T> serviceClass, int moduleId)
        throws BGException
    {
        return ServiceFactory.newService(this, serviceClass, moduleId);
    }

    /**
     * Справочник с общим кэшем.
     */
    public <K extends Id> Directory<K> getDirectory(Class<K> clazz, int moduleId)
        throws BGException
    {
        return directory(clazz, moduleId, true);
    }

    /**
     * Справочник без кэша: чтение прямо из БД.
     */
    public <K extends Id> Directory<K> newDirectory(Class<K> clazz, int moduleId)
        throws BGException
    {
        return directory(clazz, moduleId, false);
    }

    @SuppressWarnings("unchecked")
    private <K extends Id> Directory<K> directory(Class<K> clazz, int moduleId, boolean cached)
        throws BGException
    {
        try
        {
            // The directory classes are reached by name and their non-public members are opened
            // with setAccessible. Renaming any of the three classes, or changing a looked-up
            // method or constructor signature, therefore fails only at runtime, as a BGException.
            Class<?> infoClass = Class.forName(DIRECTORY_PACKAGE + "ServerDirectoryInfo");
            Method getInstance = infoClass.getDeclaredMethod("getInstance", Class.class);
            getInstance.setAccessible(true);
            Object info = getInstance.invoke(null, clazz);

            Method newDao = infoClass.getDeclaredMethod("newDao", java.sql.Connection.class, int.class);
            newDao.setAccessible(true);
            // The DAO reads over this context's main connection and opens the connection set if it
            // is not open yet.
            Directory<K> dao = (Directory<K>)newDao.invoke(info, getConnection(), moduleId);

            Constructor<?> constructor;
            Object view;
            if (cached)
            {
                constructor = Class.forName(DIRECTORY_PACKAGE + "CachedServerDirectoryView")
                    .getDeclaredConstructor(ServerContext.class, infoClass, int.class, Directory.class, boolean.class);
                constructor.setAccessible(true);
                view = constructor.newInstance(this, info, moduleId, dao, true);
            }
            else
            {
                constructor = Class.forName(DIRECTORY_PACKAGE + "ServerDirectoryView")
                    .getDeclaredConstructor(ServerContext.class, infoClass, int.class, Directory.class);
                constructor.setAccessible(true);
                view = constructor.newInstance(this, info, moduleId, dao);
            }
            return (Directory<K>)view;
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // An exception thrown inside the invoked code is unwrapped: a BGException is rethrown
            // as it is, and anything else becomes a BGException around the cause.
            if (e.getCause() instanceof BGException)
            {
                throw (BGException)e.getCause();
            }
            throw new BGException(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Событие будет опубликовано после успешной фиксации ({@link #commit()}).
     */
    public void publishAfterCommit(Event event)
    {
        synchronized (afterCommitEvents)
        {
            afterCommitEvents.add(event);
        }
    }

    /**
     * Фиксирует транзакцию и публикует отложенные события.
     */
    public void commit()
        throws BGException
    {
        // With no connections opened there is nothing to commit, but the queued events are still
        // published.
        if (connectionSet != null)
        {
            // If this throws, the method exits before publishing, and the events stay queued until
            // destroy discards them.
            connectionSet.commit();
        }

        List<Event> events;
        synchronized (afterCommitEvents)
        {
            // The queue is copied and cleared under the lock and then published outside it. The
            // lock is not held while handlers run, and a handler that queues a new event does not
            // change the list being walked; that event waits for the next commit.
            events = new ArrayList<Event>(afterCommitEvents);
            afterCommitEvents.clear();
        }
        for (Event event : events)
        {
            EventProcessor.getInstance().publish(event);
        }
    }

    /**
     * Освобождает сервисы и соединения; неопубликованные события отбрасываются.
     */
    public void destroy()
    {
        // Services are released first, while the connections they were given are still open.
        serviceFactory.recycle();
        synchronized (afterCommitEvents)
        {
            afterCommitEvents.clear();
        }
        if (connectionSet != null)
        {
            try
            {
                // A close failure is only logged, so destroy does not throw and the reference is
                // cleared either way.
                connectionSet.close();
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
            connectionSet = null;
        }
    }
}
