/*
 * Lets the user mark menu items as hidden for one user or one group, chosen by the groups flag,
 * and send the result to UserService. The refresh action fetches a JSON object for uogId, wraps
 * each entry of its "menu" array in a RowData, and loads them into the table. A double click on
 * the first column flips that row's "hidden" value in its JSON in place. updateData later collects
 * the ids of all hidden rows and saves them. setUserOrGroupId must be called before refreshing or
 * saving, since uogId starts at 0.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;

public class MenuRestrictPanel extends BGUPanel {
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_HIDDEN = "hidden";

    private int uogId = 0;
    /**
     * Selects the group or the user variant of every UserService call in this panel; it is fixed
     * at construction.
     */
    private boolean groups = false;

    private BGUTable table = null;
    private RestrictionTableModel restrictionTableModel = new RestrictionTableModel(RestrictionTableModel.class.getName());

    public MenuRestrictPanel(boolean groups) {
        this.groups = groups;
    }

    @Override
    protected void jbInit() throws Exception {
        table = new BGUTable(restrictionTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    // Column 0 is the "Скрытый" flag column; the selected-row check ignores double
                    // clicks that leave no row selected.
                    if (table.columnAtPoint(mouseEvent.getPoint()) == 0 && table.getSelectedRow() >= 0) {
                        JSONObject json = restrictionTableModel.getSelectedRow().getJson();
                        // A missing "hidden" key counts as false, so the first toggle on such a
                        // row sets it to true.
                        json.put(KEY_HIDDEN, !json.optBoolean(KEY_HIDDEN, false));
                        // The row index is saved first because fireTableDataChanged clears the
                        // JTable selection; it is restored right after so the same row stays
                        // selected.
                        int row = table.getSelectedRow();
                        restrictionTableModel.fireTableDataChanged();
                        table.setRowSelectionInterval(row, row);
                    }
                }
            }
        });

        setLayout(new GridBagLayout());

        setBorder(new BGTitleBorder("Управление скрытием пунктов меню"));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // The list is filled inside tryCall, so the table shows only what was added before any
            // failure, and an empty table if the service call itself fails.
            List<RowData> data = new ArrayList<>();
            tryCall(() -> {
                UserService userService =
                        getContext().getWebService(UserService.class);
                JSONObject json = new JSONObject(groups
                        ? userService.groupMenuRestriction(uogId)
                        : userService.userMenuRestriction(uogId));
                // Each element of the "menu" array becomes one row holding its JSONObject, which
                // the table reads and the click handler edits directly.
                json.optJSONArray("menu").forEach(item -> data.add(new RowData((JSONObject) item)));
            });
            restrictionTableModel.setData(data);
        });
    }

    public void setUserOrGroupId(int uogId) {
        this.uogId = uogId;
    }

    /**
     * Sends the full list of hidden ids, taken from the rows as currently edited, to the user or
     * group setter. For example, rows {id a, hidden true}, {id b, hidden false} and {id c} with no
     * flag send [a]. Failures are shown in an error dialog rather than thrown.
     */
    public void updateData() {
        List<String> hiddenIds = new ArrayList<>();
        restrictionTableModel.getRows().forEach(rowData -> {
            JSONObject json = rowData.getJson();
            if (json.optBoolean(KEY_HIDDEN, false)) {
                hiddenIds.add(json.optString(KEY_ID));
            }
        });
        try {
            var userService = getContext().getWebService(UserService.class);
            if (groups) {
                userService.groupMenuRestrictionSet(uogId, hiddenIds);
            } else {
                userService.userMenuRestrictionSet(uogId, hiddenIds);
            }
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    class RestrictionTableModel extends BGTableModel<RowData> {

        public RestrictionTableModel(String name) {
            super(name);
        }

        @Override
        protected void initColumns() {
            // Column order matters: the click handler treats view column 0 as this hidden flag.
            addColumn("Скрытый", Boolean.class, 100, 100, 100, KEY_HIDDEN, true);
            addColumn("Пункт меню", -1, -1, -1, KEY_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("ID", 200, 300, 400, KEY_ID, true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(RowData rowData, int column) throws BGException {
            String identifier = getIdentifier(column);
            JSONObject json = rowData.getJson();
            // Values come straight from the row JSON via opt methods, so absent keys show as false
            // or an empty string; any other column identifier throws IllegalArgumentException.
            switch (identifier) {
                case KEY_HIDDEN:
                    return json.optBoolean(KEY_HIDDEN);
                case KEY_TITLE:
                    return json.optString(KEY_TITLE);
                case KEY_ID:
                    return json.optString(KEY_ID);
                default:
                    throw new IllegalArgumentException("Unexpected value: " + identifier);
            }
        }
    }
}
