package ru.seltevo.bgbilling.kernel.container.ws.server;

import jakarta.jws.WebService;
import jakarta.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;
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
        if (moduleKey.module == null || !moduleKey.module.startsWith("ru.seltevo."))
        {
            return null;
        }
        // интерфейс не в .common.service, а в .common (PlugincfgService): реализация - в <пакет без .common>.server.service
        String[] packages = moduleKey.module.endsWith(".common")
            ? new String[] { moduleKey.module, moduleKey.module.substring(0, moduleKey.module.length() - ".common".length()) }
            : new String[] { moduleKey.module };
        for (String pkg : packages)
        {
            try
            {
                Class<?> clazz = Class.forName(pkg + ".server.service." + moduleKey.service + "Impl");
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

    @Override
    protected String getUrlPatternName(ModuleKey moduleKey, Class<?> implementorClass)
    {
        return PATH + "/" + moduleKey.module + "/" + (moduleKey.moduleId > 0 ? moduleKey.moduleId + "/" : "") + moduleKey.service;
    }
}
