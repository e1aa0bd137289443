/*
 * Web service for server tables: it lists components and their tables, returns a table's columns
 * and rows for given parameters, and stores, reads and resets a user's saved table layout.
 */
package ru.seltevo.bgbilling.kernel.table.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface TableService
{
    /**
     * Returns columns, rows, page and attributes in one BGUTableDataSource; the table is chosen by
     * component, componentId and tableKey, and tableParams carries page, sort, period and free
     * parameters.
     */
    public BGUTableDataSource tableDataSourceGet( @WebParam(name = "component") String component, @WebParam(name = "componentId") int componentId, @WebParam(name = "tableKey") String tableKey, @WebParam(name = "tableParams") BGUTableParams tableParams ) throws BGException;

    /**
     * componentId is a String here, while tableDataSourceGet takes it as an int.
     */
    public List<TableDto> tableList( @WebParam(name = "componentId") String componentId ) throws BGException;

    public List<TableComponentDto> tableComponentList() throws BGException;

    public void userTableSet( @WebParam(name = "defaultUserTable") boolean defaultUserTable, @WebParam(name = "userTable") BGUserTable userTable ) throws BGException;

    public BGUserTable userTableGet( @WebParam(name = "defaultUserTable") boolean defaultUserTable, @WebParam(name = "module") String module, @WebParam(name = "tableId") String tableId ) throws BGException;

    public boolean userTableReset( @WebParam(name = "defaultUserTable") boolean defaultUserTable, @WebParam(name = "module") String module, @WebParam(name = "tableId") String tableId ) throws BGException;
}
