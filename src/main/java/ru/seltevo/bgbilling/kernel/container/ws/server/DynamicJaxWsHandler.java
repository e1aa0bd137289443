package ru.seltevo.bgbilling.kernel.container.ws.server;

import jakarta.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Обработчик веб-сервисов, классы которых загружаются динамически (динамический код):
 * конечные точки пересоздаются после изменения кода, путь - /&lt;модуль&gt;/[&lt;mid&gt;/]&lt;сервис&gt;.
 */
public abstract class DynamicJaxWsHandler
    extends AbstractJaxWsHandler
{
    public DynamicJaxWsHandler(ServletContext servletContext)
        throws BGException
    {
        super(servletContext);
    }

    @Override
    protected <T> com.sun.xml.ws.api.server.WSEndpoint<T> createWsEndpoint(Class<T> implementorClass)
    {
        // классы динамического кода видны только через их загрузчик
        Thread thread = Thread.currentThread();
        // The previous loader is restored in finally, even when creating the endpoint throws.
        ClassLoader parent = thread.getContextClassLoader();
        thread.setContextClassLoader(implementorClass.getClassLoader());
        try
        {
            return super.createWsEndpoint(implementorClass);
        }
        finally
        {
            thread.setContextClassLoader(parent);
        }
    }
}
