/*
 * Contract editor sub-panel with two tabs. The first shows the contract's status periods as a
 * paged table or a colour chart, above a list of scheduled status-change tasks; the second shows
 * the change history. Switching tabs, paging and applying a status change all go through setData,
 * which loads only what the selected tab needs. The status list fetched once by setData is shared
 * with the task table model, which turns status ids into titles. The colour map built from the
 * loaded periods is shared by the chart and its info panel. A status change reads the control
 * panel, sends it through ClientStatusUtil, then reloads and publishes a contract tree update
 * event.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Period;

/**
 * Отображение статуса контракта.
 */
public class ContractSubPanel_Status extends ContractSubPanel {

    /**
     * Таблица со списком периодов.
     */
    private BGUTable statusTable = null;

    /**
     * Список статусов.
     */
    private List<Status> statusList = null;

    /**
     * Passed to statusTableModel.loadData together with panelPages on every reload of the period
     * table.
     */
    private JLabel recordCountLabel = new JLabel();

    private JTabbedPane tabbedPane = new JTabbedPane();
    private StatusChartPanel chart = new StatusChartPanel();
    private StatusLogPanel statusLogPanel = new StatusLogPanel();

    /**
     * Pager for the period table; its current page goes into the table parameters on each load,
     * and its handler reruns setData.
     */
    private BGControlPanelPages panelPages = new BGControlPanelPages();

    private StatusChartInfoPanel chartInfoPanel = new StatusChartInfoPanel();
    private StatusControlPanel statusControlPanel = new StatusControlPanel();
    /**
     * Period rows come from the "ContractStatus" data source; after each load the chart and info
     * panel are fed from these same rows.
     */
    private BGDataSourceTableModel statusTableModel = new BGDataSourceTableModel("ContractStatus");
    private StatusFutureTaskTableModel statusFutureTaskTableModel = new StatusFutureTaskTableModel();

    /**
     * Cached service port, read only through getContractStatusService.
     */
    private ContractStatusService contractStatusService = null;
    /**
     * Holds the four task filter toggles; the selected button's action command is the numeric task
     * status code used in every task list request, so setData, the mouse listener and the popup
     * all read getSelection() and need one button selected.
     */
    private ButtonGroup statusFilterButtonGroup = new ButtonGroup();


    /**
     * Конструктор панели просмотра статусов контракта.
     */
    public ContractSubPanel_Status() {
        jbInit();
    }

    private void jbInit() {

        tabbedPane.add(getStatusPanel(), "Статус");
        tabbedPane.add(statusLogPanel, "История изменений");
        // Any tab switch reloads through setData, which picks what to load from the newly selected
        // index: 0 loads the status tab, any other index refreshes the log.
        tabbedPane.addChangeListener(e -> setData());

        setLayout(new GridBagLayout());

        add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getStatusPanel() {
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, getStatusPeriodPanel(), getStatusFutureTaskPanel(), 600L);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(splitPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getStatusPeriodPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getStatusFilterPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        panel.add(getTableAndDiagramPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getTableAndDiagramPanel() {
        statusTable = new BGUTable(statusTableModel);

        // The chart reports a picked date as a "selectDate" property change carrying
        // StatusChartPanel.StatusData; other property names are ignored, and the data goes to the
        // info panel on the right.
        chart.addPropertyChangeListener(e -> Optional.ofNullable(e)
                .filter(a -> a.getPropertyName().equals("selectDate"))
                .map(a -> ((StatusChartPanel.StatusData) a.getNewValue()))
                .ifPresent(a -> chartInfoPanel.setStatusData(a)));


        JScrollPane scrollPane = new JScrollPane(chart);
        scrollPane.setBackground(Color.WHITE);

        JPanel chartPanel = new JPanel(new BorderLayout());
        chartPanel.add(scrollPane, BorderLayout.CENTER);
        chartPanel.add(chartInfoPanel, BorderLayout.EAST);

        CardLayout cardLayout = new CardLayout();
        JPanel cardPanel = new JPanel(cardLayout);
        cardPanel.add(new JScrollPane(statusTable), "table");
        cardPanel.add(chartPanel, "chart");

        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);
        // The card names "table" and "chart" must equal the action commands the TABLE and CHART
        // buttons send, because the listener passes the command straight to CardLayout.show.
        toolBar.setDefaultButtons(e -> cardLayout.show(cardPanel, e.getActionCommand()),
                BGDialogToolBar.ButtonData.TABLE,
                BGDialogToolBar.ButtonData.CHART
        );

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolBar, BorderLayout.WEST);
        panel.add(cardPanel, BorderLayout.CENTER);

        return panel;
    }

    private JPanel getStatusFilterPanel() {
        // Applying a status change first resets the pager to page 1, so the reload that
        // changeStatus triggers starts from the first page.
        statusControlPanel.addActionListener(e -> {
            panelPages.setPageIndex(1);
            changeStatus();
        });
        // Page navigation reloads through setData, which reads the current page back from
        // panelPages.
        panelPages.addToHandler(a -> setData());

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(statusControlPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 15), 0, 0));

