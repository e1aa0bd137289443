/*
 * Shows web query log entries for a date period, read by plain JDBC from a monthly log table
 * picked by the period's start month. Two table layouts are supported: one joined to contract and
 * module by ids, and one that already stores their titles. One filter string is used for both the
 * page query and the COUNT query, so the record total in the page matches the rows shown. If
 * neither table exists, no rows are returned and paging is left unset.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class TableWebLog
    extends BGTableInfoBase
{
    public TableWebLog()
    {
        columns = new BGUTableColumn[] 
        {
            BGUTableColumn.buildColumnTextCenter( "Дата и время", "dtime" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextCenter( "Договор", "contractTitle" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextCenter( "IP адрес", "ip" ).setWidth( 300 ),
            BGUTableColumn.buildColumnTextCenter( "Модуль", "module" ).setWidth( 150 ),
            BGUTableColumn.buildColumnTextLeft( "Запрос", "query" ).setWidth( -1 ),
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId ) throws Exception
    {
        Page page = tableParams.getPage();
        Period period = tableParams.getPeriod();
        String cidList = tableParams.get( "contracts" );
        // The filter is wrapped in % for a substring LIKE match; an empty filter gives "%%", which
        // matches every non-null query text.
        String queryFilter = "%"+tableParams.get( "query_filter", "" )+"%";

        // Dates are written into the SQL as text; only the LIKE value is bound. The upper bound is
        // the day after dateTo, exclusive, so the whole last day is included: a period ending on
        // the 15th gives dtime before the 16th.
        StringBuffer filterString = new StringBuffer()
            .append(  " WHERE dtime>='").append( TimeUtils.formatSQLDate( period.getDateFrom() )).append( "'" )
            .append( " AND dtime<'").append( TimeUtils.formatSQLDate( TimeUtils.getNextDay( TimeUtils.convertDateToCalendar( period.getDateTo() ) ) )).append( "'" )
            .append( " AND query LIKE ?" );

        // Each comma-separated token is trimmed and run through Utils.parseInt, so only integers
        // reach the IN list, e.g. "12, 34" becomes "12,34".
        if( Utils.notEmptyString( cidList ) )
        {
            // в запрос попадают только числовые коды договоров
            StringBuilder cids = new StringBuilder();
            for( String cid : cidList.split( "," ) )
            {
                if( cids.length() > 0 )
                {
                    cids.append( "," );
                }
                cids.append( Utils.parseInt( cid.trim() ) );
            }
            filterString.append(  " AND cid IN ( ").append( cids ).append( " ) " );
        }

        // Only the period's start month picks the table, so a period spanning several months reads
        // just the first one. The suffix is the two-digit month followed by the four-digit year.
        String tableName = "web_query_log_" + TimeUtils.format( period.getDateFrom(), "MMyyyy" );
        String tableName2 = ServerUtils.getMonthTableName( "web_query_log", period.getDateFrom() );

        Connection con = getContext().getConnection();

        StringBuffer query = null;
        // The layout with the id-based joins is tried first; the second name is used only if the
        // first table does not exist.
        if( ServerUtils.tableExists( con, tableName ) )
        {
            // лог со ссылками на договор и модуль
            query = new StringBuffer()
                .append( "SELECT log.dtime, contract.title, log.ip, module.title, log.query " )
                .append( "FROM " ).append( tableName ).append( " AS log " )
                .append( "LEFT JOIN contract ON log.cid=contract.id " )
                .append( "LEFT JOIN module ON log.mid=module.id ")
                .append( filterString )
                .append( " ORDER BY dtime" )
                .append( Page.toSqlLimit( page ) );
        } 
        else if( ServerUtils.tableExists( con, tableName2 ) )
        {
            // лог с названиями договора и модуля
            query = new StringBuffer()
                .append( "SELECT dtime, c_title, ip, m_title, query FROM " ).append( tableName2 ).append( " ")
                .append( filterString )
                .append( " ORDER BY dtime ")
                .append( Page.toSqlLimit( page ) );
            // The chosen table name is switched so the COUNT query below reads the same table as
            // the page query.
            tableName = tableName2;
        }
        
        List<BGUTableRowData> rowDatas = new ArrayList<>();

        // With neither table present, an empty list is returned and this.page keeps its previous
        // value.
        if( query != null )
        {
            try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
            {
                ps.setString( 1, queryFilter );

                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // Column indexes follow the SELECT order of both queries. A missing
                        // contract title becomes "", a missing module "???", and line breaks in
                        // the query text become "; " so the text fits on one line.
                        BGUTableRowData rowData = new BGUTableRowData()
                            .addValue( "contractTitle", Optional.ofNullable( rs.getString( 2 )).orElse( "" ) )
                            .addValue( "dtime", TimeUtils.formatFullDate( rs.getTimestamp( 1 ) ) )
                            .addValue( "ip", rs.getString( 3  ) )
                            .addValue( "module", Optional.ofNullable( rs.getString( 4  ) ).orElse( "???" ) )
                            .addValue( "query", Optional.ofNullable( rs.getString( 5 ) ).orElse( "" ).replaceAll( "\n", "; ")  );

                            rowDatas.add( rowData );
                    }
                }
            }

            // The COUNT query reuses the same WHERE clause without the LIMIT, giving the total
            // number of matching records across all pages.
            int records = 0;
            
            query = new StringBuffer()
                .append( "SELECT COUNT(*) FROM " ).append( tableName )
                .append( filterString );

            try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
            {
                // The filter has a single placeholder, so index 1 is the only one to bind in both
                // queries.
                ps.setString( 1, queryFilter );

                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                    {
                        records = rs.getInt( 1 );
                    }
                }
            }            

            Page.setRecordCount( page, records );
            
            // The local page hides the field, so this.page is needed to expose the filled page to
            // the caller.
            this.page = page;
        }
        
        return rowDatas;
    }
}
