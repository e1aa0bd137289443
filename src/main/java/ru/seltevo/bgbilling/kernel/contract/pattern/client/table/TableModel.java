/*
 * Describes the columns of a table of RowData rows: a narrow "value" column drawn by
 * BooleanTableCellRenderer, then a left-aligned title. Unlike the other models here, it adds no id
 * column.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.common.client.table.BGTableModel;

public class TableModel extends BGTableModel<RowData> {

    public TableModel(String name) {
        super(name);
    }

    @Override
    protected void initColumns() {
        addColumn("V", 30, 30, 30, "value", true, new BooleanTableCellRenderer());
        addColumn("Наименование", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
    }
}
