package ru.seltevo.bgbilling.kernel.table.server.table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;

/**
 * Режимы авторизации личного кабинета (web_auth_mode): название и класс обработчика.
 */
public class TableWebAuthMode
    extends BGTableInfoBase
{
    /**
     * Server table listing all web authorization modes ordered by id, with id, title and handler
     * columns; getRows reads the whole table in one query and does not use the request parameters
     * or moduleId.
     */
    public TableWebAuthMode()
    {
        // Id is fixed at 60 and title at 250, leaving the handler column without a width limit.
        columns = new BGUTableColumn[] {
                BGUTableColumn.buildColumnId(),
                BGUTableColumn.buildColumnTextLeft( "Название", "title" ).setWidth( 250 ),
                BGUTableColumn.buildColumnTextLeft( "Обработчик", "handler" ).setMaxWidth( -1 )
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        List<BGUTableRowData> rowDatas = new ArrayList<>();
        // The statement and result set are closed by try-with-resources even if reading a row
        // fails; the connection from the context is not closed here.
        try( PreparedStatement ps = getContext().getConnection().prepareStatement( "SELECT id, title, handler FROM web_auth_mode ORDER BY id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                rowDatas.add( new BGUTableRowData()
                    .addValue( getId( rs.getInt( 1 ) ) )
                    .addValue( "title", rs.getString( 2 ) )
                    .addValue( "handler", rs.getString( 3 ) ) );
            }
        }
        return rowDatas;
    }
}
