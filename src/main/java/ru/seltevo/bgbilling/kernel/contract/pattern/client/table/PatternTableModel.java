/*
 * Describes the columns of a table of PatternTableModelItem rows: the id, a narrow "selected"
 * column drawn as a radio button, and a left-aligned title that takes the remaining width. The
 * name argument goes straight to BGTableModel.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public class PatternTableModel extends BGTableModel<PatternTableModelItem> {

    public PatternTableModel(String name) {
        super(name);
    }

    @Override
    protected void initColumns() {
        addColumnId();
        addColumn("V", 50, 50, 50, "selected", false, new RadioButtonTableCellRenderer());
        addColumn("Название", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
    }
}
