/*
 * Compiles dynamic code sources into bytecode stored in the database and loads classes from there
 * at run time. A single instance holds the current DynamicClassLoader. compile checks the source
 * files, compiles them in memory with the system JavaCompiler, rewrites their rows through
 * DynamicCodeDao, swaps in a new loader, and records each class's interfaces using a loader that
 * reads the fresh bytes from memory. The loader is also replaced whenever a ScriptUpdatedEvent
 * arrives; classes loaded earlier stay with the old loader, and new lookups go through the new
 * one.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.server.dao.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Классы динамического кода: компиляция исходников каталога dynamic.src.dir в таблицу script_classes
 * и загрузка классов из неё. После перекомпиляции классы загружаются новым загрузчиком.
 */
public class DynamicClassManager
{
    private static final Logger logger = LogManager.getLogger();

    private static final DynamicClassManager INSTANCE = new DynamicClassManager();

    /**
     * Declared volatile so a loader swapped in by reset on one thread is seen by lookups on other
     * threads.
     */
    private volatile DynamicClassLoader classLoader = new DynamicClassLoader();

    /**
     * Классы перекомпилированы и зафиксированы в базе (событие приходит после фиксации): загрузчик создаётся заново.
     */
    private DynamicClassManager()
    {
        try
        {
            // A registration failure is logged rather than thrown, so the singleton is still
            // created; in that case loaders are replaced only by compile and by direct reset
            // calls.
            EventProcessor.getInstance().addListener( new EventListener<ScriptUpdatedEvent>()
            {
                @Override
                public void notify( ScriptUpdatedEvent e, EventListenerContext ctx )
                {
                    reset();
                }
            }, ScriptUpdatedEvent.class );
        }
        catch( Throwable e )
        {
            logger.warn( "Dynamic classes are not reloaded on ScriptUpdatedEvent: " + e );
        }
    }

    public static DynamicClassManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Загрузчик классов из script_classes; классы сервера берутся из родительского загрузчика.
     */
    private static class DynamicClassLoader
        extends ClassLoader
    {
        DynamicClassLoader()
        {
            // With the manager's loader as parent, standard delegation tries server classes first,
            // and findClass runs only for names the parent cannot load.
            super( DynamicClassManager.class.getClassLoader() );
        }

        /**
         * Имена, которых нет в script_classes: интерпретатор скриптов спрашивает загрузчик о многих именах,
         * и повторно база не опрашивается (до перекомпиляции, после которой создаётся новый загрузчик).
         */
        private final Set<String> missing = ConcurrentHashMap.newKeySet();

        @Override
        protected Class<?> findClass( String name )
            throws ClassNotFoundException
        {
            Setup setup = Setup.getSetup();
            // A name already found to be absent fails at once, without a database query.
            if( missing.contains( name ) )
            {
                throw new ClassNotFoundException( name );
            }

            byte[] data;
            // The pooled connection is closed in finally, even when the query fails.
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                data = new DynamicCodeDao( con ).getClassData( name );
            }
            finally
            {
                ServerUtils.closeConnection( con );
            }

            if( data == null )
            {
                // The name is remembered as missing only for this loader's lifetime.
                missing.add( name );
                throw new ClassNotFoundException( name );
            }
            return defineClass( name, data, 0, data.length );
        }
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public Class<?> loadClass( String className )
        throws ClassNotFoundException
    {
        return classLoader.loadClass( className );
    }

    /**
     * Экземпляр класса className, приведённый к типу clazz (конструктор без параметров).
     */
    public <T> T newInstance( Class<T> clazz, String className )
        throws BGException
    {
        try
        {
            // asSubclass throws ClassCastException if the class does not extend or implement
            // clazz. That error, and any loading or constructor error, is wrapped in BGException.
            return loadClass( className ).asSubclass( clazz ).getConstructor().newInstance();
        }
        catch( Exception e )
        {
            throw new BGException( "Ошибка создания экземпляра " + className + ": " + e, e );
        }
    }

    /**
     * Сбросить загруженные классы: следующие обращения загрузят классы заново.
     */
    public void reset()
    {
        // Classes already loaded keep the old loader; only later lookups get the new one, which
        // starts with an empty missing set.
        classLoader = new DynamicClassLoader();
    }