        panel.add(panelPages, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        return panel;
    }

    private JPanel getStatusFutureTaskPanel() {
        BGUTable table = new BGUTable(statusFutureTaskTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {

                // The cancel menu is offered only while the Active filter ("1") is selected, on a
                // right click, and only when the clicked row is the already selected row, so the
                // popup's cancel acts on the row under the cursor.
                if ("1".equals(statusFilterButtonGroup.getSelection().getActionCommand())
                        && SwingUtilities.isRightMouseButton(e) && table.rowAtPoint(e.getPoint()) == statusFutureTaskTableModel.getSelectedRowIndex()) {
                    getPopupMenu().show(table, e.getX(), e.getY());
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getStatusFutureTaskTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));

        panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getStatusFutureTaskTopPanel() {

        // Shared by all four toggles: any click reloads this contract's task list with the code
        // parsed from the selected button's command, e.g. Executed sends "2" and so
        // getBGFutureTaskStatusByCode(2).
        ActionListener actionListener = e -> tryCall(() -> Async
                .ofWithTry(() -> statusFutureTaskTableModel.setData(
                        getContractStatusService().statusFutureTasks(BGEntityType.CONTRACT, getContractId(),
                                BGFutureTaskStatus.getBGFutureTaskStatusByCode(Utils.parseInt(statusFilterButtonGroup.getSelection()
                                        .getActionCommand()))))));

        JToggleButton activeButton = new JToggleButton("Активные");
        // Active starts selected, so the group has a selection before the first setData reads it.
        activeButton.setSelected(true);
        activeButton.setActionCommand("1");
        activeButton.addActionListener(actionListener);
        statusFilterButtonGroup.add(activeButton);

        JToggleButton executedButton = new JToggleButton("Выполненные");
        executedButton.setActionCommand("2");
        executedButton.addActionListener(actionListener);
        statusFilterButtonGroup.add(executedButton);

        JToggleButton cancelButton = new JToggleButton("Отменённые");
        cancelButton.setActionCommand("3");
        cancelButton.addActionListener(actionListener);
        statusFilterButtonGroup.add(cancelButton);

        JToggleButton allButton = new JToggleButton("Все");
        // All passes code 0 through the same lookup as the other three buttons.
        allButton.setActionCommand("0");
        allButton.addActionListener(actionListener);
        statusFilterButtonGroup.add(allButton);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new BGTitleLabel("Задачи на смену статуса:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
        panel.add(activeButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        panel.add(executedButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(cancelButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(allButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    @Override
    public void init(final ContractEditor pContractEditor) {
        super.init(pContractEditor);
    }

    /**
     * Загрузка данных в таблицу.
     */
    public void setData() {

        // The status list is fetched once, with false, and kept for the task table model to turn
        // status ids into titles; it is requested before any tab-specific load starts.
        if (statusList == null) {
            tryCall(() -> statusList = getContractStatusService().getStatusList(false));
        }

        if (tabbedPane.getSelectedIndex() == 0) {

            // On the status tab three loads are started, each in its own Async.ofWithTry call:
            // this list for the control panel, fetched with true on every reload, the task list,
            // and the period rows.
            Async.ofWithTry(() -> statusControlPanel.setStatusList(getContractStatusService().getStatusList(true)));


            Async.ofWithTry(() -> statusFutureTaskTableModel
                    .setData(getContractStatusService().statusFutureTasks(BGEntityType.CONTRACT, getContractId(),
                            BGFutureTaskStatus.getBGFutureTaskStatusByCode(Utils.parseInt(statusFilterButtonGroup.getSelection()
                                    .getActionCommand())))));

            Async.ofWithTry(() -> {

                // Sort is read from the table and the page from the pager, so the user's sorting
                // and paging carry over into each reload.
                BGUTableParams tableParams = new BGUTableParams(getContractId())
                        .setSort(statusTable.getSort())
                        .setPage(panelPages.getPage());

                statusTableModel.loadData(getKernelContext(), tableParams, panelPages, recordCountLabel);

                // The map is first used only to collect the distinct statusId values of the loaded
                // rows, a row without statusId counting as 0; the loop below overwrites every
                // value.
                Map<Integer, Color> statusColorMap = new HashMap<>();
                statusTableModel.getRows().stream().forEach(a -> statusColorMap.put(Utils.parseInt(a.optValue("statusId").orElse("0")), Color.WHITE));
                // Hues are spread evenly around the circle: with 3 distinct ids the step is 120
                // degrees. With no rows the float division gives infinity, but the loop then has
                // nothing to iterate.
                float hueIncrement = 360.0f / statusColorMap.size();
                float saturation = 0.9f;
                float brightness = 0.9f;

                int i = 0;
                float h;

                List<Integer> statusIds = new ArrayList<>(statusColorMap.keySet());
                // Sorting the ids makes the colours depend only on which ids are on the page, not
                // on the order of the rows.
                Collections.sort(statusIds);

                for (Integer statusId : statusIds) {
                    // Hues start at 90 and wrap once past 360: for 3 ids they are 90, 210 and 330;
                    // for 4 ids 90, 180, 270 and 360, the last giving hue 1.0, which HSB treats
                    // the same as 0.
                    h = i * hueIncrement + 90f;
                    h = h > 360f ? h - 360f : h;
                    statusColorMap.put(statusId, Color.getHSBColor(h / 360, saturation, brightness));
                    i++;
                }

                // Chart and info panel get the same rows and colour map, so a status has one
                // colour in both.
                chart.setData(statusTableModel.getRows(), statusColorMap);
                chartInfoPanel.setData(statusTableModel.getRows(), statusColorMap);

            });
        } else {
            // On the history tab only the log panel is refreshed; period and task data are left as
            // they are.
            statusLogPanel.performAction("refresh");
        }
    }

    private JPopupMenu getPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add("Отменить задачу")
                .addActionListener(e -> tryCall(() -> {
                    getContractStatusService()
                            .statusFutureTaskCancel(getContractId(), statusFutureTaskTableModel.getSelectedRow().getId());
                    Async.ofWithTry(() -> statusFutureTaskTableModel.setData(getContractStatusService()
                            .statusFutureTasks(BGEntityType.CONTRACT, getContractId(),
                                    BGFutureTaskStatus.getBGFutureTaskStatusByCode(Utils.parseInt(statusFilterButtonGroup.getSelection()
                                            .getActionCommand())))));
                }));
        return popupMenu;
    }

    /**
     * Смена статуса
     */
    private void changeStatus() {
        // A start date is required; without it an error dialog is shown and nothing is sent.
        if (this.statusControlPanel.getDateFrom() == null) {
            ClientUtils.showErrorMessageDialog("Укажите начало периода");
            return;
        }

        // Object id is 0 and the contract id is this panel's contract; status, dates and comment
        // come from the control panel.
        ContractStatus contractStatus = new ContractStatus()
                .setContractId(getContractId())
                .setObjectId(0)
                .setStatus(statusControlPanel.getStatusId())
                .setDateFrom(statusControlPanel.getDateFrom())
                .setDateTo(statusControlPanel.getDateTo())
                .setComment(statusControlPanel.getComment());
        // The server exchange, including any confirmation dialog, comes first; the reload and the
        // contract tree event for this module and contract follow even when the user declined the
        // confirmation.
        ClientStatusUtil.changeStatusOnServer(this, this.getContext(), contractStatus);
        setData();
        EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
    }

    private ContractStatusService getContractStatusService() {
        return Optional.ofNullable(contractStatusService)
                .orElse(contractStatusService = getWebService(ContractStatusService.class, 0));
    }


    /**
     * Модель статусных задач.
     */
    class StatusFutureTaskTableModel extends BGTableModel<BGFutureTask> {

        public StatusFutureTaskTableModel() {
            super(StatusFutureTaskTableModel.class.getName());
        }

        /**
         * The column identifiers are the keys getValueAt switches on; the id column and
         * "createTime" are not handled there and fall through to the base model.
         */
        protected void initColumns() {

            addColumnId();
            addColumn("Период", 180, 180, 180, "period", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Статус", 100, 150, 200, "status", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Статус задачи", 120, 120, 120, "taskStatus", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Создано", 200, 200, 200, "createTime", false, new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss"));
            addColumn("Создал", 100, 200, 250, "userName", false, HorizontalAlignmentTableCellRenderer.CENTER());

        }

        @Override
        public Object getValueAt(BGFutureTask val, int column) throws Exception {
            // Every cell parses the task's data JSON into a ContractStatus, from which the status
            // and period columns are taken.
            ContractStatus contractStatus = ContractStatus.fromJson(new JSONObject(val.getData()));
            Object o;
            switch (getIdentifier(column)) {
                case "status":
                    // Looks up the title in statusList loaded at the start of setData; an id not
                    // in the list, such as 7, shows as "#7".
                    o = statusList.stream().filter(a -> a.getId() == contractStatus.getStatus()).findFirst().map(a -> a.getGuiTitle()).orElse("#" + contractStatus.getStatus());
                    break;
                case "taskStatus":
                    o = val.getStatus().getTitle();
                    break;
                case "period":
                    o = new Period(contractStatus.getDateFrom(), contractStatus.getDateTo());
                    break;
                case "userName":
                    // User names come from the enclosing panel's getUserName, given the id of the
                    // user who created the task.
                    o = ContractSubPanel_Status.this.getUserName(val.getCreateUserId());
                    break;
                case "comment":
                    // The comment is read straight from the JSON; org.json's optString yields an
                    // empty string when the key is absent.
                    o = new JSONObject(val.getData()).optString("comment");
                    break;

                default:
                    o = super.getValueAt(val, column);
                    break;
            }
            return o;
        }
    }
}
