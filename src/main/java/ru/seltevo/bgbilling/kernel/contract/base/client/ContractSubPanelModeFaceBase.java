/*
 * Shows the change history of one contract setting in a paged table and lets the user switch that
 * setting with a combo box and an OK button. Subclasses pick the setting through getTypePanel,
 * where "face" means the face and any other value the mode. They also supply the border title,
 * combo items, value column header and a confirmation hook. setData sends a paged request and
 * hands the reply to setDocument, which fills the table, selects the current value and records its
 * index. The OK button calls ContractService and then publishes a contract tree update event.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class ContractSubPanelModeFaceBase extends ContractSubPanel {
    protected JPanel parentPanel;
    /**
     * Combo index of the value loaded from the server; OK stays disabled while the selection
     * equals it, and a declined face change restores it.
     */
    protected int selectedIndex = 0;

    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private BGUComboBox<IdTitle> comboBox = new BGUComboBox<>();
    private BGButton aplButton = new BGButton();
    private TableModel tableModel = new TableModel(TableModel.class.getName());
    private BGUTable table = new BGUTable(tableModel);

    public ContractSubPanelModeFaceBase() {
        jbInit();
        // Page settings are keyed by the ContractSubPanel_Mode class name, not by this class.
        pagePanel.setKey(ContractSubPanel_Mode.class.getName());
    }

    private void jbInit() {
        this.aplButton.setText("OK");
        this.aplButton.setActionCommand("ok");
        this.aplButton.addActionListener(e -> aplButton_actionPerformed(e));
        this.pagePanel.setBorder(new BGTitleBorder(" Страница "));
        this.pagePanel.init();
        // Changing the page reloads the table through trySetData.
        this.pagePanel.addToHandler(a -> trySetData());

        setLayout(new GridBagLayout());
        this.add(getStatePanel(), new GridBagConstraints(0, 0, 1, 1, 1,
                0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));
        this.add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1,
                1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getStatePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getModeFacePanel(), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(
                0, 0, 0, 0), 0, 0));
        panel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1,
                1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(pagePanel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getModeFacePanel() {
        comboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // Enables OK only for an entry after index 0 that differs from the loaded value.
                aplButton.setEnabled(comboBox.getSelectedIndex() > 0 && comboBox.getSelectedIndex() != selectedIndex);
            }
        });
        JPanel panel = new JPanel(new GridBagLayout());
        // getBorderName runs inside this constructor, before subclass field initializers, so an
        // override must not depend on subclass fields.
        panel.setBorder(new BGTitleBorder(this.getBorderName()));
        panel.add(comboBox, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                0, 5, 5, 5), 0, 0));
        panel.add(aplButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                0, 5, 5, 5), 0, 0));
        return panel;
    }

    /**
     * Subclass hooks; getTypePanel must return non-null before setDocument or the OK button runs,
     * because both call equals on its result.
     */
    protected String getBorderName() {
        return null;
    }

    protected String getTypePanel() {
        return null;
    }

    /**
     * Must hold at least three entries, because setDocument selects index 1 or 2 and never index
     * 0.
     */
    protected List<IdTitle> getItems() {
        return null;
    }

    protected String getLoadAction() {
        return "ContractModeFaceBase";
    }

    @Override
    public void setData() throws Exception {
        Request request = new Request();
        request.setModule(this.module);
        request.setAction(getLoadAction());
        request.setContractId(this.getContractId());
        request.setPageIndex(this.pagePanel.getPageIndex());
        request.setPageSize(this.pagePanel.getPageSize());

        // view is fixed at 0, and type tells the server which setting to return.
        request.setAttribute("view", "0");
        request.setAttribute("type", this.getTypePanel());
        this.setDocument(getDocument(request));
    }

    @Override
    public void setDocument(Document doc) throws Exception {
        // Nothing on the panel changes unless the reply passes the status check.
        if (ClientUtils.checkStatus(doc)) {
            Element tableNode = XMLUtils.selectElement(doc, "//table");

            List<RowData> datas = new ArrayList<RowData>();
            // Row dates arrive as dd.MM.yyyy HH:mm:ss text in each row's date attribute.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            XMLUtils.selectElements(doc, "//table/data/row").forEach(e -> {
                RowData rowData = new RowData();
                rowData.date = TimeUtils.parseDate(
                        e.getAttribute("date"), dateFormat);
                rowData.user = e.getAttribute("user");
                rowData.value = e.getAttribute("value");
                datas.add(rowData);
            });

            this.tableModel.setData(datas);

            this.comboBox.setData(getItems());

            // A missing face or mode attribute counts as "0". Face 0 selects index 1, otherwise 2;
            // mode 0 selects index 2, otherwise 1. The order of getItems must match these
            // positions.
            if (getTypePanel().equals("face")) {
                if ("0".equals(XMLUtils.getAttribute(tableNode, "face", "0"))) {
                    comboBox.setSelectedIndex(1);
                } else {
                    comboBox.setSelectedIndex(2);
                }
            } else {
                if ("0".equals(XMLUtils.getAttribute(tableNode, "mode", "0"))) {
                    comboBox.setSelectedIndex(2);
                } else {
                    comboBox.setSelectedIndex(1);
                }
            }

            // Recording the loaded index and disabling OK marks the combo as unchanged until the
            // user picks another entry.
            this.selectedIndex = comboBox.getSelectedIndex();
            this.aplButton.setEnabled(false);
            // The page count is read from the same table element.
            this.pagePanel.setPageCount(tableNode);
        }
    }

    private void aplButton_actionPerformed(ActionEvent e) {
        IdTitle selectItem = comboBox.getSelectedItem();

        if (getTypePanel().equals("face")) {
            // An item with id 0 is rejected with an error before any update is sent.
            if (selectItem.getId() == 0) {
                ClientUtils.showErrorMessageDialog("Выберите лицо");
                return;
            }

            // Confirmation hook for face changes only; when it returns false the combo goes back
            // to the loaded value and no update is sent.
            if (doButton()) {
                // Item id 1 maps to FIZIC and any other id to URIC.
                tryCall(
                        () -> getWebService(ContractService.class, 0)
                                .contractFaceUpdate(
                                        getContractId(),
                                        selectItem.getId() == 1 ? ContractFace.FIZIC
                                                : ContractFace.URIC));
            } else {
                this.comboBox.setSelectedIndex(selectedIndex);
            }
        } else {
            if (selectItem.getId() == 0) {
                ClientUtils.showErrorMessageDialog("Выберите режим");
                return;
            }
            // Mode changes skip doButton; id 1 maps to DEBET and any other id to CREDIT.
            tryCall(
                    () -> getWebService(ContractService.class, 0)
                            .contractModeUpdate(getContractId(),
                                    selectItem.getId() == 1 ? ContractMode.DEBET
                                            : ContractMode.CREDIT));
        }
        // Reached after either update call and also after a declined face change; only the id 0
        // cases return before it.
        EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
    }

    /**
     * Returns true here, so face changes go ahead unless a subclass overrides it.
     */
    protected boolean doButton() {
        return true;
    }

    /**
     * Header of the value column; empty here.
     */
    protected String getTableHeader() {
        return "";
    }

    /**
     * One history row; setDocument fills the package-private fields directly, and the table
     * columns date, user and value match these getters.
     */
    public class RowData {
        Date date;
        String user;
        String value;

        public Date getDate() {
            return date;
        }

        public String getUser() {
            return user;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * An inner, non-static class, so initColumns can call getTableHeader on the enclosing panel.
     */
    public class TableModel extends BGTableModel<RowData> {
        public TableModel(String name) {
            super(name);
        }

        protected void initColumns() {
            addColumn("Дата", 150, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Пользователь", 250, 250, 250, "user", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn(ContractSubPanelModeFaceBase.this.getTableHeader(), 150, -1, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }
}
