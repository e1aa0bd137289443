/*
 * Receives HTTP requests for JAX-WS services and hands each one to a servlet adapter. Subclasses
 * map the request path to that adapter and choose instance resolvers. handle asks getTarget for
 * the adapter, answers 404 when there is none, and registers the adapter in the container's
 * module. It optionally logs the request, then delegates. createWsEndpoint builds endpoints under
 * the names the client side expects, with a binding that adds the type-argument classes to the
 * JAXB context.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.ws.common.TypeArgumentsJAXBContextFactory;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSClient;

/**
 * Обработчик HTTP-запросов к веб-сервисам JAX-WS: по пути запроса находит адаптер конечной точки
 * (создавая конечную точку для класса реализации) и передаёт ему запрос.
 */
public abstract class JaxWSAdapter
    extends BGLogger
{
    protected final ServletContext servletContext;

    /**
     * Container shared by every endpoint this handler creates; it exposes the servlet context and
     * the module of bound endpoints to the runtime.
     */
    protected final WSContainer servletContainer;

    /**
     * Контейнер конечных точек: контекст сервлетов и модуль со списком опубликованных точек.
     */
    public static class WSContainer
        extends Container
    {
        private final ServletContext servletContext;

        private final Module module = new Module()
        {
            // Copy-on-write list, because handle may add endpoints while other threads read the
            // list.
            private final List<BoundEndpoint> endpoints = new CopyOnWriteArrayList<BoundEndpoint>();

            @Override
            public List<BoundEndpoint> getBoundEndpoints()
            {
                return endpoints;
            }
        };

        WSContainer(ServletContext servletContext)
        {
            this.servletContext = servletContext;
        }

        public Module getModule()
        {
            return module;
        }

        @Override
        public <S> S getSPI(Class<S> spiType)
        {
            // Lets the JAX-WS runtime obtain the servlet context from the container.
            if (spiType == ServletContext.class)
            {
                return spiType.cast(servletContext);
            }
            // isAssignableFrom means a request for Module or any of its supertypes receives this
            // module.
            if (spiType.isAssignableFrom(Module.class))
            {
                return spiType.cast(module);
            }
            return super.getSPI(spiType);
        }
    }

    public JaxWSAdapter(ServletContext servletContext)
    {
        this.servletContext = servletContext;
        this.servletContainer = new WSContainer(servletContext);
    }

    /**
     * Returns the adapter for the path, or null when no service matches.
     */
    protected abstract ServletAdapter getTarget(String pathInfo, HttpServletRequest request);

    protected abstract ModuleKey getModuleKey(String pathInfo);

    protected abstract <T> InstanceResolver<T> createInstanceResolver(Class<T> clazz);

    protected abstract boolean isLoggingEnabled();

    protected <T> InstanceResolver<T> createFromInstanceResolverAnnotation(Class<T> clazz)
    {
        return InstanceResolver.createFromInstanceResolverAnnotation(clazz);
    }

    /**
     * Конечная точка под именами сервиса и порта из интерфейса ({@link WSClient#getServiceName(Class)}), по ним клиент
     * находит порт в WSDL; JAXB-контекст знает и классы из аргументов типа методов интерфейса.
     */
    protected <T> WSEndpoint<T> createWsEndpoint(Class<T> implementorClass)
    {
        // Names come from the service interface, not the implementation, so they match what
        // WSClient requests.
        Class<?> serviceInterface = WSClient.getServiceInterface(implementorClass);
        // No primary WSDL or metadata documents are supplied, so the runtime generates the WSDL
        // from the implementation class.
        return WSEndpoint.create(implementorClass, true, createInstanceResolver(implementorClass).createInvoker(),
            WSClient.getServiceName(serviceInterface), WSClient.getPortName(serviceInterface), servletContainer,
            BindingID.parse(implementorClass).createBinding(TypeArgumentsJAXBContextFactory.feature(implementorClass)), null, null, null, true);
    }

    /**
     * Обрабатывает запрос; false - конечная точка для пути не найдена (ответ 404 уже отправлен).
     */
    public boolean handle(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // pathInfo may be null when the request hits the mapping root; getTarget must cope with
        // that.
        String pathInfo = request.getPathInfo();
        ServletAdapter target = getTarget(pathInfo, request);
        if (target == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Web service not found: " + pathInfo);
            return false;
        }

        List<BoundEndpoint> endpoints = servletContainer.getModule().getBoundEndpoints();
        // An adapter is added to the module on its first request; later calls find it already
        // present.
        if (!endpoints.contains(target))
        {
            endpoints.add(target);
        }

        if (isLoggingEnabled())
        {
            getLogger().info("WS request: {} {} from {}", request.getMethod(), request.getRequestURI(), request.getRemoteAddr());
        }

        // The adapter writes the SOAP or WSDL response itself.
        target.handle(servletContext, request, response);
        return true;
    }
}
