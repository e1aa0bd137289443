/*
 * Builds and runs service implementations. getServiceHelper maps a service interface to its
 * implementation class by a package and name convention, and caches one description per requested
 * class. postConstruct fills the AbstractService fields from the context before the inherited
 * resource injection and init methods run. invoke prepares an instance, calls the method, commits
 * the context on success, and always runs teardown.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.container.managed.ManagedBeanInfo;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Описание сервиса: класс реализации, создание экземпляра, его подготовка в контексте и вызов метода.
 * Реализация интерфейса a.common.service.X - класс a.server.service.XImpl.
 */
public class ServiceInfo<T>
    extends ManagedBeanInfo<T>
{
    /**
     * Keyed by the requested class, interface or concrete; entries are never removed.
     */
    private static final Map<Class<?>, ServiceInfo<?>> HELPERS = new ConcurrentHashMap<Class<?>, ServiceInfo<?>>();

    @SuppressWarnings("unchecked")
    public static <T> ServiceInfo<T> getServiceHelper(Class<T> serviceClass)
    {
        ServiceInfo<?> result = HELPERS.get(serviceClass);
        if (result == null)
        {
            result = new ServiceInfo<T>(implementation(serviceClass));
            HELPERS.put(serviceClass, result);
        }
        return (ServiceInfo<T>)result;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> implementation(Class<T> serviceClass)
    {
        if (!serviceClass.isInterface())
        {
            // A concrete class serves as its own implementation.
            return serviceClass;
        }
        // Every occurrence of the package segment is replaced, and the found class must implement
        // the interface, or asSubclass throws ClassCastException.
        String name = serviceClass.getName().replace(".common.service.", ".server.service.") + "Impl";
        try
        {
            return (Class<? extends T>)Class.forName(name).asSubclass(serviceClass);
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            throw new BGRuntimeException("Не найдена реализация сервиса " + serviceClass.getName() + " (" + name + ")", e);
        }
    }

    private ServiceInfo(Class<? extends T> clazz)
    {
        super(clazz);
    }

    /**
     * Подготовка экземпляра: контекст, модуль, пользователь, соединения и настройки для {@link AbstractService}.
     */
    @Override
    public void postConstruct(ServerContext ctx, int moduleId, T bean)
        throws Exception
    {
        if (bean instanceof AbstractService)
        {
            AbstractService service = (AbstractService)bean;
            // These are set before super.postConstruct, so the Resource fields and PostConstruct
            // methods already see the context, connections and setup.
            service.context = ctx;
            service.moduleId = moduleId;
            service.userId = ctx.getUserId();
            service.connectionSet = ctx.getConnectionSet();
            service.setup = ctx.getSetup();
            // Cleared rather than taken from the context.
            service.moduleSetup = null;
        }
        super.postConstruct(ctx, moduleId, bean);
    }

    /**
     * Вызов метода сервиса в контексте с фиксацией транзакции после успешного выполнения.
     */
    public Object invoke(ServerContext ctx, Setup setup, T instance, Method method, Object[] args, int moduleId, int userId)
        throws InvocationTargetException, IllegalAccessException
    {
        try
        {
            postConstruct(ctx, moduleId, instance);
        }
        catch (InvocationTargetException e)
        {
            // An InvocationTargetException from a PostConstruct method passes through unchanged;
            // other failures, such as a service that cannot be created, are wrapped so that
            // callers handle one exception type.
            throw e;
        }
        catch (Exception e)
        {
            throw new InvocationTargetException(e);
        }

        try
        {
            Object result = method.invoke(instance, args);
            // Commit runs only after the method returns. An exception from the method arrives as
            // an InvocationTargetException and skips the commit, and a commit failure is wrapped
            // below.
            ctx.commit();
            return result;
        }
        catch (BGException e)
        {
            throw new InvocationTargetException(e);
        }
        finally
        {
            try
            {
                // Teardown runs on success and on failure; if it throws, its wrapped exception
                // replaces the result or any exception already in flight.
                preDestroy(instance);
            }
            catch (Exception e)
            {
                throw new InvocationTargetException(e);
            }
        }
    }
}
