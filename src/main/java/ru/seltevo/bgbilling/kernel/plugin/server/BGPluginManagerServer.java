/*
 * Holds the server's loaded plugins and an index of their extensions as a singleton. init reads
 * enabled plugin rows from installed_modules joined with their plugin_config text and parses each
 * plugin's plugin.xml and plugin.properties from the classpath. It builds a BGPluginServer per row
 * and groups the descriptor's extension elements by point. The new maps are built aside and then
 * published through volatile fields, so readers see either the old or the new set without locking.
 * The first init also registers a listener that reruns init whenever a plugin configuration change
 * event arrives.
 */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.event.PluginConfigModifiedEvent;
import ru.seltevo.common.Preferences;

/**
 * Подключённые плагины: установленные компоненты типа plugin (installed_modules) с описанием
 * components/&lt;имя&gt;/plugin.xml (элементы extension point="..." и invokeable point="..." class="...")
 * и настройками из plugin_config.
 */
public class BGPluginManagerServer
{
    private static final Logger logger = LogManager.getLogger();

    private static final BGPluginManagerServer manager = new BGPluginManagerServer();

    public static BGPluginManagerServer getManager()
    {
        return manager;
    }

    /**
     * Replaced as a whole on each init; keyed by component name, in the ascending installation id
     * order of the query.
     */
    private volatile Map<String, BGPluginServer> plugins = Collections.emptyMap();
    /**
     * Extension elements grouped by point attribute, with each list in plugin id order.
     */
    private volatile Map<String, List<BGPlugInElement>> extensions = Collections.emptyMap();
    /**
     * Keeps the configuration listener from being registered more than once across repeated init
     * calls.
     */
    private volatile boolean listenerAdded;

    private BGPluginManagerServer()
    {
    }

