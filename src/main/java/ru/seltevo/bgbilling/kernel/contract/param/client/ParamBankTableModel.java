/*
 * Table model for ParamBankData rows that shows two centered columns, bound to accountR and name;
 * the other bank fields appear only in the bank editor dialog.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamBankTableModel extends BGTableModel<ParamBankData> {

    public ParamBankTableModel() {
        super(ParamBankTableModel.class.getName());
    }

    @Override
    protected void initColumns() {
        addColumn("Расчетный счет", 200, 200, 200, "accountR", false, HorizontalAlignmentTableCellRenderer.CENTER());
        addColumn("Банк", 100, 100, -1, "name", false, HorizontalAlignmentTableCellRenderer.CENTER());
    }
}
