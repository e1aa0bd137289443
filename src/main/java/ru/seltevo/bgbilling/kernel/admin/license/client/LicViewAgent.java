/*
 * Shows a license-viewing tab with two tables: a list of stored licenses on the left and the items
 * of one license on the right, both filled from a LicenseService obtained from the tab's context.
 * setData runs the one-time service init, loads the current license items into the detail table
 * and then reloads the list, restoring or choosing a selected row. Mouse clicks and a lazily built
 * popup menu on the list drive activate, load, delete and detail actions; each action calls the
 * service and then reloads the list. Inner renderers colour expired dates and over-used counts
 * red, and an error panel appears when service init fails.
 */
package ru.seltevo.bgbilling.kernel.admin.license.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public final class LicViewAgent
        extends BGTabPanel {
    public final static String TAB_ID = "licviewAgent";

    /**
     * Set only after getLicenseService().init() succeeds, so a failed init is retried on every
     * later setData call.
     */
    private boolean init = false;

    private JPopupMenu popupMenu = null;

    private ErrorPanel errorPanel;
    private DetailTableModel tableModel;
    private LicDetailTable table;

    private LocalListTableModel listTableModel;
    private BGUTable listTable;

    private LicenseService licenseService;

    /**
     * Models, tables and errorPanel must exist before jbInit, because the panel builders wire them
     * into the layout; setData at the end fills both tables as soon as the tab is built.
     */
    public LicViewAgent() {
        super(TAB_ID, "Просмотр лицензий");
        errorPanel = new ErrorPanel();
        tableModel = new DetailTableModel(LicViewAgent.class.getName());
        table = new LicDetailTable(tableModel);
        listTableModel = new LocalListTableModel();
        listTable = new BGUTable(listTableModel);
        licenseService = null;
        jbInit();
        setData();
    }

    /**
     * On failure, shows a dialog and puts the exception message under the configuration hint in
     * errorPanel; on success, hides that panel.
     */
    private void init() {
        if (!init) {
            try {
                getLicenseService().init();
                errorPanel.setVisible(false);
                init = true;
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
                errorPanel.setErrorText(ex.getMessage());
                errorPanel.setVisible(true);
            }
        }
    }

    /**
     * Инициализация интерфейса.
     */
    private void jbInit() {
        this.setLayout(new GridBagLayout());

        this.add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getListPanel(), getDetailPanel(), 1000L), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Single selection is needed because every action reads one selected row from listTableModel.
     */
    private JPanel getListPanel() {
        listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleMouseClicked(listTable, (event) -> listTableMouseClicked(event));

        JPanel listPanel = new JPanel(new GridBagLayout());
        listPanel.add(new JLabel("Доступные лицензии:"), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        listPanel.add(new JScrollPane(listTable), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        listPanel.add(errorPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return listPanel;
    }

    /**
     * Обработка нажатий мыши.
     */
    private void listTableMouseClicked(MouseEvent event) {
        // The popup appears only for a right click on the row that is already selected, so the
        // menu always acts on the row the user sees highlighted; a right double click on another
        // row falls through to the detail view.
        if (getPopupMenu() != null && SwingUtilities.isRightMouseButton(event) && listTable.getSelectedRow() == listTable.rowAtPoint(event.getPoint())) {
            getPopupMenu().show(listTable, event.getX(), event.getY());
        } else if (event.getClickCount() == 2) {
            showLicenseDetail();
        }
    }

    /**
     * Меню действий над выбранной лицензией.
     */
    protected JPopupMenu getPopupMenu() {
        // Built once and cached; each action command string here must equal the one given to the
        // matching LicMenuItem, or that item does nothing.
        if (popupMenu == null) {
            ActionListener menuActionListener = (e) -> {
                if ("showLicenseDetail".equals(e.getActionCommand())) {
                    showLicenseDetail();
                } else if ("loadLicense".equals(e.getActionCommand())) {
                    loadLicense();
                } else if ("deleteLicense".equals(e.getActionCommand())) {
                    deleteLicense();
                } else if ("activateLicense".equals(e.getActionCommand())) {
                    activateLicense();
                }
            };

            popupMenu = new JPopupMenu();
            popupMenu.add(new LicMenuItem("Установить и активировать лицензию", "activateLicense", menuActionListener));
            popupMenu.add(new LicMenuItem("Просмотр состава лицензии", "showLicenseDetail", menuActionListener));
            popupMenu.add(new LicMenuItem("Загрузить/перезагрузить лицензию", "loadLicense", menuActionListener));
            popupMenu.add(new LicMenuItem("Удалить лицензию из базы", "deleteLicense", menuActionListener));
        }

        return popupMenu;
    }

    /**
     * Activate, delete and load all follow the same pattern: act on the selected row's id, then
     * reload the list so flags such as active and storage reflect the server state; nothing
     * happens when no row is selected.
     */
    private void activateLicense() {
        LicenseDataDTO licenseData = listTableModel.getSelectedRow();
        if (licenseData != null) {
            tryCall(() -> {
                getLicenseService().licenseDataActivate(licenseData.getId());
                loadLicenseList();
            });
        }
    }

    private void deleteLicense() {
        LicenseDataDTO licenseData = listTableModel.getSelectedRow();
        if (licenseData != null) {
            tryCall(() -> {
                getLicenseService().licenseDataDelete(licenseData.getId());
                loadLicenseList();
            });
        }
    }

    private void loadLicense() {
        LicenseDataDTO licenseData = listTableModel.getSelectedRow();
        if (licenseData != null) {
            tryCall(() -> {
                getLicenseService().licenseDataLoad(licenseData.getId());
                loadLicenseList();
            });
        }
    }

    /**
     * Stored licenses with a positive id that are not active are shown from their own plain JSON
     * data; any other row shows the service's current license list instead.
     */
    private void showLicenseDetail() {
        LicenseDataDTO licenseDataDTO = listTableModel.getSelectedRow();
        if (licenseDataDTO != null) {
            tryCall(() -> {
                if (licenseDataDTO.getId() > 0 && !licenseDataDTO.isActive()) {
                    LicenseData licenseData = getLicenseService().licenseDataGet(licenseDataDTO.getId());
                    // With no plain data the detail table keeps whatever it showed before.
                    if (licenseData.getPlainData() != null) {
                        // Each JSON element must be an object with string fields name, count and
                        // date; a missing field or non-object element throws inside tryCall and
                        // leaves the detail table unchanged.
                        List<LicenseItemData> list = new ArrayList<>();
                        JSONArray licenseItems = new JSONArray(licenseData.getPlainData());
                        for (Object licenseItem : licenseItems) {
                            JSONObject licenseItemJson = (JSONObject) licenseItem;
                            // Count gets a zero used part so CountCellRenderer can parse it, e.g.
                            // count "5" becomes "0:5" and is shown as "0 из 5 (0%)".
                            list.add(new LicenseItemData()
                                    .setTitle(licenseItemJson.getString("name"))
                                    .setCount("0:" + licenseItemJson.getString("count"))
                                    .setDate(licenseItemJson.getString("date")));
                        }
                        // Sorted by title so items appear alphabetically; a null title would throw
                        // here.
                        Collections.sort(list, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
                        tableModel.setData(list);
                    }
                } else {
                    tableModel.setData(getLicenseService().currentLicenseList());
                }
                loadLicenseList();
            });
        }
    }

    /**
     * Формирование панели детального просмотра.
     */
    private JPanel getDetailPanel() {
        JPanel detailPanel = new JPanel(new GridBagLayout());
        detailPanel.add(new JLabel("Состав лицензии:"), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        detailPanel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return detailPanel;
    }

    /*
     * Установка данных для отображения на панели.
     *
     * @see ru.seltevo.bgbilling.client.common.BGTabPanel#setData()
     */
    @Override
    public void setData() {
        // init runs first, but the loads below are attempted even when it failed, each guarded by
        // tryCall.
        init();
        tryCall(() -> {
            tableModel.setData(getLicenseService().currentLicenseList());
        });
        loadLicenseList();
    }

    private void loadLicenseList() {
        tryCall(() -> {
            // The selection is read before setData replaces the rows, so the previously chosen
            // license can be selected again after reload.
            LicenseDataDTO licenseData = listTableModel.getSelectedRow();
            listTableModel.setData(getLicenseService().licenseDataList());
            // Fallback order when nothing was selected: first active license, then first license
            // kept in FILE storage, then the first row; an empty list leaves nothing selected.
            if (licenseData == null) {
                for (LicenseDataDTO rowLicenseData : listTableModel.getRows()) {
                    if (rowLicenseData.isActive()) {
                        licenseData = rowLicenseData;
                        break;
                    }
                }
            }
            if (licenseData == null) {
                for (LicenseDataDTO rowLicenseData : listTableModel.getRows()) {
                    if (rowLicenseData.getStorage().equals(Storage.FILE)) {
                        licenseData = rowLicenseData;
                        break;
                    }
                }
            }
            if (licenseData == null && listTableModel.getRowCount() > 0) {
                licenseData = listTableModel.getRows().get(0);
            }
            if (licenseData != null) {
                listTableModel.setSelectedRow(licenseData);
            }
        });
    }

    /**
     * Looks up the service from the tab context through getPort.
     */
    private LicenseService getLicenseService() {
        return Optional
                .ofNullable(licenseService)
                .orElse(licenseService = getContext().getPort(LicenseService.class));
    }

    class LicMenuItem
            extends JMenuItem {
        /**
         * Пункт меню действий над выбранной лицензией.
         */
        public LicMenuItem(String title, String actionCommand, ActionListener actionListener) {
            super(title);
            this.setActionCommand(actionCommand);
            this.addActionListener(actionListener);
        }
    }

    class DetailTableModel
            extends BGTableModel<LicenseItemData> {
        /**
         * Column identifiers "count" and "date" are what LicDetailTable matches to pick its
         * renderers, so renaming them here drops the colouring.
         */
        public DetailTableModel(String identifier) {
            super(identifier, LicenseItemData.class);
        }

        @Override
        protected void initColumns() {
            addColumn("Наименование модуля(плагина)", 150, 150, -1, "title");
            addColumn("Количество лицензий", 150, 150, -1, "count");
            addColumn("Действует до", 150, 150, 150, "date");
        }
    }

    class LicDetailTable
            extends BGUTable {
        DateCellRenderer dateCellRenderer = new DateCellRenderer();
        CountCellRenderer countCellRenderer = new CountCellRenderer();

        public LicDetailTable(TableModel model) {
            super(model);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            TableCellRenderer tableCellRenderer = null;
            if ("date".equals(tableModel.getIdentifier(column))) {
                tableCellRenderer = dateCellRenderer;
            } else if ("count".equals(tableModel.getIdentifier(column))) {
                tableCellRenderer = countCellRenderer;
            } else {
                tableCellRenderer = super.getCellRenderer(row, column);
            }
            return tableCellRenderer;
        }
    }

    /**
     * Shows a date column centered and turns it red with white text once the parsed date is before
     * the current time.
     */
    class DateCellRenderer
            extends DefaultTableCellRenderer {
        /**
         * A parsed date falls at the start of that day, so "10.03.2030" counts as expired from
         * midnight of that date onward.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Color defaultBackgroundColor = UIManager.getColor("Table.background");
        Color defaultForegroundColor = UIManager.getColor("Table.foreground");

        public DateCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            boolean expired = false;
            if (value instanceof String) {
                try {
                    Date date = dateFormat.parse(value.toString());
                    expired = date.getTime() < System.currentTimeMillis();
                } catch (Exception e) {
                    // unparsable values are shown as is
                }
            }
            // Set before calling super, so the colour becomes the renderer's unselected
            // background; a selected row still uses the table's selection colours.
            setBackground(expired ? Color.RED : defaultBackgroundColor);
            setForeground(expired ? Color.WHITE : defaultForegroundColor);
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Formats a "used:max" string such as "3:10" as "3 из 10 (30%)"; a max of 0 means unlimited
     * and shows "неограничено" with 0%.
     */
    class CountCellRenderer
            extends DefaultTableCellRenderer {
        Color defaultBackgroundColor = UIManager.getColor("Table.background");
        Color defaultForegroundColor = UIManager.getColor("Table.foreground");

        public CountCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            boolean expired = false;
            // Values without a colon or with non-numeric parts throw here and are displayed
            // unchanged.
            if (value instanceof String) {
                try {
                    String[] values = value.toString().split(":");
                    int cur = Integer.parseInt(values[0]);
                    int max = Integer.parseInt(values[1]);
                    StringBuilder builder = new StringBuilder();
                    builder.append(cur).append(" из ").append(max == 0 ? "неограничено" : String.valueOf(max));
                    // Percent is rounded, e.g. "1:3" gives 33% and "12:10" gives 120%.
                    builder.append(" (").append(max == 0 ? "0" : String.valueOf(Math.round((float) cur / (float) max * 100f))).append("%)");
                    value = builder.toString();
                    // Red only when a limit exists and use exceeds it, so "12:10" is red while
                    // "10:10" and "12:0" are not.
                    expired = max != 0 && cur > max;
                } catch (Exception e) {
                    // unparsable values are shown as is
                }
            }
            setBackground(expired ? Color.RED : defaultBackgroundColor);
            setForeground(expired ? Color.WHITE : defaultForegroundColor);
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Starts hidden and is placed under the license list; init makes it visible with the
     * configuration hint when the service cannot be initialised.
     */
    class ErrorPanel
            extends JPanel {
        private final static String errorText = "Ошибка при подключение к серверу лицензий, проверьте правильность установки параметров в конфигурации сервера (Меню -> Сервис -> Настройка -> Конфигурация):\n"
                + "license.server.url=https://licensing.example/license\n"
                + "license.contract.title=B7XXX-YY\n"
                + "license.contract.password=<пароль от ЛК>\n";
        private JTextArea errorMessage;

        public ErrorPanel() {
            errorMessage = new JTextArea(10, 50);
            errorMessage.setEditable(false);
            errorMessage.setMargin(new Insets(5, 5, 5, 5));
            errorMessage.setFont(new Font("SansSerif", Font.BOLD, 12));
            errorMessage.setForeground(Color.WHITE);
            errorMessage.setBackground(new Color(255, 128, 128));
            errorMessage.setLineWrap(true);
            errorMessage.setWrapStyleWord(true);
            errorMessage.setText(errorText);
            setLayout(new GridBagLayout());
            add(BGSwingUtilites.wrapScrollPane(errorMessage, 200, 200), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            this.setVisible(false);
        }

        /**
         * A null message leaves only the fixed hint; otherwise the server message follows it after
         * an "ERROR:" prefix.
         */
        void setErrorText(String message) {
            errorMessage.setText(errorText + (message != null ? "\nERROR: " + message : ""));
        }
    }

    /**
     * Holds the stored licenses shown in the left table; selection is read and written through
     * this model by the actions and loadLicenseList.
     */
    class LocalListTableModel
            extends BGTableModel<LicenseDataDTO> {

        public LocalListTableModel() {
            super(LocalListTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Активна", 80, 80, 80, "active", true);
            addColumn("Дата создания", 150, 150, 150, "createDate", true);
            addColumn("Компонентов", 100, 100, 100, "count", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Хранилище", 100, 100, 100, "storage", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Хэш", 150, 150, -1, "hash", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(LicenseDataDTO value, int columnIndex)
                throws Exception {
            String identifier = getIdentifier(columnIndex);
            // The storage column shows the storage's title rather than the enum value itself.
            return "storage".equals(identifier) ? value.getStorage().getTitile() : super.getValue(value, columnIndex);
        }

        /**
         * Selects every row whose id matches any license in the given list, matching by id so
         * distinct objects for the same license still match.
         */
        public void setSelectedRows(List<LicenseDataDTO> selected) {
            ListSelectionModel selectionModel = listTable.getSelectionModel();
            selectionModel.clearSelection();
            // Additions are grouped in one adjusting pass, which ends at
            // setValueIsAdjusting(false) after the loop.
            selectionModel.setValueIsAdjusting(true);

            List<LicenseDataDTO> rows = getRows();
            for (int i = 0, size = rows.size(); i < size; i++) {
                final int licenseId = rows.get(i).getId();
                if (selected.stream()
                        .anyMatch((licenseData) -> licenseData.getId() == licenseId)) {
                    // Selection indexes are view indexes, so with a sorter the model index i must
                    // be converted before it is added.
                    if (listTable.getRowSorter() != null) {
                        int row = listTable.getRowSorter().convertRowIndexToView(i);
                        selectionModel.addSelectionInterval(row, row);
                    } else {
                        selectionModel.addSelectionInterval(i, i);
                    }
                }
            }

            selectionModel.setValueIsAdjusting(false);
        }
    }
}
