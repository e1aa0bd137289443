/*
 * Builds the set of tariff tree directories from the module's tariff configuration. The
 * constructor runs each directory's loadDir(int) by reflection for the given module code and then
 * registers the directory under its name. Lookups by name and the full map come from this single
 * map.
 */
package seltevo.billing.module.tariff.directory;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;

/**
 * Справочники дерева тарифа модуля: из конфигурации дерева, загружаются для кода модуля.
 */
public class DirectoriesManager
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * LinkedHashMap keeps directories in configuration order; a repeated name replaces the earlier
	 * directory but keeps its original position.
	 */
	private final Map<String, Directory> directories = new LinkedHashMap<>();

	public DirectoriesManager( ModuleTariffConfig config, int moduleId )
	{
		for( Directory directory : config.getDirectories() )
		{
			load( directory, moduleId );
			directories.put( directory.getName(), directory );
		}
	}

	/**
	 * Вызов loadDir(int) справочника (объявлен в классе справочника или его предках).
	 */
	private static void load( Directory directory, int moduleId )
	{
		// Walks from the directory's own class up to, but not including, Object, so the nearest
		// declaration of loadDir(int) wins.
		for( Class<?> clazz = directory.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass() )
		{
			try
			{
				Method method = clazz.getDeclaredMethod( "loadDir", int.class );
				// Opens protected or private loadDir to reflective calls.
				method.setAccessible( true );
				method.invoke( directory, moduleId );
				return;
			}
			catch( NoSuchMethodException ex )
			{
				// в родительском классе
			}
			catch( ReflectiveOperationException ex )
			{
				// Any other reflection failure, including an exception thrown inside loadDir, is
				// logged; the directory is still added to the map without items.
				logger.error( "Справочник " + directory.getName() + " не загружен", ex );
				return;
			}
		}
	}

	public Directory getDirectory( String name )
	{
		return directories.get( name );
	}

	public Map<String, Directory> getDirectories()
	{
		return directories;
	}
}
