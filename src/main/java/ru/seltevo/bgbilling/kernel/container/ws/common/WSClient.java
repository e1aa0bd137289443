package ru.seltevo.bgbilling.kernel.container.ws.common;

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
        String pkg = serviceClass.getPackage().getName();
        if (pkg.endsWith(".common.service"))
        {
            pkg = pkg.substring(0, pkg.length() - ".common.service".length());
        }
        return "/" + pkg + "/" + (moduleId > 0 ? moduleId + "/" : "") + serviceClass.getSimpleName();
    }

    public <T> T getPort(String url, Class<T> serviceClass, int moduleId)
    {
        WebService ws = serviceClass.getAnnotation(WebService.class);
        String namespace = ws != null && !ws.targetNamespace().isEmpty() ? ws.targetNamespace() : namespace(serviceClass);
        String name = ws != null && !ws.name().isEmpty() ? ws.name() : serviceClass.getSimpleName();

        Service service = Service.create(new QName(namespace, name + "Service"));
        T port = service.getPort(new QName(namespace, name + "Port"), serviceClass, TypeArgumentsJAXBContextFactory.feature(serviceClass));

        Map<String, Object> requestContext = ((BindingProvider)port).getRequestContext();
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url + getPath(serviceClass, moduleId));
        if (user != null)
        {
            requestContext.put(BindingProvider.USERNAME_PROPERTY, user);
            requestContext.put(BindingProvider.PASSWORD_PROPERTY, pswd);
        }
        return port;
    }

    private static String namespace(Class<?> clazz)
    {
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
