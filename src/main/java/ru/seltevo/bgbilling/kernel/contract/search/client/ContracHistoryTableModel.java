/*
 * Table model for contract history records, with one column per record property, each shown by a
 * renderer suited to its type.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.common.client.table.BGTableModel;

public class ContracHistoryTableModel
    extends BGTableModel<ContractHistoryRecord>
{
    public ContracHistoryTableModel()
    {
        super( ContracHistoryTableModel.class.getName() );
    }

    @Override
    protected void initColumns()
    {
        // Columns appear in this order, each bound by property name to ContractHistoryRecord: last
        // open time, contract title, comment and contract id. The comment column passes -1 for its
        // last two size values, while the others pass fixed numbers.
        addColumn( "Дата открытия", 100, 200, 300, "lastOpen", true, new DatetimeTableCellRenderer() );
        addColumn( "Номер договора", 100, 200, 300, "contractTitle", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        addColumn( "Комментарий", 100, -1, -1, "contractComment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "ID", 80, 80, 80, "contractId", true, DecimalTableCellRenderer.INTEGER() );
    }
}
