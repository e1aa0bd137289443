/*
 * Server-side plugin record that adds the installation UID, a name and the server package to the
 * shared plugin data, and resolves the plugin's invocation points. getInvokeablePoint finds the
 * implementation class name declared for the point interface. On first use it instantiates that
 * class by reflection with the no-argument constructor and caches the instance per point class in
 * a concurrent map.
 */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.Preferences;

/**
 * Серверная часть плагина: код установки (UID), пакет сервера и реализации его точек вызова.
 */
public class BGPluginServer
    extends BGPluginBase
{
    private final int pluginUID;
    /**
     * BGPluginManagerServer fills this from the title column, while id holds the component name.
     */
    private final String name;
    private final String packServer;
    private final Map<String, String> invokeableClasses;
    private final Map<Class<?>, Object> invokeables = new ConcurrentHashMap<Class<?>, Object>();

    public BGPluginServer(int pluginUID, String id, String name, String packServer, Element element, Preferences setup,
                          Properties resources, Map<String, String> invokeableClasses)
    {
        super(id, element, setup, resources);
        this.pluginUID = pluginUID;
        this.name = name;
        this.packServer = packServer;
        this.invokeableClasses = invokeableClasses;
    }

    public int getPluginUID()
    {
        return pluginUID;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the same value as getName.
     */
    public String getTitle()
    {
        return name;
    }

    public String getPackServer()
    {
        return packServer;
    }


    /**
     * Реализация точки вызова pointClass, объявленная плагином (invokeable point="..." class="..."); null, если нет.
     */
    public <T> T getInvokeablePoint(Class<T> pointClass)
    {
        String className = invokeableClasses.get(pointClass.getName());
        if (className == null)
        {
            return null;
        }
        return pointClass.cast(invokeables.computeIfAbsent(pointClass, c -> {
            try
            {
                return Class.forName(className).getConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                // A creation failure is rethrown unchecked and leaves no cache entry, so a later
                // call tries again.
                throw new IllegalStateException("Ошибка создания " + className + " плагина " + getId(), e);
            }
        }));
    }
}
