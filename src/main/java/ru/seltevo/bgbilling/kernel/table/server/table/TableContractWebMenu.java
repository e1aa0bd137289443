/*
 * Server table of all web menus with a flag showing which are assigned to the contract from the
 * request. getRows runs one left-join query and maps each menu to a row with id, title and the
 * selected flag.
 */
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
 * Меню личного кабинета (web_menu) с отметкой меню, назначенного договору (contract_web_menu).
 */
public class TableContractWebMenu
    extends BGTableInfoBase
{
    public TableContractWebMenu()
    {
        // Id is fixed at 60 and the selected radio column at 90, leaving the title column as the
        // only one without a fixed width.
        columns = new BGUTableColumn[] {
                BGUTableColumn.buildColumnId(),
                new BGUTableColumn( "Назначено", "selected", BGUTableColumn.CellRenderer.RADIO_CENTER ).setWidth( 90 ),
                BGUTableColumn.buildColumnTextLeft( "Меню", "title" ).setMaxWidth( -1 )
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId )
        throws Exception
    {
        List<BGUTableRowData> rowDatas = new ArrayList<>();
        // The left join keeps every menu; cm.contract_id IS NOT NULL is true only when a link for
        // this contract exists, so unassigned menus come back as false instead of being dropped.
        try( PreparedStatement ps = getContext().getConnection().prepareStatement( "SELECT m.id, m.title, cm.contract_id IS NOT NULL FROM web_menu AS m"
            + " LEFT JOIN contract_web_menu AS cm ON cm.menu_id=m.id AND cm.contract_id=? ORDER BY m.title" ) )
        {
            ps.setInt( 1, tableParams.getContractId() );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    rowDatas.add( new BGUTableRowData()
                        .addValue( getId( rs.getInt( 1 ) ) )
                        .addValue( "title", rs.getString( 2 ) )
                        .addValue( "selected", rs.getBoolean( 3 ) ) );
                }
            }
        }
        return rowDatas;
    }
}
