/*
 * Builds JAX-WS client proxies for service interfaces hosted on another server. It also provides
 * the naming rules the server side reuses. getPath derives the URL path from the interface's
 * package and module id, and getServiceName and getPortName derive the WSDL names from @WebService
 * or the class. getServiceInterface resolves an implementation class to its endpoint interface.
 * getPort combines these: it loads the WSDL, requests the port with the extra-JAXB-classes
 * feature, sets the endpoint address and optional basic credentials.
 */
package ru.seltevo.bgbilling.kernel.container.ws.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

/**
 * Клиент веб-сервисов другого сервера: порт интерфейса по адресу
 * &lt;url&gt;/&lt;модуль&gt;/[&lt;mid&gt;/]&lt;Сервис&gt; (см. {@link #getPath(Class, int)}).
 */
public class WSClient
{
    /**
     * Credentials for HTTP basic authentication; with a null user, none are sent.
     */
    private final String user;
    private final String pswd;

    public WSClient(String user, String pswd)
    {
        this.user = user;
        this.pswd = pswd;
    }

    /**
     * Путь сервиса: пакет интерфейса без ".common.service", код модуля (если больше 0), имя интерфейса.
     */
    public static String getPath(Class<?> serviceClass, int moduleId)
    {
        // With interface package a.b.common.service and moduleId 3, the path is
        // "/a.b/3/FooService". With moduleId 0 or less, it is "/a.b/FooService".
        String pkg = serviceClass.getPackage().getName();
        if (pkg.endsWith(".common.service"))
        {
            pkg = pkg.substring(0, pkg.length() - ".common.service".length());
        }
        return "/" + pkg + "/" + (moduleId > 0 ? moduleId + "/" : "") + serviceClass.getSimpleName();
    }

    public <T> T getPort(String url, Class<T> serviceClass, int moduleId)
    {
        // Plain concatenation, so a url ending in "/" yields a double slash.
        String address = url + getPath(serviceClass, moduleId);
        Service service;
        try
        {
            // прокси JAX-WS строится по WSDL: его отдаёт сервер по адресу сервиса
            service = Service.create(new URL(address + "?wsdl"), getServiceName(serviceClass));
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(address, e);
        }
        // The port is requested under the same service and port names the server publishes, so
        // both sides must derive them the same way.
        T port = service.getPort(getPortName(serviceClass), serviceClass, TypeArgumentsJAXBContextFactory.feature(serviceClass));

        Map<String, Object> requestContext = ((BindingProvider)port).getRequestContext();
        // The request goes to the computed address, whatever address the WSDL itself declares.
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
        if (user != null)
        {
            // Standard JAX-WS properties for HTTP basic authentication.
            requestContext.put(BindingProvider.USERNAME_PROPERTY, user);
            requestContext.put(BindingProvider.PASSWORD_PROPERTY, pswd);
        }
        return port;
    }

    /**
     * Имя сервиса в WSDL: пространство имён интерфейса, имя интерфейса + "Service" (сервер публикует конечную точку под ним).
     */
    public static QName getServiceName(Class<?> serviceClass)
    {
        return new QName(namespace(serviceClass), name(serviceClass) + "Service");
    }

    /**
     * Имя порта в WSDL: пространство имён интерфейса, имя интерфейса + "Port".
     */
    public static QName getPortName(Class<?> serviceClass)
    {
        return new QName(namespace(serviceClass), name(serviceClass) + "Port");
    }

    /**
     * Интерфейс сервиса: endpointInterface реализации или сам класс.
     */
    public static Class<?> getServiceInterface(Class<?> serviceClass)
    {
        WebService ws = serviceClass.getAnnotation(WebService.class);
        // Only implementation classes are redirected; an interface is returned as is even if
        // annotated.
        if (!serviceClass.isInterface() && ws != null && !ws.endpointInterface().isEmpty())
        {
            try
            {
                // Loaded through the implementation's class loader without initializing it, so
                // interfaces from dynamically loaded code are found.
                return Class.forName(ws.endpointInterface(), false, serviceClass.getClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException("Endpoint interface not found: " + ws.endpointInterface(), e);
            }
        }
        return serviceClass;
    }

    private static String name(Class<?> serviceClass)
    {
        WebService ws = serviceClass.getAnnotation(WebService.class);
        // @WebService.name is used when non-empty, otherwise the class's simple name.
        return ws != null && !ws.name().isEmpty() ? ws.name() : serviceClass.getSimpleName();
    }

    private static String namespace(Class<?> clazz)
    {
        WebService ws = clazz.getAnnotation(WebService.class);
        if (ws != null && !ws.targetNamespace().isEmpty())
        {
            return ws.targetNamespace();
        }
        String[] parts = clazz.getPackage().getName().split("\\.");
        StringBuilder result = new StringBuilder("http://");
        for (int i = parts.length - 1; i >= 0; i--)
        {
            result.append(parts[i]);
            if (i > 0)
            {
                result.append('.');
            }
        }
        return result.append('/').toString();
    }
}
