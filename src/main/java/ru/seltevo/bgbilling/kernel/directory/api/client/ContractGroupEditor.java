/*
 * Shows contract groups in a table loaded as JSON from DirectoryService. The user can edit a group
 * in a dialog, remove a group from all contracts, and start label/group synchronisation. Selecting
 * rows turns the chosen group ids into a mask that is shown under the table and can be copied to
 * the clipboard. The refresh action reloads the table, and it runs again when the contract-count
 * checkbox changes and after each dialog save. Edits and deletes act on the selected row of the
 * shared table model.
 */
package ru.seltevo.bgbilling.kernel.directory.api.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

public class ContractGroupEditor extends BGUPanel {

    /**
     * Both sync buttons send their call through tryCall on a ContractLabelService port; nothing on
     * screen changes and the table is not reloaded afterwards.
     */
    private BGButton syncDirectoryContractLabelAngGroup = new BGButton("Синхронизировать справочники меток и групп");
    private BGButton syncContractLabelAngGroup = new BGButton("Синхронизировать метки и группы договоров");
    private JCheckBox contractsBox = new JCheckBox("рассчитывать количество договоров");
    private BGUTable table;
    private ContractGroupTableModel tableModel;

    private JLabel groupMaskLabel = new JLabel();
    private JButton copyToClipboardButton = new JButton("Скопировать в буфер обмена");
    /**
     * Holds the last mask computed by the selection listener. The copy button copies this value,
     * so it reflects the most recent selection event, and it is 0 before any selection.
     */
    private long groupMask = 0;

    public ContractGroupEditor() {
        // The model is created here and jbInit builds the table around it, so it must exist before
        // jbInit runs.
        tableModel = new ContractGroupTableModel(ContractGroupEditor.class.getName());
    }

