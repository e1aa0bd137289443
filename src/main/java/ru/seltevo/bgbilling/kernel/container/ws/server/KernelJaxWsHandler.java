/*
 * Serves kernel and module web services under /ws. A path names a package and a service, and the
 * handler maps them to an implementation class in that package's server.service subpackage,
 * accepting only classes annotated with @WebService. Before each call it takes the user id set on
 * the servlet request and checks that user's permission for the service interface and method. It
 * then delegates to the inherited invocation. getUrlPatternName rebuilds the same path that
 * WSClient.getPath produces, prefixed with /ws.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.InstanceResolver;

import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;

/**
 * Веб-сервисы ядра и модулей: путь /ws/&lt;пакет интерфейса без .common.service&gt;/[&lt;mid&gt;/]&lt;Интерфейс&gt;
 * (см. {@link WSClient#getPath(Class, int)}), реализация - &lt;пакет&gt;.server.service.&lt;Интерфейс&gt;Impl с {@link WebService}.
 */
public class KernelJaxWsHandler
    extends AbstractJaxWsHandler
{
    public static final String PATH = "/ws";

    public KernelJaxWsHandler(ServletContext servletContext)
        throws BGException
    {
        super(servletContext);
    }

    @Override
    protected Class<?> findEndpointClass(ModuleKey moduleKey)
    {
        // Package names come from the request path; anything outside the ru.seltevo. prefix gets
        // no endpoint.
        if (moduleKey.module == null || !moduleKey.module.startsWith("ru.seltevo."))
        {
            return null;
        }
        // интерфейс не в .common.service, а в .common (PlugincfgService): реализация - в <пакет без .common>.server.service
        String[] packages = moduleKey.module.endsWith(".common")
            ? new String[] { moduleKey.module, moduleKey.module.substring(0, moduleKey.module.length() - ".common".length()) }
            : new String[] { moduleKey.module };
        // For module "ru.seltevo.x.common" and service FooService,
        // ru.seltevo.x.common.server.service.FooServiceImpl is tried first, then
        // ru.seltevo.x.server.service.FooServiceImpl.
        for (String pkg : packages)
        {
            try
            {
                Class<?> clazz = Class.forName(pkg + ".server.service." + moduleKey.service + "Impl");
                // A found class without @WebService is skipped and the next package is tried.
                if (clazz.isAnnotationPresent(WebService.class))
                {
                    return clazz;
                }
            }
            catch (ClassNotFoundException | LinkageError e)
            {
                getLogger().debug("Service class not found for {}: {}", moduleKey, e.toString());
            }
        }
        return null;
    }

    /**
     * Вызов от имени пользователя запроса (user_id, его ставит проверка пользователя) с проверкой его права на операцию
     * сервиса ({@link PermissionChecker}: интерфейс сервиса, имя метода).
     */
    @Override
    protected <T> Object invoke(String module, String midString, Integer userId, InstanceResolver<T> resolver, Class<T> clazz,
        WebServiceContext wsc, MessageContext mc, Packet p, Method m, Object[] args)
        throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
    {
        // The servlet request is taken from the message context; it may be absent.
        HttpServletRequest request = (HttpServletRequest)mc.get(MessageContext.SERVLET_REQUEST);
        Object requestUserId = request != null ? request.getAttribute("user_id") : null;
        // When no Integer user_id attribute is present, the given userId is kept and no permission
        // check is made here.
        if (requestUserId instanceof Integer)
        {
            userId = (Integer)requestUserId;
            try
            {
                // Checked against the interface name, resolved from the implementation, and the
                // called method's name within the requested module id string.
                PermissionChecker.check(userId, midString, WSClient.getServiceInterface(clazz).getName(), m.getName(), null, 0);
            }
            catch (BGIllegalAccessException e)
            {
                // A permission denial is passed to declaredFault wrapped in
                // InvocationTargetException, and whatever it returns is thrown.
                throw declaredFault(m, new InvocationTargetException(e));
            }
        }
        return super.invoke(module, midString, userId, resolver, clazz, wsc, mc, p, m, args);
    }

    @Override
    protected String getUrlPatternName(ModuleKey moduleKey, Class<?> implementorClass)
    {
        // Module 2, package ru.seltevo.x and service FooService give
        // "/ws/ru.seltevo.x/2/FooService"; without a positive moduleId the id segment is omitted.
        return PATH + "/" + moduleKey.module + "/" + (moduleKey.moduleId > 0 ? moduleKey.moduleId + "/" : "") + moduleKey.service;
    }
}
