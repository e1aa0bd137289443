/*
 * Table model for contract id, title and comment beans, used by the contract search client to show
 * one row per contract.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.common.client.table.BGTableModel;

public class ContracTabsTableModel
    extends BGTableModel<ContractIdTitleComment>
{
    public ContracTabsTableModel()
    {
        super( ContracTabsTableModel.class.getName() );
    }

    @Override
    protected void initColumns()
    {
        // Columns are bound by property name to ContractIdTitleComment in the order title,
        // comment, id. The title is centred, the comment left-aligned and the id shown as an
        // integer.
        addColumn( "Номер договора", 100, 300, 500, "title", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        addColumn( "Комментарий", 100, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "ID", 80, 80, 80, "id", true, DecimalTableCellRenderer.INTEGER() );
    }
}
