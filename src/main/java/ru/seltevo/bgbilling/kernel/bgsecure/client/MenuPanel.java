/*
 * Shows the current user's menu items in a table with a radio-button column and tracks which
 * single item is chosen. setData loads the list through UserService into the table model. A double
 * click on the radio column stores that row's id in selectedId, and the model's getValue compares
 * every row against it to draw the mark. selectedId starts at -1 and can also be set from outside
 * with setSelected.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.common.client.table.BGTableModel;

public class MenuPanel extends BGUPanel {

    /**
     * Context given to the one-argument constructor; when it is null, getUserService falls back to
     * the panel's own getContext().
     */
    private ClientContext context;

    private int selectedId = -1;
    private UserService userService;
    private UserMenuTableModel userMenuTableModel = new UserMenuTableModel();
    private UserMenuTable userMenuTable = new UserMenuTable(userMenuTableModel);

    public MenuPanel() {
    }

    public MenuPanel(ClientContext context) {
        this.context = context;
    }

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        add(new JScrollPane(userMenuTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    public void setData() {
        // The model is replaced only when userMenuList returns, so if the service call throws,
        // setData is never reached and the table keeps its previous rows.
        tryCall(() -> userMenuTableModel.setData(getUserService().userMenuList(true)));
    }

    private UserService getUserService() {
        // Uses the constructor's context when there is one, otherwise getContext(), and stores the
        // resulting port in userService.
        return Optional.ofNullable(userService)
                .orElse(userService = context == null
                        ? getContext().getPort(UserService.class) :
                        context.getPort(UserService.class));

    }

    /**
     * Only stores the id and fires no table event, unlike the double-click handler.
     */
    public void setSelected(int selectedId) {
        this.selectedId = selectedId;
    }

    public int getSelectedId() {
        return selectedId;
    }

    class UserMenuTable extends BGUTable {
        public UserMenuTable(UserMenuTableModel model) {
            super(model);
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    super.mouseClicked(event);
                    if (isEnabled()) {
                        if (event.getClickCount() > 1) {
                            int col = getSelectedColumn();
                            // Index 1 is the "V" radio column, the second one added in
                            // initColumns; double clicks on other columns leave the selection
                            // unchanged.
                            if (col == 1) {
                                selectedId = model.getSelectedRow().getId();
                                // A full data-changed event makes every row's selected value be
                                // read again, so the old mark clears and the new one appears.
                                userMenuTableModel.fireTableDataChanged();
                            }
                        }
                    }
                }
            });
        }
    }

    class UserMenuTableModel extends BGTableModel<MenuItem> {

        public UserMenuTableModel() {
            super(UserMenuTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("V", 50, 50, 50, "selected", false, new RadioButtonTableCellRenderer());
            addColumn("Название", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(MenuItem val, int column) throws Exception {
            String identifier = getIdentifier(column);
            if ("selected".equals(identifier)) {
                // The radio state is not read from MenuItem but derived: true only for rows whose
                // id equals selectedId, e.g. selectedId 7 marks only the item with id 7, and -1
                // marks rows with id -1.
                return val.getId() == selectedId;
            }
            return super.getValue(val, column);
        }
    }
}
