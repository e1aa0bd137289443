/*
 * Keeps the client's set of loaded plugins as a lazily filled singleton. The first call to
 * plugins() asks the server's PlugincfgService for all plugin items and loads each enabled one.
 * load() parses the item's plugin.xml from the classpath, collects invokeable point-to-class pairs
 * and turns the item's newline-separated config into setup parameters. It then reads
 * plugin.properties as UTF-8 resources and stores a BGPluginClient under the item name.
 * enablePlugin and disablePlugin add or remove single entries afterwards, and getExtensions scans
 * the loaded descriptors for extension elements of a given point.
 */
package ru.seltevo.bgbilling.kernel.plugin.client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PluginItem;
import ru.seltevo.bgbilling.kernel.admin.plugincfg.common.PlugincfgService;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

/**
 * Плагины клиента: включённые на сервере плагины (PlugincfgService) с описанием
 * components/&lt;имя&gt;/plugin.xml (элементы extension point="..." и invokeable point="..." class="...").
 */
public class BGPluginManagerClient
{
	private static final Logger logger = LogManager.getLogger();

	private static final BGPluginManagerClient manager = new BGPluginManagerClient();

	/**
	 * Null until first use; insertion order follows the server's item order, which is also the
	 * unsorted order of getExtensions.
	 */
	private Map<String, BGPluginClient> plugins;

	private BGPluginManagerClient()
	{
	}

	public static BGPluginManagerClient getManager()
	{
		return manager;
	}

	/**
	 * Список плагинов читается с сервера при первом обращении.
	 */
	private synchronized Map<String, BGPluginClient> plugins()
	{
		if( plugins == null )
		{
			// The map is assigned before the server call, so a failed request leaves an empty or
			// partial map that is never retried.
			plugins = new LinkedHashMap<>();
			try
			{
				for( PluginItem item : ClientContext.getKernelContext().getPort( PlugincfgService.class, 0 ).getPlugins() )
				{
					if( item.isEnabled() )
					{
						load( item );
					}
				}
			}
			catch( Exception e )
			{
				logger.error( "Error load plugins", e );
			}
		}
		return plugins;
	}

	private void load( PluginItem item )
	{
		Element element = loadDescriptor( item.getName() );
		if( element == null )
		{
			// Plugins without a descriptor are skipped and never appear in the map.
			logger.warn( "Plugin {} has no descriptor components/{}/plugin.xml", item.getName(), item.getName() );
			return;
		}

		Map<String, String> invokeables = new HashMap<>();
		NodeList invokeableList = element.getElementsByTagName( "invokeable" );
		for( int i = 0; i < invokeableList.getLength(); i++ )
		{
			Element e = (Element)invokeableList.item( i );
			// A later invokeable with the same point replaces the earlier class name.
			invokeables.put( e.getAttribute( "point" ), e.getAttribute( "class" ) );
		}

		Map<String, String> data = new HashMap<>();
		// A null config is read as an empty string, giving no setup parameters.
		for( Map.Entry<String, String> e : new Preferences( item.getConfig() == null ? "" : item.getConfig(), "\n" ).entrySet() )
		{
			data.put( e.getKey(), e.getValue() );
		}

		plugins.put( item.getName(), new BGPluginClient( item.getId(), item.getName(), item.getTitle(), element,
			new ParameterMap.DefaultParameterMap( data ), loadResources( item.getName() ), invokeables ) );
	}

	private static Element loadDescriptor( String id )
	{
		try( InputStream in = BGPluginManagerClient.class.getResourceAsStream( "/components/" + id + "/plugin.xml" ) )
		{
			return in == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in ).getDocumentElement();
		}
		catch( Exception e )
		{
			logger.error( "Error load descriptor of plugin " + id, e );
			return null;
		}
	}

	private static Properties loadResources( String id )
	{
		Properties properties = new Properties();
		try( InputStream in = BGPluginManagerClient.class.getResourceAsStream( "/components/" + id + "/plugin.properties" ) )
		{
			if( in != null )
			{
				properties.load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
			}
		}
		catch( Exception e )
		{
			logger.error( "Error load resources of plugin " + id, e );
		}
		return properties;
	}

	public BGPluginClient getPlugin( String id )
	{
		// Going through plugins() triggers the initial load if it has not happened yet.
		return id == null ? null : plugins().get( id );
	}

	/**
	 * Подключение плагина id, включённого на сервере.
	 */
	public synchronized void enablePlugin( String id )
	{
		// An already loaded plugin is left as it is; getPlugin also forces the initial load.
		if( getPlugin( id ) != null )
		{
			return;
		}
		try
		{
			for( PluginItem item : ClientContext.getKernelContext().getPort( PlugincfgService.class, 0 ).getPlugins() )
			{
				// Unlike the initial load, this does not check the item's enabled flag; any item
				// whose name matches is loaded.
				if( item.getName().equals( id ) )
				{
					load( item );
				}
			}
		}
		catch( Exception e )
		{
			logger.error( "Error enable plugin " + id, e );
		}
	}

	public synchronized void disablePlugin( String id )
	{
		plugins().remove( id );
	}

	/**
	 * Расширения точки point всех подключённых плагинов.
	 *
	 * @param sorted упорядочить по коду установки плагина
	 */
	public List<BGPlugInElement> getExtensions( String point, boolean sorted )
	{
		List<BGPluginClient> list = new ArrayList<>( plugins().values() );
		if( sorted )
		{
			// The sort works on a copy, so the order of the shared map is unchanged.
			list.sort( ( a, b ) -> Integer.compare( a.getPluginUID(), b.getPluginUID() ) );
		}
		List<BGPlugInElement> result = new ArrayList<>();
		for( BGPluginClient plugin : list )
		{
			NodeList extensionList = plugin.getElement().getElementsByTagName( "extension" );
			for( int i = 0; i < extensionList.getLength(); i++ )
			{
				Element e = (Element)extensionList.item( i );
				// Elements are matched on the exact point attribute; getElementsByTagName searches
				// the whole descriptor tree, including nested elements.
				if( point.equals( e.getAttribute( "point" ) ) )
				{
					result.add( new BGPlugInElement( plugin, e ) );
				}
			}
		}
		return result;
	}
}