    /**
     * Загружает включённые плагины.
     *
     * @param applicationName имя приложения ("?" - любое)
     */
    public synchronized void init(Connection con, String applicationName)
    {
        Map<String, BGPluginServer> pluginMap = new LinkedHashMap<String, BGPluginServer>();
        Map<String, List<BGPlugInElement>> extensionMap = new HashMap<String, List<BGPlugInElement>>();

        // The left join keeps plugins that have no plugin_config row; their config arrives as
        // null.
        String query = "SELECT im.id, im.name, im.title, im.pack_server, pc.config FROM installed_modules im"
            + " LEFT JOIN plugin_config pc ON pc.pid=im.id WHERE im.type='plugin' AND im.enabled ORDER BY im.id";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                String id = rs.getString("name");
                Element element = loadDescriptor(id);
                // A row without a descriptor is logged and skipped, so it has no plugin entry and
                // no extensions.
                if (element == null)
                {
                    logger.warn("Plugin {} has no descriptor components/{}/plugin.xml", id, id);
                    continue;
                }

                Map<String, String> invokeables = new HashMap<String, String>();
                NodeList invokeableList = element.getElementsByTagName("invokeable");
                for (int i = 0; i < invokeableList.getLength(); i++)
                {
                    Element e = (Element)invokeableList.item(i);
                    // With duplicate point attributes, the last class name wins.
                    invokeables.put(e.getAttribute("point"), e.getAttribute("class"));
                }

                // The id column becomes the plugin UID, and the title column is passed as the
                // plugin's name.
                BGPluginServer plugin = new BGPluginServer(rs.getInt("id"), id, rs.getString("title"), rs.getString("pack_server"), element,
                    setup(rs.getString("config")), loadResources(id), invokeables);
                pluginMap.put(id, plugin);

                NodeList extensionList = element.getElementsByTagName("extension");
                for (int i = 0; i < extensionList.getLength(); i++)
                {
                    Element e = (Element)extensionList.item(i);
                    extensionMap.computeIfAbsent(e.getAttribute("point"), k -> new ArrayList<BGPlugInElement>()).add(new BGPlugInElement(plugin, e));
                }
            }
        }
        catch (Exception e)
        {
            // A failure partway through the query still publishes the plugins read so far,
            // replacing the previous set.
            logger.error("Error load plugins", e);
        }

        plugins = pluginMap;
        extensions = extensionMap;

        if (!listenerAdded)
        {
            listenerAdded = true;
            try
            {
                // The listener reruns init with the event's connection and the same
                // applicationName.
                EventProcessor.getInstance().addListener((PluginConfigModifiedEvent e, ru.seltevo.bgbilling.kernel.event.EventListenerContext ctx) -> init(ctx.getConnection(), applicationName),
                    PluginConfigModifiedEvent.class);
            }
            catch (Exception e)
            {
                logger.error("Error add plugin listener", e);
            }
        }
    }

    private static Preferences setup(String config)
    {
        // Config text is parsed as newline-separated entries; null gives an empty setup.
        return new Preferences(config == null ? "" : config, "\n");
    }

    private static Element loadDescriptor(String id)
    {
        try (InputStream in = BGPluginManagerServer.class.getResourceAsStream("/components/" + id + "/plugin.xml"))
        {
            return in == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        catch (Exception e)
        {
            logger.error("Error load descriptor of plugin " + id, e);
            return null;
        }
    }

    private static Properties loadResources(String id)
    {
        Properties properties = new Properties();
        try (InputStream in = BGPluginManagerServer.class.getResourceAsStream("/components/" + id + "/plugin.properties"))
        {
            if (in != null)
            {
                properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        catch (Exception e)
        {
            logger.error("Error load resources of plugin " + id, e);
        }
        return properties;
    }

    /**
     * Returns the currently published map itself, not a copy; a later init replaces the field
     * rather than changing this map.
     */
    public Map<String, BGPluginServer> getPluginsMap()
    {
        return plugins;
    }

    public BGPluginServer getPlugin(String id)
    {
        return id == null ? null : plugins.get(id);
    }

    public BGPluginServer getPluginByUID(int uid)
    {
        return optPluginByUID(uid).orElse(null);
    }

    public Optional<BGPluginServer> optPluginByUID(int uid)
    {
        // Linear scan over the current plugins; the first one whose UID matches is returned.
        return plugins.values().stream().filter(p -> p.getPluginUID() == uid).findFirst();
    }

    /**
     * Расширения точки point.
     *
     * @param sorted упорядочить по UID плагина
     */
    public List<BGPlugInElement> getExtensions(String point, boolean sorted)
    {
        // Copies the indexed list, so sorting or editing the result does not touch the shared
        // index; an unknown point gives an empty list.
        List<BGPlugInElement> result = new ArrayList<BGPlugInElement>(extensions.getOrDefault(point, Collections.emptyList()));
        if (sorted)
        {
            // The cast holds because init built every indexed element with a BGPluginServer.
            result.sort((a, b) -> Integer.compare(((BGPluginServer)a.getPlugin()).getPluginUID(), ((BGPluginServer)b.getPlugin()).getPluginUID()));
        }
        return result;
    }

    /**
     * Реализации точки вызова pointClass всех плагинов.
     *
     * @param sorted упорядочить по UID плагина
     */
    public <T> Collection<T> getInvokeables(Class<T> pointClass, boolean sorted)
    {
        // Works from the plugin map rather than the extension index. Plugins that declare no class
        // for the point are left out, and implementations are created on first request through
        // getInvokeablePoint.
        List<BGPluginServer> list = new ArrayList<BGPluginServer>(plugins.values());
        if (sorted)
        {
            list.sort((a, b) -> Integer.compare(a.getPluginUID(), b.getPluginUID()));
        }
        List<T> result = new ArrayList<T>();
        for (BGPluginServer plugin : list)
        {
            T point = plugin.getInvokeablePoint(pointClass);
            if (point != null)
            {
                result.add(point);
            }
        }
        return result;
    }
}