    protected void jbInit() throws Exception {
        JPanel groupMaskPanel = new JPanel(new FlowLayout());
        groupMaskPanel.add(groupMaskLabel);
        groupMaskPanel.add(copyToClipboardButton);
        groupMaskPanel.setVisible(false);

        table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Runs on every selection event, including adjusting ones during a drag. Each selected
        // row's id (0 if the key is missing) is collected, passed through Utils.toString and
        // Utils.enumToMask, and the result is stored and shown. The mask panel becomes visible on
        // the first event and is not hidden again, even when the selection becomes empty.
        table.getSelectionModel().addListSelectionListener(e -> {
            List<JSONObject> selected = tableModel.getSelectedRows();
            List<Integer> selectedGroupIds = selected.stream().map(elem -> elem.optInt("id")).toList();
            groupMask = Utils.enumToMask(Utils.toString(selectedGroupIds));
            groupMaskLabel.setText("Битовая маска выбранных групп договоров равна " + groupMask);
            groupMaskPanel.setVisible(true);
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
                    performAction("editItem");
                }
            }

            @Override
            public void mousePressed(MouseEvent event) {
                // JTable.getSelectedRow returns the lowest selected index. With several rows
                // selected, the menu opens only when the right press lands on the topmost selected
                // row, and pressing on an unselected row shows nothing.
                if (SwingUtilities.isRightMouseButton(event) && table.getSelectedRow() == table.rowAtPoint(event.getPoint())) {
                    getPopupMenu().show(table, event.getX(), event.getY());
                }
            }
        });
        table.enableSearchField();

        copyToClipboardButton.addActionListener(e -> {
            // The mask is copied as decimal text; passing null as the owner means no notification
            // arrives when the clipboard is later replaced.
            StringSelection selection = new StringSelection(String.valueOf(groupMask));
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, null);
            BGToolTip.showMessage(copyToClipboardButton, "Битовая маска групп скопирована в буфер обмена!");
        });

        // An item listener fires once per check or uncheck, so each toggle reloads the table, but
        // only while the table is enabled. The checkbox state becomes the argument of
        // contractGroupTable.
        contractsBox.addItemListener(e -> {
            if (table.isEnabled()) {
                performAction("refresh");
            }
        });
        syncContractLabelAngGroup.addActionListener(e -> tryCall(() -> getContext().getPort(ContractLabelService.class).syncLabelAndGroupContract(0)));
        syncDirectoryContractLabelAngGroup.addActionListener(e -> tryCall(() -> getContext().getPort(ContractLabelService.class).syncLabelAndGroupDirectory()));

        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.add(syncContractLabelAngGroup, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        controlPanel.add(syncDirectoryContractLabelAngGroup, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        controlPanel.add(contractsBox, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        JPanel groupListPanel = new JPanel(new GridBagLayout());
        groupListPanel.setBorder(new BGTitleBorder(" Группы договоров "));
        groupListPanel.add(controlPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        groupListPanel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        groupListPanel.add(groupMaskPanel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        setLayout(new GridBagLayout());
        add(groupListPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    protected void initActions() {
        new BGActionRefresh(this, e -> {
            // The service returns JSON text, which is parsed into an array; each element is taken
            // with optJSONObject, which yields null for elements that are not objects.
            String txt = getContext().getWebService(DirectoryService.class).contractGroupTable(contractsBox.isSelected());
            int row = table.getSelectedRow();
            List<JSONObject> list = new ArrayList<>();
            JSONArray array = new JSONArray(txt);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optJSONObject(i));
            }
            tableModel.setData(list, true);

            // The previous selection is restored by index, not by group id, so if rows were added,
            // removed or reordered, a different group ends up selected.
            if (row > -1) {
                table.setRowSelectionInterval(row, row);
            }
        });
        // A double click and this action both open the dialog on the selected row's JSON; with no
        // selection, an error dialog is shown instead.
        new BGDefaultAction(this, "editItem", "Редактировать", e -> tableModel.optSelectedRow().ifPresentOrElse(rowJson -> new ContractGroupEditorDialog("Редактор группы", rowJson).open(), () -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!")));
    }

    @Override
    protected JPopupMenu getPopupMenu() {
        // The menu is built once and cached in the inherited popupMenu field, so later calls reuse
        // the same instance.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            JMenuItem deleteMenuItem = new JMenuItem("Удалить у договоров");
            deleteMenuItem.addActionListener(e -> deleteItem());
            popupMenu.add(deleteMenuItem);
        }
        return popupMenu;
    }

    public void deleteItem() {
        if (tableModel.getSelectedRow() == null) {
            ClientUtils.showErrorMessageDialog("Выберите строку!");
        } else if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Группа будет удалена из всех договоров. Удалить?", "Удаление", JOptionPane.YES_NO_OPTION) == 0) {
            // Only the id of the row returned by getSelectedRow is sent under "groups", even when
            // several rows are selected. checkStatus receives the reply document, and the table is
            // not refreshed here.
            Request request = new Request().setModule(getContext().getModule())
                    .setAction("DeleteContractGroup")
                    .setAttribute("groups", tableModel.getSelectedRow().optInt("id"));
            ClientUtils.checkStatus(TransferManager.getDocument(request));
        }
    }

    class ContractGroupEditorDialog extends BGEditorDialog<JSONObject> {
        /**
         * Copied from the row JSON in doDialogPanel (0 when the key is missing) and sent back
         * unchanged by doApply, so the update targets the group that was opened.
         */
        private int id = 0;

        private JTextField groupTitle = new JTextField(30);
        private JTextField groupComment = new JTextField(30);
        private JCheckBox editableBox = new JCheckBox("правка");
        private JCheckBox usedBox = new JCheckBox("активна");

        public ContractGroupEditorDialog(String title, JSONObject data) {
            super(title, data);
        }

        /**
         * Lays out the two text fields and the checkbox row in the inherited panel, filling grid
         * rows 0, 1 and 2 through index++. It then loads the fields from the row JSON, where
         * isEnabled drives the "активна" box and isEditable drives the "правка" box.
         */
        @Override
        public void doDialogPanel() {
            int index = 0;
            int top = 5;
            panel.add(new JLabel("Наименование:"), new GridBagConstraints(0, index, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(top, 0, 0, 0), 0, 0));
            panel.add(groupTitle, new GridBagConstraints(1, index++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(top, 5, 0, 0), 0, 0));

            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, index, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(top, 0, 0, 0), 0, 0));
            panel.add(groupComment, new GridBagConstraints(1, index++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(top, 5, 0, 0), 0, 0));

            panel.add(getUseEditPanel(), new GridBagConstraints(1, index++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(top, 5, 20, 0), 0, 0));

            id = data.optInt("id");
            groupTitle.setText(data.optString("title"));
            groupComment.setText(data.optString("comment"));
            editableBox.setSelected(data.optBoolean("isEditable"));
            usedBox.setSelected(data.optBoolean("isEnabled"));
        }

        private JPanel getUseEditPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(usedBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(editableBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
            return panel;
        }

        /**
         * Rejects a blank or whitespace-only title with a tooltip and returns false. Otherwise it
         * builds a ContractGroup from the trimmed texts and both checkboxes, sends it to
         * ContractGroupService, reloads the outer table and publishes UpdateContractTreeEvent for
         * the current module and contract. The return value is whatever tryCallBoolean reports.
         */
        @Override
        public boolean doApply() throws Exception {
            if (groupTitle.getText().trim().length() == 0) {
                BGToolTip.showErrorMessage(groupTitle, "Введите наименование");
                return false;
            }

            ContractGroup contractGroup = new ContractGroup()
                    .setId(id)
                    .setTitle(groupTitle.getText().trim())
                    .setEnabled(usedBox.isSelected())
                    .setEditable(editableBox.isSelected())
                    .setComment(groupComment.getText().trim());

            return tryCallBoolean(() -> {
                ContractGroupEditor.this.getContext().getWebService(ContractGroupService.class).contractGroupUpdate(contractGroup);
                ContractGroupEditor.this.performAction("refresh");
                EventBus.publish(new UpdateContractTreeEvent(ContractGroupEditor.this.getContext().getModuleId(), ContractGroupEditor.this.getContext().getContractId()));
            });
        }
    }

    class ContractGroupTableModel extends BGTableModel<JSONObject> {

        public ContractGroupTableModel(String name) {
            super(name);
        }

        /**
         * Columns are keyed by the identifiers f0 to f5 rather than by position. f3 (editable) is
         * displayed before f2 (title), so getValue must switch on the identifier, not the column
         * index.
         */
        protected void initColumns() {
            this.addColumn("ID", 50, 50, 50, "f0", true, DecimalTableCellRenderer.INTEGER());
            this.addColumn("Активна", Boolean.class, 80, 80, 80, "f1", true);
            this.addColumn("Правка", Boolean.class, 80, 80, 80, "f3", true);
            this.addColumn("Наименование", 200, 250, 500, "f2", true, HorizontalAlignmentTableCellRenderer.LEFT());
            this.addColumn("Комментарий", -1, -1, -1, "f4", true, HorizontalAlignmentTableCellRenderer.LEFT());
            this.addColumn("Договоров", 100, 100, 100, "f5", true, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValue(JSONObject value, int column) throws Exception {
            // Maps each identifier to a JSON key through opt accessors, so a missing key shows as
            // 0, false or an empty string; unknown identifiers fall back to the superclass.
            return switch (getIdentifier(column)) {
                case "f0" -> value.optInt("id");
                case "f1" -> value.optBoolean("isEnabled");
                case "f2" -> value.optString("title");
                case "f3" -> value.optBoolean("isEditable");
                case "f4" -> value.optString("comment");
                case "f5" -> value.optInt("contracts");
                default -> super.getValue(value, column);
            };
        }
    }

}