    /**
     * Компилирует исходники классов и сохраняет байт-код (включая вложенные классы) в script_classes.
     * Ошибки компиляции возвращаются как BGMessageException с текстом диагностики.
     */
    public void compile( Connection con, List<String> classNames )
        throws BGException
    {
        // The system compiler is null on a runtime without one, and that case is reported as an
        // error.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if( compiler == null )
        {
            throw new BGException( "Компилятор Java недоступен: сервер должен работать на JDK" );
        }

        List<File> files = new ArrayList<>();
        // Every file is checked before compiling, so one missing source aborts the call with
        // nothing written.
        for( String className : classNames )
        {
            File file = DynamicCodeDao.getClassFile( className );
            if( !file.exists() )
            {
                throw new BGMessageException( "Нет исходника " + file.getPath() );
            }
            files.add( file );
        }

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // The standard manager reads sources in the configured encoding; MemoryFileManager wraps
        // it so compiled output goes to memory instead of disk.
        StandardJavaFileManager standard = compiler.getStandardFileManager( diagnostics, null, Charset.forName( DynamicCodeDao.SOURCE_ENCODING ) );
        MemoryFileManager fileManager = new MemoryFileManager( standard );

        List<String> options = new ArrayList<>();
        options.add( "-encoding" );
        options.add( DynamicCodeDao.SOURCE_ENCODING );
        options.add( "-classpath" );
        // The server's own classpath lets dynamic code refer to server classes. The scripts
        // directory as sourcepath lets javac find other dynamic sources that the listed classes
        // use, and their output lands in the same memory map.
        options.add( System.getProperty( "java.class.path" ) );
        options.add( "-sourcepath" );
        options.add( DynamicCodeDao.getScriptsDir() );

        StringWriter out = new StringWriter();
        // Compiler text that does not arrive as a diagnostic is written to out, which is appended
        // to any error report.
        boolean ok = compiler.getTask( out, fileManager, diagnostics, options, null, standard.getJavaFileObjectsFromFiles( files ) ).call();
        if( !ok )
        {
            StringBuilder message = new StringBuilder( "Ошибка компиляции:\n" );
            for( Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics() )
            {
                // Only errors are reported, each as source name, line and message; warnings are
                // dropped.
                if( d.getKind() == Diagnostic.Kind.ERROR )
                {
                    message.append( d.getSource() != null ? d.getSource().getName() : "" ).append( ':' ).append( d.getLineNumber() )
                        .append( ": " ).append( d.getMessage( null ) ).append( '\n' );
                }
            }
            message.append( out );
            throw new BGMessageException( message.toString() );
        }

        // Storing starts only after a successful compile, so a failed compile leaves the database
        // rows as they were.
        DynamicCodeDao dao = new DynamicCodeDao( con );
        for( String className : classNames )
        {
            // deleteClassFromDb runs for every named class before any new bytes are written.
            dao.deleteClassFromDb( className );
        }
        Map<String, Long> lastModified = new HashMap<>();
        for( String className : classNames )
        {
            // Each listed class's source timestamp is read once and reused for its nested classes.
            lastModified.put( className, DynamicCodeDao.getClassFile( className ).lastModified() );
        }
        for( Map.Entry<String, ByteArrayOutputStream> entry : fileManager.classes.entrySet() )
        {
            String name = entry.getKey();
            // A nested class takes its outer class's timestamp: "a.B$Inner" has dollar at 3 and
            // outer "a.B". Classes compiled through the sourcepath but not listed fall back to the
            // current time.
            int dollar = name.indexOf( '$' );
            String outer = dollar < 0 ? name : name.substring( 0, dollar );
            dao.updateClassData( name, entry.getValue().toByteArray(), lastModified.getOrDefault( outer, System.currentTimeMillis() ) );
        }

        // The loader is replaced before the interface pass, so the anonymous loader below
        // delegates to the new one.
        reset();

        // Новые классы ещё не зафиксированы в базе, поэтому интерфейсы определяются по байт-коду из памяти.
        ClassLoader compiled = new ClassLoader( classLoader )
        {
            @Override
            protected Class<?> findClass( String name )
                throws ClassNotFoundException
            {
                ByteArrayOutputStream data = fileManager.classes.get( name );
                if( data == null )
                {
                    throw new ClassNotFoundException( name );
                }
                byte[] bytes = data.toByteArray();
                return defineClass( name, bytes, 0, bytes.length );
            }

            @Override
            protected Class<?> loadClass( String name, boolean resolve )
                throws ClassNotFoundException
            {
                synchronized( getClassLoadingLock( name ) )
                {
                    Class<?> result = findLoadedClass( name );
                    // Loads child-first for names in the memory map, because the parent could
                    // otherwise resolve them to older bytes. Other names take the usual route
                    // through the parent.
                    if( result == null && fileManager.classes.containsKey( name ) )
                    {
                        result = findClass( name );
                    }
                    return result != null ? result : super.loadClass( name, resolve );
                }
            }
        };

        for( String className : classNames )
        {
            try
            {
                // initialize is false, so static initializers do not run.
                dao.updateClassInterfaces( Class.forName( className, false, compiled ) );
            }
            catch( ClassNotFoundException | LinkageError e )
            {
                // The error is logged and the class skipped, so one failing class does not stop
                // interfaces being recorded for the rest.
                logger.error( "Class " + className + " not loaded after compile: " + e, e );
            }
        }
    }

    /**
     * Менеджер файлов компилятора, складывающий байт-код в память.
     */
    private static class MemoryFileManager
        extends ForwardingJavaFileManager<JavaFileManager>
    {
        /**
         * Keyed by the binary name the compiler passes, which includes nested classes such as
         * "a.B$Inner".
         */
        final Map<String, ByteArrayOutputStream> classes = new HashMap<>();

        MemoryFileManager( JavaFileManager fileManager )
        {
            super( fileManager );
        }

        @Override
        public JavaFileObject getJavaFileForOutput( Location location, String className, JavaFileObject.Kind kind, FileObject sibling )
        {
            // The URI only names the object; the bytes go to the map.
            return new SimpleJavaFileObject( URI.create( "mem:///" + className.replace( '.', '/' ) + kind.extension ), kind )
            {
                @Override
                public OutputStream openOutputStream()
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The stream is put into the map when it is opened, so whatever the compiler
                    // writes to it is there after call returns. A second output for the same name
                    // replaces the first.
                    classes.put( className, stream );
                    return stream;
                }
            };
        }
    }
}
