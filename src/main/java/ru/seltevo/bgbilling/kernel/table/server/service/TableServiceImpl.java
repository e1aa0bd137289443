/*
 * Serves table data, table lists and per-user table layout settings over a web service endpoint.
 * Kernel tables are created fresh by reflection for each request, while tables of other components
 * come from TableCache as shared instances and are used under a lock. Layout settings are read,
 * saved and deleted through BGUserTableDao, using user id 0 for the default layout and the
 * caller's userId otherwise. Checked exceptions thrown inside the lambdas passed to tryReturn are
 * passed on unchanged through rethrow.
 */
package ru.seltevo.bgbilling.kernel.table.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfo;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGUserTableDao;
import ru.seltevo.bgbilling.kernel.table.server.bean.TableCache;
import ru.seltevo.common.Utils;

/**
 * Сервис работы со таблицами.
 *
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.table.common.service.TableService" )
public class TableServiceImpl
    extends AbstractService
    implements TableService
{
    /**
     * For the "kernel" component a new table object is built on each call, so no state is shared;
     * for other components the cached object whose simple class name is "Table" + tableKey is
     * used. When nothing matches, an empty BGUTableDataSource is returned.
     */
    @Override
    public BGUTableDataSource tableDataSourceGet( String component, int componentId, String tableKey, BGUTableParams tableParams )
        throws BGException
    {
        return tryReturn( () -> {
            try
            {
                // таблицы ядра
                if ("kernel".equals( component ))
                {
                    // The class name is built from the key, e.g. tableKey "ContractStatus" gives
                    // ...table.TableContractStatus. An unknown key throws ClassNotFoundException,
                    // and a class that is not a BGTableInfo throws ClassCastException; both reach
                    // the catch below.
                    BGTableInfo tableInfo = Class.forName( "ru.seltevo.bgbilling.kernel.table.server.table.Table" + tableKey ).asSubclass( BGTableInfo .class ).getConstructor().newInstance();
                    tableInfo.setUserId( userId );
                    return new BGUTableDataSource()
                        .setColumns( tableInfo.getColumns() )
                        .setRows( tableInfo.getRows( tableParams, componentId ) )
                        .setPage( tableInfo.getPage() )
                        .setAttributes( tableInfo.getAttributes() );
                }

                for( BGTableInfo tableInfo : TableCache.getTableList( component ))
                {
                    // Cached tables are matched only by simple class name, so two cached classes
                    // with the same simple name resolve to the first one in the list.
                    if( tableInfo.getClass().getSimpleName().equals( "Table" + tableKey ) )
                    {
                        // The cached instance is shared by all requests, and getRows writes page
                        // and attributes into it. Clearing, filling and reading must happen as one
                        // unit, or a concurrent request could return another caller's page or
                        // attributes.
                        synchronized( tableInfo )
                        {
                            // Drops attributes left over from the previous request on this shared
                            // instance.
                            tableInfo.getAttributes().clear();
                            tableInfo.setUserId( userId );
                            // Attributes are copied into a new list so the returned data is not
                            // emptied by the next request's clear.
                            return new BGUTableDataSource()
                                .setColumns( tableInfo.getColumns() )
                                .setRows( tableInfo.getRows( tableParams, componentId ) )
                                .setPage( tableInfo.getPage() )
                                .setAttributes( new ArrayList<>( tableInfo.getAttributes() ) );
                        }
                    }
                }
                return new BGUTableDataSource();
            }
            catch( Throwable e)
            {
                // Passes the original exception on unchanged; the throw keyword only satisfies the
                // compiler, because rethrow itself throws.
                throw rethrow(e);
            }
        } );
    }

    @Override
    public List<TableDto> tableList( String componentId ) throws BGException
    {
        // A purely numeric id is taken as a module id and replaced by the installed module's name,
        // e.g. "5" becomes the name of module 5.
        if( componentId.matches( "^\\d+$" ))
        {
            componentId = ModuleCache.getInstance().getModule( Utils.parseInt( componentId ) ).getInstalledModule().getName();
        }

        // A component with no registered tables yields an empty list instead of null.
        return Optional.ofNullable( TableCache.getTableList( componentId )).orElse( Collections.emptyList() )
            .stream()
            .map( BGTableInfo::toTableDto )
            .toList();
    }

    @Override
    public List<TableComponentDto> tableComponentList() throws BGException
    {
        return TableCache.getTableComponentList();
    }

    @Override
    public void userTableSet( boolean defaultUserTable, BGUserTable userTable ) throws BGException
    {
        tryCall( () -> {
            // With defaultUserTable set the settings are saved under user id 0, otherwise under
            // the calling user's id.
            userTable.setUserId( defaultUserTable ? 0 : userId );

            new BGUserTableDao( getConnection() ).update( userTable );
        } );
    }

    @Override
    public BGUserTable userTableGet( boolean defaultUserTable, String module, String tableId ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                // Uses the same user id choice as userTableSet: 0 for the default layout, else the
                // caller.
                return new BGUserTableDao( getConnection() ).get(  defaultUserTable ? 0 : userId, module, tableId  );
            }
            catch( Throwable e )
            {
                throw rethrow(e);
            }
        } );
    }

    @Override
    public boolean userTableReset( boolean defaultUserTable, String module, String tableId ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                // Deletes the stored layout for that user, module and table; the DAO's boolean
                // result is returned to the client.
                return new BGUserTableDao( getConnection() ).delete( defaultUserTable ? 0 : userId, module, tableId );
            }
            catch( Throwable e )
            {
                throw rethrow(e);
            }
        } );
    }

    /**
     * Пробрасывает исключение без объявления проверяемых исключений.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown )
        throws T
    {
        // T is inferred as RuntimeException at each call site, and the cast is erased at runtime,
        // so any Throwable, checked or not, leaves without a throws clause. The RuntimeException
        // return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
