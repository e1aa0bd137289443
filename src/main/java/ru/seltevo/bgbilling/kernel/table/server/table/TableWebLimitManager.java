/*
 * Builds the rows of a table of a contract's limit reductions for the web side. getRows first
 * reads the contract's limit management mode and passes it on as the "mode" attribute. It then
 * loads the moves through LimitManager on the same connection and records their count in the page.
 * Each move becomes a row of id, period, sum and status title.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Понижения лимита договора абонентом; атрибут mode - режим управления лимитом (0 - разблокировано).
 */
public class TableWebLimitManager
    extends BGTableInfoBase
{
    /**
     * Titles are indexed by the move's status code 0 to 3; any other code is shown as "#" plus the
     * number.
     */
    private static final String[] STATUS_TITLES = { "Не погашено", "Частично погашено", "Погашено", "Просрочено" };

    public TableWebLimitManager()
    {
        columns = new BGUTableColumn[] {
                BGUTableColumn.buildColumnPeriod(),
                BGUTableColumn.buildColumnTextCenter( "Сумма", "summ" ).setWidth( 150 ),
                BGUTableColumn.buildColumnTextCenter( "Статус", "status" ).setWidth( 200 ),
                BGUTableColumn.buildColumnId().setWidth( 90 )
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        Connection con = getContext().getConnection();
        int contractId = tableParams.getContractId();

        // Stays "0" when the contract has no row in contract_limit_manage_mode; otherwise the
        // stored integer is used as text, e.g. 1 becomes "1".
        String mode = "0";
        try( PreparedStatement ps = con.prepareStatement( "SELECT mode FROM contract_limit_manage_mode WHERE cid=?" ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    mode = String.valueOf( rs.getInt( 1 ) );
                }
            }
        }
        addAttribute( "mode", mode );

        List<LimitManager.UserLimitMove> moves = new LimitManager( con ).getUserLimitMove( contractId, null, null );
        // A missing page in the params is replaced by a fresh Page so the record count can still
        // be set; the count is the total number of moves, and every move gets a row.
        page = tableParams.getPage() != null ? tableParams.getPage() : new Page();
        Page.setRecordCount( page, moves.size() );

        List<BGUTableRowData> rowDatas = new ArrayList<>();
        for( LimitManager.UserLimitMove move : moves )
        {
            // Example: status 2 gives "Погашено", while status 5 gives "#5" and -1 gives "#-1"
            // instead of an index error.
            int status = move.getStatus();
            rowDatas.add( new BGUTableRowData()
                .addValue( getId( move.getId() ) )
                .addValue( getPeriod( new Period( TimeUtils.convertCalendarToDate( move.getDate1() ), TimeUtils.convertCalendarToDate( move.getDate2() ) ) ) )
                .addValue( "summ", move.getSumm() )
                .addValue( "status", status >= 0 && status < STATUS_TITLES.length ? STATUS_TITLES[status] : "#" + status ) );
        }
        return rowDatas;
    }
}
