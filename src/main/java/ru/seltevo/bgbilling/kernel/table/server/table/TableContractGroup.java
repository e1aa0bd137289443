/*
 * Contract group table with contract, key and value columns; getRows returns no rows, so the table
 * is always shown empty.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;

public class TableContractGroup
        extends BGTableInfoBase
{
    public TableContractGroup()
    {
        columns = new BGUTableColumn[] {
                BGUTableColumn.buildColumnTextCenter( "Договор", "contractTitle" ).setWidth( 200 ),
                BGUTableColumn.buildColumnTextLeft( "Ключ", "key" ).setWidth( 300 ),
                BGUTableColumn.buildColumnTextLeft( "Значение", "value" ).setWidth( -1 ),
        };
    }

    /**
     * A new empty list is returned on every call, and page is not set.
     */
    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId ) throws Exception
    {
        return new ArrayList<>();
    }
}
