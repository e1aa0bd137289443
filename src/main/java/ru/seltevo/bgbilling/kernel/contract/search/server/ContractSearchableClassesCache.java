/*
 * Keeps one shared ContractSearchable instance per class name in a concurrent map. The single
 * cache object is built when the class initialises, and its constructor fills the map from the
 * classes Utils.getClassList returns for the searchimpl package; getClass adds other classes by
 * name on first request. Every instance comes from newInstance, so a class needs a public
 * no-argument constructor. A load failure is logged and yields null instead of an exception.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.contract.search.common.ContractSearchable;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.common.Utils;

/**
 * Кэш реализаций поиска договоров: классы пакета searchimpl и загруженные по имени.
 */
public class ContractSearchableClassesCache
{
    private static final Logger logger = LogManager.getLogger();

    private static final String IMPL_PACKAGE = "ru.seltevo.bgbilling.kernel.contract.search.server.searchimpl";

    private static final ContractSearchableClassesCache INSTANCE = new ContractSearchableClassesCache();

    /**
     * ConcurrentHashMap rejects null keys and null values, which is why the code checks for null
     * before every get and put.
     */
    private final Map<String, ContractSearchable> classes = new ConcurrentHashMap<>();

    private ContractSearchableClassesCache()
    {
        reloadSearchClasses();
    }

    public static ContractSearchableClassesCache getInstance()
    {
        return INSTANCE;
    }

    /**
     * Перечитывает реализации из пакета searchimpl; ранее загруженные по имени классы остаются.
     */
    public void reloadSearchClasses()
    {
        for( Class<?> clazz : Utils.getClassList( IMPL_PACKAGE ) )
        {
            // Abstract classes and interfaces cannot be constructed, so both are skipped;
            // interfaces also carry the abstract modifier.
            if( ContractSearchable.class.isAssignableFrom( clazz ) && !Modifier.isAbstract( clazz.getModifiers() ) )
            {
                ContractSearchable instance = newInstance( clazz.getName() );
                if( instance != null )
                {
                    // A reload replaces the instance for an already known name with a new one;
                    // code that already holds the old instance keeps using it.
                    classes.put( clazz.getName(), instance );
                }
            }
        }
    }

    /**
     * Экземпляр реализации по имени класса или null, если класс не найден или не реализует поиск.
     */
    public ContractSearchable getClass( String className )
    {
        if( className == null )
        {
            return null;
        }
        ContractSearchable result = classes.get( className );
        if( result == null )
        {
            result = newInstance( className );
            if( result != null )
            {
                classes.put( className, result );
            }
        }
        return result;
    }

    /**
     * Описания всех известных реализаций (название и класс) для выбора в настройке поиска.
     */
    public List<SearchImplementation> getImplementationsWrapper()
    {
        List<SearchImplementation> result = new ArrayList<>();
        for( Map.Entry<String, ContractSearchable> entry : classes.entrySet() )
        {
            result.add( new SearchImplementation().setTitle( entry.getValue().getTitle() ).setPathToImplClass( entry.getKey() ) );
        }
        // String.valueOf turns a null title into "null" instead of throwing, so titles "B", null,
        // "A" sort as A, B, null. Id, module and position stay at their defaults.
        result.sort( ( a, b ) -> String.valueOf( a.getTitle() ).compareTo( String.valueOf( b.getTitle() ) ) );
        return result;
    }

    private static ContractSearchable newInstance( String className )
    {
        try
        {
            Class<?> clazz = Class.forName( className );
            if( !ContractSearchable.class.isAssignableFrom( clazz ) )
            {
                return null;
            }
            // getConstructor finds only a public no-argument constructor; without one, the
            // exception lands in the catch below.
            return (ContractSearchable)clazz.getConstructor().newInstance();
        }
        catch( Exception ex )
        {
            logger.error( "Не удалось загрузить реализацию поиска " + className, ex );
            return null;
        }
    }
}
