/*
 * Shows the details of one selected status period (its date range, title and comment) in read-only
 * fields, plus a two-column legend table that pairs each distinct status with its chart color.
 * setData fills the legend from raw table rows and stores the id-to-color map that the legend's
 * color column reads on each cell request, so the map must be set before the table asks for
 * values. setStatusData is driven separately by whichever period is selected, and a null argument
 * clears all three fields. The components sit in a single column, each label above its field.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.table.renderer.ColorTableCellRender;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class StatusChartInfoPanel extends BGUPanel {

    /**
     * Id-to-color map read by the legend model; it stays null until setData runs.
     */
    private Map<Integer, Color> statusColorMap;

    private BGTextArea comment = new BGTextArea();
    private JTextField status = new JTextField();
    private JTextField period = new JTextField();
    private StatusColorTableModel colorTableModel = new StatusColorTableModel();

    @Override
    protected void jbInit() throws Exception {
        // Captures the field's default background before the fields are made read-only, then
        // reapplies it so they keep the background they had while editable.
        Color bgColor = status.getBackground();
        status.setHorizontalAlignment(JTextField.CENTER);
        status.setEditable(false);
        status.setBackground(bgColor);
        status.repaint();

        period.setHorizontalAlignment(JTextField.CENTER);
        period.setEditable(false);
        period.setBackground(bgColor);

        comment.setEditable(false);
        comment.setBackground(bgColor);

        BGUTable table = new BGUTable(colorTableModel);

        // GridBagConstraints.RELATIVE as gridy stacks each component below the previous one in
        // column 0; only the comment scroll pane has a vertical weight, so it takes any extra
        // height.
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 0));

        add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0, 0));
        add(period, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,0,0,5), 0, 0));

        add(new JLabel("Статус:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0, 0));
        add(status, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,0,0,5), 0, 0));

        add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0, 0));
        add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,0,0,5), 0, 0));

        add(new JLabel("Цвета статусов:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 0, 0));
        add(BGSwingUtilites.wrapScrollPane(table, 300, 170), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,0,0,5), 0, 0));
    }

    /**
     * Legend model whose "color" column is computed from the outer statusColorMap rather than
     * taken from the row object.
     */
    class StatusColorTableModel extends BGTableModel<StatusColor> {

        public StatusColorTableModel() {
            super(StatusColorTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Цвет", 50, 50, 50, "color", false, new ColorTableCellRender());
            addColumn("Статус", 50, 100, -1, "statusTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(StatusColor val, int columnIndex) throws Exception {
            String identifier = getIdentifier(columnIndex);
            Object o;
            switch (identifier) {
                case "color": {
                    // A color is returned only for a non-negative id that has an entry in the map;
                    // any other id gives a null cell value.
                    o = val.status > -1 && statusColorMap.containsKey(val.status) ? statusColorMap.get(val.status) : null;
                    break;
                }
                default: {
                    // Other columns, here the title, are resolved by the base model.
                    o = super.getValue(val, columnIndex) ;
                    break;
                }
            }
            return o;
        }
    }

    public static class StatusColor {

        private int status;
        private String statusTitle;
        private Color color;

        public int getStatus() {
            return status;
        }

        public String getStatusTitle() {
            return statusTitle;
        }

        public Color getColor() {
            return color;
        }

        public StatusColor setStatus(int status) {
            this.status = status;
            return this;
        }

        public StatusColor setStatusTitle(String statusTitle) {
            this.statusTitle = statusTitle;
            return this;
        }

        public StatusColor setColor(Color color) {
            this.color = color;
            return this;
        }

        /**
         * Equality compares only the status id, which is what lets setData drop repeated statuses
         * through contains.
         */
        @Override
        public boolean equals(Object obj) {
            return status == ((StatusColor) obj).status;
        }
    }

    public void setStatusData(StatusChartPanel.StatusData statusData) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        // Formats the range as "from - to" with both days in day.month.year form; a null argument
        // leaves every field empty.
        period.setText(Optional.ofNullable(statusData).map( data -> data.from.format(f) + " - " + data.to.format(f)).orElse(""));
        status.setText(Optional.ofNullable(statusData).map(data -> data.statusTitle).orElse(""));
        comment.setText(Optional.ofNullable(statusData).map( data -> data.comment).orElse(""));
    }

    public void setData(List<BGUTableRowData> rows, final Map<Integer, Color> statusColorMap) {
        this.statusColorMap = statusColorMap;
        List<StatusColor> data = new ArrayList<>();
        // When Utils.notEmptyCollection rejects the rows, an empty list still reaches the model,
        // so the legend is cleared.
        if (Utils.notEmptyCollection(rows)) {
            // Keeps the first row for each status id, in row order: ids 3, 5, 3 give two entries,
            // 3 then 5; a row with no "statusId" becomes id 0 and one without "status" is titled
            // "?".
            rows.stream()
                    .map(row -> new StatusColor()
                            .setStatus(Utils.parseInt(row.optValue("statusId").orElse("0")))
                            .setStatusTitle(row.optValue("status").orElse("?")))
                    .filter(statusColor -> !data.contains(statusColor))
                    .forEach(statusColor -> data.add(statusColor));
        }
        colorTableModel.setData(data);
    }
}
