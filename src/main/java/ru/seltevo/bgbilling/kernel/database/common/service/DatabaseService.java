/*
 * Defines the web service contract for browsing database tables. It lists module plugins, searches
 * table names for a module by mask with sorting and paging, and reads a table's info, headers, one
 * record by index, or a page of rows. dropTables removes tables by name.
 */
package ru.seltevo.bgbilling.kernel.database.common.service;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

/**
 * Просмотр таблиц базы данных.
 */
@WebService
public interface DatabaseService
{
    public List<String> getModulePluginList() throws BGException;

    /**
     * sort and page are passed as given, and the result is a SearchResult of table names rather
     * than a plain list.
     */
    public SearchResult<String> searchTableNames( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "tableNameMask") String tableNameMask, @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page ) throws BGException;

    public List<String> getTableInfo( @WebParam(name = "tableName") String tableName ) throws BGException;

    /**
     * A record is returned as a list of strings, so every column value reaches the caller as text.
     */
    public List<String> getTableDataRecord( @WebParam(name = "tableName") String tableName, @WebParam(name = "recordIndex") int recordIndex ) throws BGException;

    public List<String> getTableDataHeaders( @WebParam(name = "tableName") String tableName ) throws BGException;

    public List<String> getTableData( @WebParam(name = "tableName") String tableName, @WebParam(name = "page") Page page ) throws BGException;

    /**
     * Takes a list of names, so several tables can be removed in one call.
     */
    public void dropTables( @WebParam(name = "tableNames") List<String> tableNames ) throws BGException;
}
