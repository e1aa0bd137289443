package ru.seltevo.bgbilling.kernel.dynamic.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicSourceData;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.dao.CustomTemplateDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.dao.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Exposed as a SOAP endpoint through the DynamicCodeService interface, so its public methods are
 * the remote operations.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService")
public class DynamicCodeServiceImpl
    extends AbstractService
    implements DynamicCodeService
{
    /**
     * Holds one resource string per row, either "class::" plus a full class name or "package::"
     * plus a package name.
     */
    private static final String EXCLUDE_TABLE = "script_compile_exclude";

    @Override
    public List<DynamicClass> getDynamicClasses()
        throws BGException
    {
        return tryReturn( () -> {
            List<DynamicClass> result = new DynamicCodeDao( getConnection() ).getDynamicClasses();
            List<String> excluded = getExcludeCompilationResources();
            for( DynamicClass dynamicClass : result )
            {
                // Excluded classes are reported as not needing recompilation whatever the stored
                // flag says, since compile with no names skips them.
                if( isExcluded( dynamicClass.getClassName(), excluded ) )
                {
                    dynamicClass.setNeedsRecompile( false );
                }
            }
            return result;
        } );
    }

    @Override
    public String getClassSource( String className )
        throws BGException
    {
        return DynamicCodeDao.getClassSource( className );
    }

    @Override
    public void updateClassSource( String className, String source )
        throws BGException
    {
        // The backup is removed only after the new source is written; if the update throws, the
        // backup is left in place.
        DynamicCodeDao.updateClassSource( className, source );
        DynamicCodeDao.deleteSourcesBackup( className );
    }

    @Override
    public void deleteClass( String className )
        throws BGException
    {
        tryCall( () -> {
            // Every name is backed up and deleted as source; the database removal, class manager
            // reset and update event follow only for Java sources.
            DynamicCodeDao.backupAndDelete( className );
            if( DynamicClass.isJavaSource( className ) )
            {
                new DynamicCodeDao( getConnection() ).deleteClassFromDb( className );
                DynamicClassManager.getInstance().reset();
                // The event goes to the context to be published after commit, so listeners that
                // fetch classes again do so once the deletion is saved.
                context.publishAfterCommit( new ScriptUpdatedEvent() );
            }
        } );
    }

    @Override
    public void compile( List<String> classNames )
        throws BGException
    {
        tryCall( () -> {
            List<String> names = new ArrayList<>();
            // A null or empty list means all: every Java source in the database that is not
            // excluded is compiled; an explicit list is compiled as given, even names on the
            // exclusion list.
            if( classNames == null || classNames.isEmpty() )
            {
                List<String> excluded = getExcludeCompilationResources();
                for( DynamicClass dynamicClass : new DynamicCodeDao( getConnection() ).getDynamicClasses() )
                {
                    if( dynamicClass.isJavaSource() && !isExcluded( dynamicClass.getClassName(), excluded ) )
                    {
                        names.add( dynamicClass.getClassName() );
                    }
                }
            }
            else
            {
                names.addAll( classNames );
            }

            // Reached when every source is excluded or none is Java, or when the database holds no
            // classes at all.
            if( names.isEmpty() )
            {
                throw new BGMessageException( "Нет классов для компиляции" );
            }

            DynamicClassManager.getInstance().compile( getConnection(), names );
            context.publishAfterCommit( new ScriptUpdatedEvent() );
        } );
    }

    @Override
    public DynamicSourceData getSourceData( String className )
        throws BGException
    {
        return tryReturn( () -> {
            byte[] data = new DynamicCodeDao( getConnection() ).getClassData( className );
            // A null result means no compiled data exists for the name, reported to the user as a
            // message.
            if( data == null )
            {
                throw new BGMessageException( "Класс " + className + " не найден" );
            }
            DynamicSourceData result = new DynamicSourceData();
            result.setClassName( className );
            // Bytes are sent as Base64 text, e.g. three bytes become four characters.
            result.setBase64Bytes( Base64.getEncoder().encodeToString( data ) );
            return result;
        } );
    }

    @Override
    public List<String> getActualClassesByInterface( String interfaceName )
        throws BGException
    {
        return new DynamicCodeDao( getConnection() ).getActualClassesByInterface( interfaceName );
    }

    @Override
    public List<String> getExcludeCompilationResources()
        throws BGException
    {
        return tryReturn( () -> {
            List<String> result = new ArrayList<>();
            // Sorted by resource so callers get a stable order.
            try( PreparedStatement ps = getConnection().prepareStatement( "SELECT resource FROM " + EXCLUDE_TABLE + " ORDER BY resource" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getString( 1 ) );
                }
            }
            return result;
        } );
    }

    @Override
    public void updateExcludeCompilationResources( List<String> resources )
        throws BGException
    {
        tryCall( () -> {
            Connection con = getConnection();
            // The whole list is replaced: all rows are deleted first, so a null or empty list
            // leaves no exclusions.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + EXCLUDE_TABLE ) )
            {
                ps.executeUpdate();
            }
            if( resources != null )
            {
                // INSERT IGNORE makes a row that fails, such as on a key clash, be skipped instead
                // of stopping the loop.
                try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO " + EXCLUDE_TABLE + " (resource) VALUES (?)" ) )
                {
                    for( String resource : resources )
                    {
                        ps.setString( 1, resource );
                        ps.executeUpdate();
                    }
                }
            }
        } );
    }

    /**
     * Исключён ли класс: сам ("class::имя") или один из его пакетов ("package::пакет").
     */
    private static boolean isExcluded( String className, List<String> excluded )
    {
        // Exact class match first, e.g. "class::a.b.C" for a.b.C.
        if( excluded.contains( "class::" + className ) )
        {
            return true;
        }
        for( String resource : excluded )
        {
            // The dot appended to the package stops false prefix hits: "package::a.b" excludes
            // a.b.C and a.b.x.D but not a.bc.D.
            if( resource.startsWith( "package::" ) && className.startsWith( resource.substring( "package::".length() ) + "." ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public SearchResult<CustomTemplate> getTemplateList( Page page )
        throws BGException
    {
        return tryReturn( () -> {
            // The SearchResult is built from the requested page and filled in place by the DAO.
            SearchResult<CustomTemplate> result = new SearchResult<>( page );
            new CustomTemplateDao( getConnection() ).getList( result );
            return result;
        } );
    }

    @Override
    public CustomTemplate getTemplateById( int id )
        throws BGException
    {
        return tryReturn( () -> new CustomTemplateDao( getConnection() ).get( id ) );
    }

    @Override
    public void updateTemplate( CustomTemplate template )
        throws BGException
    {
        tryCall( () -> {
            // A title of only spaces counts as missing; it is checked before anything is saved.
            if( template.getTitle() == null || template.getTitle().isBlank() )
            {
                throw new BGMessageException( "Не указано название шаблона" );
            }
            // The template is stamped with this service's userId, overriding any value the client
            // sent.
            template.setUserId( userId );
            new CustomTemplateDao( getConnection() ).update( template );
        } );
    }

    @Override
    public void deleteTemplate( int id )
        throws BGException
    {
        tryCall( () -> new CustomTemplateDao( getConnection() ).delete( id ) );
    }
}
