/*
 * Builds and caches the catalogue of scheduler tasks: a description for each task class, the tasks
 * grouped by owning component, and the plugin key of each plugin task. reloadTasks scans the jar
 * or folder that TaskBase came from for concrete public TaskBase classes and reads each one's
 * description. It groups them by package, then adds the tasks that plugins declare for the
 * TaskExecuter point. The three maps are built aside and then swapped in by volatile writes. Every
 * public read goes through checkLoaded, so the first read loads the catalogue.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Задачи, которые можно поставить в планировщик: классы TaskBase из классов сервера и задачи,
 * объявленные плагинами в точке расширения TaskExecuter. Задачи из пакетов
 * ru.seltevo.bgbilling.modules.&lt;модуль&gt; принадлежат экземплярам этого модуля (ключ - код
 * экземпляра), задачи плагинов - плагину (ключ "p" + UID), остальные - ядру (ключ "0").
 */
public class TaskCache
    extends BGLogger
{
    /**
     * Component key for kernel tasks.
     */
    private static final String KERNEL = "0";
    private static final String MODULES_PACKAGE = "ru.seltevo.bgbilling.modules.";
    private static final String PLUGINS_PACKAGE = "ru.seltevo.bgbilling.plugins.";
    /**
     * Extension point id under which plugins declare their tasks.
     */
    private static final String TASK_POINT = "ru.seltevo.bgbilling.kernel.task.server.TaskExecuter";

    private static final TaskCache INSTANCE = new TaskCache();

    /** класс задачи -> описание */
    private volatile Map<String, String> descriptions;
    /** компонент -> (класс задачи -> описание) */
    private volatile Map<String, Map<String, String>> componentTasks;
    /** класс задачи плагина -> "p" + UID */
    private volatile Map<String, String> pluginUids;

    private TaskCache()
    {
    }

    public static TaskCache getInstance()
    {
        return INSTANCE;
    }

    /**
     * Double-checked lazy load. The unlocked test keeps later reads lock-free, and the test inside
     * the lock stops a second load when two threads arrive together. This relies on the fields
     * being volatile.
     */
    private void checkLoaded()
    {
        if( descriptions == null )
        {
            synchronized( this )
            {
                if( descriptions == null )
                {
                    reloadTasks();
                }
            }
        }
    }

    /**
     * Synchronized so two reloads never interleave. Readers keep using the old maps until the new
     * ones are assigned.
     */
    public synchronized void reloadTasks()
    {
        Map<String, String> newDescriptions = new HashMap<>();
        Map<String, Map<String, String>> newComponentTasks = new HashMap<>();
        Map<String, String> newPluginUids = new HashMap<>();

        // A class of a module with several instances is listed under each instance code. A class
        // in the plugins package gets no component from this scan.
        for( Class<? extends TaskBase> clazz : findTaskClasses() )
        {
            String className = clazz.getName();
            String description = describe( clazz );
            newDescriptions.put( className, description );

            for( String component : components( className ) )
            {
                // TreeMap keeps each component's tasks sorted by class name.
                newComponentTasks.computeIfAbsent( component, k -> new TreeMap<>() ).put( className, description );
            }
        }

        // plugins declare their tasks as <task class="..." title="..."/> of the TaskExecuter point
        try
        {
            // An exception here drops the rest of the plugin tasks but keeps everything found so
            // far. A plugin task with the same class name as a scanned class replaces its
            // description.
            for( BGPlugInElement element : BGPluginManagerServer.getManager().getExtensions( TASK_POINT, false ) )
            {
                // Plugin key is "p" followed by the UID, for example "p7" for UID 7.
                String component = "p" + ((BGPluginServer)element.getPlugin()).getPluginUID();
                for( Element task : XMLUtils.selectElements( element.getElement(), "//task" ) )
                {
                    String className = task.getAttribute( "class" );
                    // An absent attribute reads as an empty string, so a missing or blank title
                    // falls back to the class name.
                    String title = Utils.notBlankString( task.getAttribute( "title" ) ) ? task.getAttribute( "title" ) : className;
                    newDescriptions.put( className, title );
                    newComponentTasks.computeIfAbsent( component, k -> new TreeMap<>() ).put( className, title );
                    newPluginUids.put( className, component );
                }
            }
        }
        catch( Exception ex )
        {
            getLogger().error( "Error loading plugin scheduler tasks", ex );
        }

        // descriptions is assigned last because checkLoaded uses it alone to decide that loading
        // is done, so the other two maps are already set when it is seen.
        componentTasks = newComponentTasks;
        pluginUids = newPluginUids;
        descriptions = newDescriptions;
        getLogger().info( "Scheduler tasks loaded: " + newDescriptions.size() );
    }

    /**
     * Module-package classes get the ids of instances whose module name equals the package
     * segment. Plugin-package classes get nothing, and all other classes get "0". A lookup error
     * is logged and gives an empty list, so the class keeps its description but belongs to no
     * component.
     */
    private List<String> components( String className )
    {
        List<String> result = new ArrayList<>();
        try
        {
            if( className.startsWith( MODULES_PACKAGE ) )
            {
                String name = segment( className, MODULES_PACKAGE );
                for( BGModule module : ModuleCache.getInstance().getModulesList() )
                {
                    if( name.equals( module.getName() ) )
                    {
                        result.add( String.valueOf( module.getId() ) );
                    }
                }
            }
            else if( !className.startsWith( PLUGINS_PACKAGE ) )
            {
                result.add( KERNEL );
            }
        }
        catch( Exception ex )
        {
            getLogger().error( "Error resolving component of task " + className, ex );
        }
        return result;
    }

    /**
     * For class ru.seltevo.bgbilling.modules.abc.server.T the rest is abc.server.T and the result
     * is abc. With no dot in the rest, the whole rest is returned.
     */
    private static String segment( String className, String prefix )
    {
        String rest = className.substring( prefix.length() );
        int dot = rest.indexOf( '.' );
        return dot > 0 ? rest.substring( 0, dot ) : rest;
    }

    /**
     * Creates an instance through the public no-argument constructor only to read getDescription.
     * Any Throwable, a null text or a blank text falls back to the simple class name, and a
     * failure is logged at debug level only.
     */
    private String describe( Class<? extends TaskBase> clazz )
    {
        try
        {
            String description = clazz.getConstructor().newInstance().getDescription();
            if( description != null && !description.isBlank() )
            {
                return description;
            }
        }
        catch( Throwable ex )
        {
            getLogger().debug( "No description of task " + clazz.getName() + ": " + ex );
        }
        return clazz.getSimpleName();
    }

    /**
     * Concrete TaskBase classes with a public no-argument constructor, found where TaskBase itself
     * was loaded from (a folder or a jar).
     */
    private List<Class<? extends TaskBase>> findTaskClasses()
    {
        List<Class<? extends TaskBase>> result = new ArrayList<>();
        ClassLoader loader = TaskBase.class.getClassLoader();
        for( String className : classNames() )
        {
            try
            {
                // initialize is false, so static initializers do not run during the scan. describe
                // later creates instances of the classes that pass.
                Class<?> clazz = Class.forName( className, false, loader );
                if( TaskBase.class.isAssignableFrom( clazz ) && clazz != TaskBase.class
                    && !Modifier.isAbstract( clazz.getModifiers() ) && Modifier.isPublic( clazz.getModifiers() ) )
                {
                    // Throws when there is no public no-argument constructor, which drops the
                    // class through the catch below.
                    clazz.getConstructor();
                    result.add( clazz.asSubclass( TaskBase.class ) );
                }
            }
            catch( Throwable ex )
            {
                // a class that does not load or has no public constructor is no task
            }
        }
        return result;
    }

    private List<String> classNames()
    {
        List<String> result = new ArrayList<>();
        try
        {
            // Only the code source of TaskBase is scanned. Classes elsewhere reach the catalogue
            // only through plugin declarations.
            URL location = TaskBase.class.getProtectionDomain().getCodeSource().getLocation();
            Path path = Paths.get( location.toURI() );
            // Paths in a folder are made relative and use '/' separators, the same form as jar
            // entry names, so addClassName handles both.
            if( Files.isDirectory( path ) )
            {
                try( Stream<Path> files = Files.walk( path ) )
                {
                    files.filter( p -> p.toString().endsWith( ".class" ) )
                        .map( p -> path.relativize( p ).toString() )
                        .forEach( name -> addClassName( result, name.replace( File.separatorChar, '/' ) ) );
                }
            }
            else
            {
                try( JarFile jar = new JarFile( path.toFile() ) )
                {
                    for( Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); )
                    {
                        addClassName( result, entries.nextElement().getName() );
                    }
                }
            }
        }
        catch( IOException | URISyntaxException | RuntimeException ex )
        {
            // A scan error is logged and returns the names gathered so far.
            getLogger().error( "Error scanning scheduler task classes", ex );
        }
        return result;
    }

    private static void addClassName( List<String> result, String entryName )
    {
        // Skips nested and anonymous classes (a $ in the name) and module-info. For example,
        // a/b/Task.class becomes a.b.Task.
        if( entryName.endsWith( ".class" ) && !entryName.contains( "$" ) && !entryName.endsWith( "module-info.class" ) )
        {
            result.add( entryName.substring( 0, entryName.length() - ".class".length() ).replace( '/', '.' ) );
        }
    }

    /**
     * @param moduleId "0" - ядро, код экземпляра модуля или "p" + UID плагина
     * @return класс задачи -> описание; пустая, если задач нет
     */
    public Map<String, String> getModuleTasks( String moduleId )
    {
        checkLoaded();
        Map<String, String> result = componentTasks.get( moduleId );
        // The view wraps the current map. A reload assigns new maps, so a view taken earlier keeps
        // the old content.
        return result != null ? Collections.unmodifiableMap( result ) : Collections.emptyMap();
    }

    /**
     * null, если класс не задача планировщика.
     */
    public String getTaskDescription( String className )
    {
        checkLoaded();
        return className != null ? descriptions.get( className ) : null;
    }

    public boolean isKernelTask( String className )
    {
        // Only "0" holds kernel tasks. Module-package classes go to instance ids and plugin tasks
        // to "p" keys, so neither is ever a kernel task.
        Map<String, String> kernelTasks = getModuleTasks( KERNEL );
        return className != null && kernelTasks.containsKey( className );
    }

    /**
     * "p" + UID плагина задачи или null.
     */
    public String getPluginUid( String className )
    {
        checkLoaded();
        return className != null ? pluginUids.get( className ) : null;
    }
}
