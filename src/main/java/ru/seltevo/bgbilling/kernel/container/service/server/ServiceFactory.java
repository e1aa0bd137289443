/*
 * Creates service objects in one of two ways. An interface whose name has an address in the
 * distribution setup gets a remote web-service port. Any other class gets a local instance built
 * by its ServiceInfo helper and initialized by postConstruct. Instance methods log failures,
 * return null and track the local objects they create so recycle can run preDestroy on them. The
 * static newService methods throw BGException instead and track nothing.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Фабрика по созданию объектов сервисов
 */
public class ServiceFactory
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * A set view over a ConcurrentHashMap, so its iterator is weakly consistent and never throws
     * ConcurrentModificationException.
     */
    private Set<Object> serviceInstanceSet = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());

    /**
     * Unlike the static newService, this passes moduleId to a remote port as given, with no
     * substitution from the context. Any exception is logged and turns into a null result.
     */
    public <T> T create(ServerContext ctx, Class<T> serviceClass, int moduleId)
    {
        T t = null;
        try
        {
            // Only interfaces are looked up for a remote address; concrete classes are always
            // instantiated locally.
            if (serviceClass.isInterface())
            {
                Distribution.Address address = ctx.getSetup().getDistribution().getAddress(serviceClass.getName());
                if (address != null)
                {
                    return ctx.getSetup().getWSClient().getPort(address.url, serviceClass, moduleId);
                }
            }

            ServiceInfo<T> helper = ServiceInfo.getServiceHelper(serviceClass);
            t = helper.newInstance();
            helper.postConstruct(ctx, moduleId, t);
        }
        catch (Exception e)
        {
            t = null;
            logger.error(e.getMessage(), e);
        }

        // Only local, non-proxy instances are tracked, since remote ports and proxies get no
        // preDestroy from recycle.
        if (t != null && !(t instanceof Proxy) && !Proxy.isProxyClass(serviceClass))
        {
            serviceInstanceSet.add(t);
        }
        return t;
    }

    /**
     * Works on any object, tracked or not; removal happens before preDestroy, so the object leaves
     * the set even if preDestroy throws. Proxies are ignored.
     */
    public void recycle(Object r)
    {
        try
        {
            if (!(r instanceof Proxy) && !Proxy.isProxyClass(r.getClass()))
            {
                serviceInstanceSet.remove(r);
                ServiceInfo helper = ServiceInfo.getServiceHelper(r.getClass());
                helper.preDestroy(r);
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    public void recycle()
    {
        Iterator<Object> iter = serviceInstanceSet.iterator();
        while (iter.hasNext())
        {
            Object r = iter.next();
            // Removing before preDestroy means a failing object is not retried later, and the loop
            // still continues with the next one.
            iter.remove();
            try
            {
                if (!(r instanceof Proxy) && !Proxy.isProxyClass(r.getClass()))
                {
                    ServiceInfo helper = ServiceInfo.getServiceHelper(r.getClass());
                    helper.preDestroy(r);
                }
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public static <T> T newService(final Class<T> serviceClass) throws BGException
    {
        // -1 means no module was given: a remote port then gets the context's module id, while the
        // local path passes -1 on to postConstruct.
        return newService(serviceClass, -1);
    }

    public static <T> T newService(final Class<T> serviceClass, int moduleId) throws BGException
    {
        // The calling thread must have a ServerContext bound in ThreadContext.
        ServerContext ctx = ThreadContext.get(ServerContext.class);

        return newService(ctx, serviceClass, moduleId);
    }

    /**
     * Возвращает реализацию сервиса соответствующего интерфейсу
     *
     * @param ctx   контекст
     * @param serviceClass сервис
     */
    public static <T> T newService(final ServerContext ctx, final Class<T> serviceClass, int moduleId) throws BGException
    {
        try
        {
            if (serviceClass.isInterface())
            {
                Distribution.Address address = ctx.getSetup().getDistribution().getAddress(serviceClass.getName());
                if (address != null)
                {
                    // The remote port gets the moduleId argument, or the context's module id
                    // when no module is given.
                    return ctx.getSetup().getWSClient().getPort(address.url, serviceClass, moduleId != -1 ? moduleId : ctx.getModuleId());
                }
            }

            ServiceInfo<T> helper = ServiceInfo.getServiceHelper(serviceClass);

            T t = helper.newInstance();
            helper.postConstruct(ctx, moduleId, t);
            return t;
        }
        catch (BGException e)
        {
            // A BGException passes through unchanged, and every other exception is wrapped in a
            // BGException.
            throw e;
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }
}
