/*
 * Exposes a web service that lets a client browse the billing database: list the core plus the
 * installed modules, find tables by module and name pattern, and read a table's metadata, column
 * names and rows, or drop tables. Every method runs its work inside tryReturn or tryCall and takes
 * its JDBC connection from getConnection(). Results go back as lists of JSON strings, one per
 * item. The module ids from getModulePluginList are the moduleId values that searchTableNames
 * filters on, with 0 for the core. Table names are put into SQL text through quoteIdentifier, and
 * values are bound as parameters.
 */
package ru.seltevo.bgbilling.kernel.database.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService")
public class DatabaseServiceImpl
    extends AbstractService
    implements DatabaseService
{
    @Override
    public List<String> getModulePluginList()
        throws BGException
    {
        return tryReturn( () -> {
            List<String> list = new ArrayList<>();

            // The first entry is a fixed item with id 0, which searchTableNames treats as tables
            // that carry no module suffix.
            JSONObject jsonObject = new JSONObject()
                    .put( "id", 0 )
                    .put( "title", "Ядро");
            list.add( jsonObject.toString() );

            ModuleManager moduleManager = new ModuleManager( getConnection() );
            List<BGModule> moduleList = moduleManager.getModules( null );

            moduleList.forEach(e -> {
                JSONObject json = new JSONObject();
                json.put( "id", e.getId());
                json.put( "title", e.getTitle());
                list.add( json.toString() );
            });

            return list;
        });
    }

    @Override
    public SearchResult<String> searchTableNames( int moduleId, String tableNameMask, String[] sort, Page page )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();

            SearchResult<String> searchResult = new SearchResult<>(page);

            List<String> list = new ArrayList<>();

            String tableSchema = getSetup().get("database.table.schema", "bgbilling");

            // Size is in megabytes rounded to two places: data_length plus index_length of 3145728
            // bytes gives 3145728 / 1024 / 1024 = 3.00. Sorting puts the largest tables first and
            // breaks ties by name.
            String query = "SELECT SQL_CALC_FOUND_ROWS table_name AS `name`, ROUND((data_length + index_length) / 1024 / 1024, 2) `size`"
                + " FROM information_schema.TABLES WHERE table_schema=? ORDER BY `size` DESC, table_name ASC";

            // Rows are read into this list first, so the filtering below runs in Java with
            // String.matches rather than in SQL.
            record TableData (String name, BigDecimal size) {};
            List<TableData> tables = new ArrayList();

            try(PreparedStatement psSelect = con.prepareStatement( query ))
            {
                int parameterIndex = 1;

                psSelect.setString(parameterIndex++, tableSchema);

                try(ResultSet resultSet = psSelect.executeQuery())
                {
                    while(resultSet.next())
                    {
                        TableData tableData = new TableData(
                            resultSet.getString( "name" ),
                            resultSet.getBigDecimal("size"));
                        tables.add(tableData);
                    }
                }

                for(TableData tableData : tables){
                    String name = tableData.name;
                    // strip a trailing "_" plus six digits before matching
                    if(name.matches(".*_\\d{6}")){
                        // Removing the last seven characters drops the underscore and the six
                        // digits. For example "session_7_123456" becomes "session_7", which is
                        // then tested as a table of module 7.
                        name = name.substring( 0, name.length()-7 );
                    }

                    // The mask is a regular expression that must match the whole name, after the
                    // suffix is stripped. A blank or null mask keeps every table.
                    if( Utils.notBlankString(tableNameMask)){
                        if(!name.matches(tableNameMask)){
                            continue;
                        }
                    }

                    if(moduleId == 0)
                    {
                        // Core tables are those whose stripped name does not end in an underscore
                        // and digits, so "contract" is kept and "session_7" is not.
                        if(!name.matches( ".*_\\d+"))
                        {
                            JSONObject json = new JSONObject()
                                .put( "name", tableData.name )
                                .put( "subsystem", "ядро")
                                .put( "size", tableData.size );
                            list.add(json.toString());
                        }
                    }
                    else {
                        // Because matches() checks the whole string, moduleId 1 matches "x_1" but
                        // not "x_11". The output still reports the unstripped name.
                        if(name.matches( ".*_"+moduleId))
                        {
                            JSONObject json = new JSONObject()
                                .put( "name", tableData.name )
                                .put( "subsystem", ModuleCache.getInstance().getModule(moduleId).getGuiTitle() + " [ID#"+moduleId+"]")
                                .put( "size", tableData.size );
                            list.add(json.toString());
                        }
                    }
                }

                // Paging happens in memory after filtering. The record count is the number of
                // filtered tables, and the page is cut with skip(indexStart) and limit(pageSize).
                Page.setRecordCount( page, list.size());
                List<String> pageList = new ArrayList(list);
                searchResult.setList( pageList.stream().skip( page.indexStart() ).limit( page.getPageSize() ).toList() );
            }
            return searchResult;
        } );
    }

    @Override
    public List<String> getTableInfo( String tableName )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();

            // An exact COUNT(*) is taken first because information_schema TABLE_ROWS can be only
            // an estimate on some MySQL engines. It replaces that column below.
            int tableRows = 0;
            String query = "SELECT COUNT(*) FROM "+quoteIdentifier(tableName);
            try(Statement st = con.createStatement();
                ResultSet rs = st.executeQuery( query))
            {
                while (rs.next()) {
                    tableRows = rs.getInt( 1 );
                }
            }

            List<String> list = new ArrayList<>();

            String tableSchema = getSetup().get("database.table.schema", "bgbilling");

            // tableName is bound here as a plain value, so it is compared without backticks. If no
            // such table exists in the configured schema, the list comes back empty.
            query = "SELECT * FROM information_schema.TABLES WHERE table_schema=? AND table_name=?";

            try(PreparedStatement ps = con.prepareStatement( query ))
            {
                int parameterIndex = 1;

                ps.setString(parameterIndex++, tableSchema);
                ps.setString(parameterIndex++, tableName);

                try(ResultSet resultSet = ps.executeQuery())
                {
                    ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                    while(resultSet.next())
                    {
                        // Each column of the information_schema row becomes one {name, value}
                        // entry, keeping the column order the metadata reports.
                        for( int column = 1; column <= resultSetMetaData.getColumnCount(); column++ )
                        {
                            String columnName  = resultSetMetaData.getColumnName( column );
                            String value = "TABLE_ROWS".equals( columnName ) ? String.valueOf( tableRows ) : resultSet.getString( column );

                            JSONObject json = new JSONObject()
                                .put( "name", columnName)
                                .put( "value", value );
                            list.add( json.toString() );
                        }
                    }
                }
            }
            return list;
        } );
    }

    @Override
    public List<String> getTableDataRecord( String tableName, int recordIndex )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();

            List<String> list = new ArrayList<>();

            // LIMIT 1 OFFSET ? picks the single row at a zero-based position. An index past the
            // last row yields no row and an empty list.
            String query = "SELECT * FROM "+quoteIdentifier(tableName)+" LIMIT 1 OFFSET ?";
            try(PreparedStatement psSelect = con.prepareStatement( query ))
            {
                int parameterIndex = 1;
                psSelect.setInt( parameterIndex++, recordIndex );

                try(ResultSet resultSet = psSelect.executeQuery())
                {
                    ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                    while(resultSet.next())
                    {
                        for( int column = 1; column <= resultSetMetaData.getColumnCount(); column++ )
                        {
                            JSONObject json = new JSONObject();
                            json.put( "name", resultSetMetaData.getColumnName( column ) );
                            // With org.json, putting a null value removes the key, so a SQL NULL
                            // column produces an entry that has only "name".
                            json.put( "value", resultSet.getString( column ) );
                            list.add( json.toString() );
                        }
                    }
                }
            }
            return list;
        } );
    }

    @Override
    public List<String> getTableDataHeaders( String tableName )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();

            List<String> list = new ArrayList<>();

            // LIMIT 1 is enough because only the result set metadata is used, and column names are
            // available even when the table has no rows.
            String query = "SELECT * FROM "+quoteIdentifier(tableName)+" LIMIT 1";
            try(PreparedStatement psSelect = con.prepareStatement( query );
                ResultSet resultSet = psSelect.executeQuery())
            {
                ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                for( int column = 1; column <= resultSetMetaData.getColumnCount(); column++ )
                {
                    list.add(resultSetMetaData.getColumnName(column));
                }
            }

            return list;
        } );
    }

    @Override
    public  List<String> getTableData( String tableName, Page page )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();

            List<String> list = new ArrayList<>();

            String query = "SELECT * FROM "+quoteIdentifier(tableName)+Page.toSqlLimit(page);
            try(PreparedStatement psSelect = con.prepareStatement( query );
                ResultSet resultSet = psSelect.executeQuery())
            {
                ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                // Each row becomes one JSON object keyed by column name. Columns that are NULL are
                // absent, because put with a null value removes the key.
                while(resultSet.next())
                {
                    JSONObject json = new JSONObject();
                    for(int column = 1; column <= resultSetMetaData.getColumnCount(); column++ )
                    {
                        json.put( resultSetMetaData.getColumnName(column), resultSet.getString(column) );
                    }
                    list.add( json.toString() );
                }
            }
            return list;
        } );
    }

    @Override
    public void dropTables( List<String> tableNames )
        throws BGException
    {
        tryCall( () -> {
            // Only the user with id 1 may drop tables. Anyone else gets a BGMessageException
            // before any connection is used.
            if(userId != 1)
            {
                throw new BGMessageException("Операция доступна только для пользователя 'admin'");
            }
            Connection con = getConnection();

            for (String tableName: tableNames)
            {
                ServerUtils.dropExistTable(con, tableName);
                // A commit follows each table, so each drop is committed before the next name is
                // processed.
                con.commit();
            }
        } );
    }

    // wraps a table name in backticks so it cannot inject SQL
    private static String quoteIdentifier( String name )
    {
        // Each backtick inside the name is doubled before the name is wrapped: a`b becomes `a``b`.
        // A null name returns null.
        return name == null ? null : "`" + name.replace( "`", "``" ) + "`";
    }
}
