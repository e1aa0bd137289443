/*
 * Client-side plugin record that adds the installation code and title to the shared plugin data
 * and resolves the invocation points declared in the descriptor. getInvokeablePoint looks up the
 * implementation class name by the point interface's name. On the first request it creates the
 * class through its no-argument constructor and caches the instance per point class, so later
 * calls return the same object.
 */
package ru.seltevo.bgbilling.kernel.plugin.client;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.ParameterMap;

/**
 * Клиентская часть плагина: код установки, заголовок и реализации его точек вызова.
 */
public class BGPluginClient
	extends BGPluginBase
{
	private final int pluginUID;
	private final String title;
	/**
	 * Keys are fully qualified point interface names and values are implementation class names, as
	 * read from invokeable elements.
	 */
	private final Map<String, String> invokeableClasses;
	private final Map<Class<?>, Object> invokeables = new ConcurrentHashMap<>();

	public BGPluginClient( int pluginUID, String id, String title, Element element, ParameterMap setup, Properties resources,
						   Map<String, String> invokeableClasses )
	{
		super( id, element, setup, resources );
		this.pluginUID = pluginUID;
		this.title = title;
		this.invokeableClasses = invokeableClasses;
	}

	public int getPluginUID()
	{
		return pluginUID;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Реализация точки вызова pointClass, объявленная плагином (invokeable point="..." class="..."); null, если нет.
	 */
	public <T> T getInvokeablePoint( Class<T> pointClass )
	{
		String className = invokeableClasses.get( pointClass.getName() );
		if( className == null )
		{
			return null;
		}
		return pointClass.cast( invokeables.computeIfAbsent( pointClass, c -> {
			try
			{
				return Class.forName( className ).getConstructor().newInstance();
			}
			catch( ReflectiveOperationException e )
			{
				// A creation failure is rethrown unchecked and computeIfAbsent stores nothing, so
				// the next call tries again.
				throw new IllegalStateException( "Ошибка создания " + className + " плагина " + getId(), e );
			}
		} ) );
	}
}
