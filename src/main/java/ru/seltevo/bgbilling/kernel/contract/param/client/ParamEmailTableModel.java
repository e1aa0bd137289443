/*
 * Table model for ParamEmailData rows with address and name columns, where edits are written
 * straight into the row objects.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public class ParamEmailTableModel extends BGTableModel<ParamEmailData> {

    public ParamEmailTableModel() {
        super(ParamEmailTableModel.class.getName());
    }

    @Override
    protected void initColumns() {
        addColumn("E-mail адрес", 200, 300, 400, "email", true, HorizontalAlignmentTableCellRenderer.LEFT());
        addColumn("Имя", -1, -1, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell is editable, whatever flag was passed to addColumn.
        return true;
    }

    @Override
    public void setValueAt(Object val, int rowIndex, int columnIndex) {
        ParamEmailData emailData = getRows().get(rowIndex);
        // The column is matched by identifier, not index; other identifiers are ignored, and the
        // value is cast to String.
        String identifier = getIdentifier(columnIndex);
        if ("email".equals(identifier))
            emailData.setEmail((String) val);
        else if ("name".equals(identifier))
            emailData.setName((String) val);
    }
}
