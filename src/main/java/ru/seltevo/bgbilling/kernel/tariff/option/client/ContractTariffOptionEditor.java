/*
 * Displays a contract's tariff options in a "current" table and a "history" table, and offers
 * toolbar actions to activate, reactivate, deactivate and delete them through TariffOptionService.
 * Each action that changes data runs the "refresh" action afterwards, which reloads both tables
 * for the current moment. Activation uses the nested TariffOptionEditor dialog: group, option and
 * activation-mode combo boxes narrow one another, and a radio pair chooses between the mode's own
 * period and a user period. A plugin extension panel shares the standartActivation flag, the
 * button group and the period control with the dialog, so plugin code can take part in or replace
 * the standard activation call.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGControlPanelPluginControls;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ContractTariffOptionEditor extends BGUPanel {
    /**
     * Rows of the "Текущие" tab; reactivate and deactivate read their selection only from this
     * model, while delete reads from whichever tab is showing.
     */
    private ContractTariffOptionTableModel model = new ContractTariffOptionTableModel();
    /**
     * Rows of the "История" tab, filled only by the refresh action.
     */
    private ContractTariffOptionTableModel historyModel = new ContractTariffOptionTableModel();
    private JTabbedPane pane;
    /**
     * Mutable flag handed to the extension panel, both at construction and in doApply's
     * before-action hook; doApply reads it after that hook and calls the activation service only
     * while it is still true.
     */
    private AtomicBoolean standartActivation = new AtomicBoolean(true);

    private TariffOptionService tariffOptionService = null;

    public ContractTariffOptionEditor() {
        tryCall(() -> {
            build();
        });
    }

    protected void jbInit() throws Exception {

        // Single selection guarantees that getSelectedRow refers to exactly one option for the row
        // actions.
        BGUTable table = new BGUTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //компонуем галвную панель
        BGDialogToolBar toolBar = new BGDialogToolBar();
        BGSwingUtilites.buildToolBar(toolBar, this);
        toolBar.compact();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(table), new GridBagConstraints(
                0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 3, 3, 3), 0, 0));

        // Tab order matters: option.delete treats selected index 0 as the current table and any
        // other index as history.
        pane = new JTabbedPane();
        pane.add(panel, "Текущие");
        pane.add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(new BGUTable(historyModel))), "История");


        JPanel productPanel = new JPanel(new BorderLayout());
        productPanel.add(toolBar, BorderLayout.NORTH);
        productPanel.add(pane, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(productPanel, BorderLayout.CENTER);
    }

    public int getContractId() {
        return getContext().getContractId();
    }

    /**
     * Every service call in the panel and in the dialog goes through this accessor, which takes
     * the port from the client context.
     */
    private TariffOptionService getTariffOptionService() {
        return Optional.ofNullable(tariffOptionService)
                .orElse(tariffOptionService = getContext().getPort(TariffOptionService.class));
    }

    protected void initActions() {
        new BGActionRefresh(this, event -> {
            // One Date instance is used for both calls, so the current list and the history are
            // computed for the same moment.
            Date date = new Date();
            model.setData(getTariffOptionService().contractTariffOptionList(getContractId(), date));
            historyModel.setData(getTariffOptionService().contractTariffOptionHistory(getContractId(), date, false));
        }).setIcon(ClientUtils.getIcon("refresh"));

        new DefaultAction(this, "activate", "Активировать тарифную опцию", ClientUtils.getIcon("fugue/present--plus")) {
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Null data opens the dialog for a new activation rather than for editing an
                // existing option.
                new TariffOptionEditor("Активировать тарифную опцию", null).open();
            }
        };

        new DefaultAction(this, "reactivate", "Реактивировать тарифную опцию", ClientUtils.getIcon("fugue/present--arrow")) {
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ContractTariffOption option = model.getSelectedRow();

                // Reactivation proceeds only when the option has both an end time and a
                // deactivation time and the user confirms; otherwise the action does nothing and
                // shows no message.
                if (option == null) {
                    ClientUtils.showErrorMessageDialog("Выберите опцию!");
                } else if (option.getTimeTo() != null && option.getDeactivatedTime() != null &&
                        JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите реактивировать опцию?",
                                "Реактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    tryCall(() -> {
                        getTariffOptionService().contractTariffOptionReactivate(getContractId(), option.getId());
                        // Refresh runs after the service call inside the same lambda, so if
                        // reactivation throws, the tables are not reloaded.
                        performAction("refresh");
                    });
                }
            }
        };

        new DefaultAction(this, "deactivate", "Деактивировать тарифную опцию", ClientUtils.getIcon("fugue/present--minus")) {
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ContractTariffOption option = model.getSelectedRow();
                if (option == null) {
                    ClientUtils.showErrorMessageDialog("Выберите опцию!");
                } else if (option.getTimeTo() == null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        "Вы действительно хотите деактивировать опцию?",
                        "Деактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // This branch is reached only for an option with no end time, after
                    // confirmation; an option that already has an end time is ignored silently.
                    tryCall(() -> {
                        getTariffOptionService().contractTariffOptionDeactivate(getContractId(), option.getId());
                        performAction("refresh");
                    });
                }
            }
        };

        new DefaultAction(this, "option.delete", "Удалить тарифную опцию", ClientUtils.getIcon("item_delete")) {
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ContractTariffOption option;

                // Index 0 is the "Текущие" tab, so deletion works on the table the user is looking
                // at.
                if (pane.getSelectedIndex() == 0) {
                    option = model.getSelectedRow();
                } else {
                    option = historyModel.getSelectedRow();
                }

                if (option == null) {
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите опцию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                } else if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить опцию?",
                        "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    tryCall(() -> {
                        getTariffOptionService().contractTariffOptionDelete(getContractId(), option.getId(), false);
                        performAction("refresh");
                    });
                }
            }
        };
    }

    /**
     * Shared by both tables; each column is bound to a ContractTariffOption property by the name
     * given in addColumn.
     */
    class ContractTariffOptionTableModel extends BGTableModel<ContractTariffOption> {
        public ContractTariffOptionTableModel() {
            super(ContractTariffOptionTableModel.class.getName());
        }

        protected void initColumns() {
            addColumn("Название", -1, 150, -1, "optionTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 150, -1, "optionComment", false, HorizontalAlignmentTableCellRenderer.LEFT());
            // Activation and end times are shown with date and time to the second.
            addColumn("Время активации", 150, 150, 200, "timeFrom", false, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Время окончания", 150, 150, 200, "timeTo", false, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Стоимость активации", 180, 180, 180, "summa", true, DecimalTableCellRenderer.DEFAULT());
        }
    }

    /**
     * Activation dialog: picking a group filters the options, picking an option fills the modes,
     * and picking a mode is reported to the extension panel.
     */
    class TariffOptionEditor extends BGEditorDialog<TariffOption> {
        private BGControlPanelPluginControls extensionPanel;
        private BGUComboBox<KeyValue> optionGroupComboBox = new BGUComboBox<>();
        private BGUComboBox<TariffOption> optionComboBox = new BGUComboBox<>();
        private BGUComboBox<IdTitle> modeComboBox = new BGUComboBox<>();
        private JRadioButton autoMode = new JRadioButton("автоматически (задан в режиме активации)");
        private JRadioButton manualMode = new JRadioButton("пользовательский");
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
        private ButtonGroup buttonGroup = new ButtonGroup();


        private BGTextArea comment = new BGTextArea(3, 40);
        /**
         * Modes of the most recently chosen option, kept so reloadModeCombo can hand the full
         * TariffOptionActivateMode, not just its IdTitle, to the extension panel.
         */
        private List<TariffOptionActivateMode> activateModes;

        public TariffOptionEditor(String title, TariffOption data) {
            super(title, data);
        }

        public void doDialogPanel() {
            addFieldV("Группа:", optionGroupComboBox);

            addFieldV("Опция:", optionComboBox);

            addFieldV("Режим активации:", modeComboBox);

            addFieldV("Период:", getPeriodPanel());

            addFieldV("Комментарий:", BGSwingUtilites.wrapScrollPane(comment, 500, 60));

            tryCall(() -> {
                // The extension panel receives the contract id, the activation flag and holders of
                // the button group and period, so plugin code can read or change the same controls
                // the dialog uses.
                extensionPanel = new BGControlPanelPluginControls(ContractTariffOptionEditor.class.getName(), panel,
                        new Object[]{getContractId(), standartActivation,
                                new AtomicReference<>(buttonGroup), new AtomicReference<>(period)});

                panel.add(extensionPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 5, 0, 0), 0, 0));

                // The available options are loaded once per dialog; later group changes refilter
                // this list locally without another service call.
                List<TariffOption> list = getTariffOptionService().tariffOptionListAvailable(getContractId(), null, null,
                        false, false, false);

                List<KeyValue> groupItems = new ArrayList<>();
                // The "no selection" entry comes first, so the initial filter in selectGroup shows
                // options of every group.
                groupItems.add(BGUComboBox.NO_SELECT_KV);
                groupItems.addAll(
                        (ContractTariffOptionEditor.this.getContext()
                                .getWebService(DirectoryService.class))
                                .tariffOptionGroupList().stream()
                                .map(group -> new KeyValue().setKey(group.getId()).setValue(group.getTitle()))
                                .toList()
                );

                optionGroupComboBox.setData(groupItems);

                // Only SELECTED events refilter, so the DESELECTED event for the previous group
                // does not trigger a second pass.
                optionGroupComboBox.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        selectGroup(list);
                    }
                });

                // Initial fill; extensionPanel is already assigned at this point, so
                // reloadModeCombo also reports the first mode to it.
                selectGroup(list);
            });

            // These listeners are registered after the initial fill, which is why selectGroup
            // calls reloadModeCombo itself instead of relying on the combo's event.
            optionComboBox.addActionListener(e -> reloadModeCombo());

            // Forwards the selected IdTitle, whereas reloadModeCombo forwards the matching
            // TariffOptionActivateMode, so the extension panel receives both kinds of object.
            modeComboBox.addItemListener(e -> {
                if (extensionPanel != null)
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        extensionPanel.invokeSetData(new Object[]{modeComboBox.getSelectedItem()});
            });
        }

        /**
         * Builds the option list as enabled matches, then a separator, then disabled matches; with
         * A (enabled, group g1), B (disabled, g1) and C (enabled, g2), choosing g1 gives [A,
         * separator, B], and "no selection" gives [A, C, separator, B].
         */
        private void selectGroup(List<TariffOption> list) {
            List<TariffOption> result = new ArrayList<>();

            // The comparison on the option's group id is null-safe, so an option without a group
            // matches only when "no selection" is chosen.
            String groupKey = optionGroupComboBox.getSelectedItem().getKey();

            list.forEach(option -> {
                if (option.isEnable()
                        && (BGUComboBox.NO_SELECT_KV.getKey().equals(groupKey)
                        || Objects.equals(option.getGroupId(), groupKey)))
                    result.add(option);
            });

            List<TariffOption> disabledOptions = new ArrayList<>();
            list.forEach(option -> {
                if (!option.isEnable()
                        && (BGUComboBox.NO_SELECT_KV.getKey().equals(groupKey)
                        || Objects.equals(option.getGroupId(), groupKey)))
                    disabledOptions.add(option);

            });

            // disabled options are listed after a separator
            if (Utils.notEmptyCollection(disabledOptions)) {
                // The separator is a TariffOption carrying only a title, so it can be selected
                // like any other item.
                result.add(new TariffOption().setTitle(BGUComboBox.SEPARATOR.getGuiTitle()));

                result.addAll(disabledOptions);
            }

            optionComboBox.setData(result);
            // Reloads modes for whatever item setData left selected, keeping the mode combo
            // consistent with the new option list.
            reloadModeCombo();
        }

        private JPanel getPeriodPanel() {
            // The period control is editable only while the "manual" button is selected.
            ActionListener actionListener = e -> {
                period.setEnabled("manual".equals(buttonGroup.
                        getSelection().getActionCommand()));
            };

            // The "auto" and "manual" action commands are compared as strings both here and in
            // doApply, so they must stay identical.
            autoMode.setActionCommand("auto");
            autoMode.setSelected(true);
            autoMode.addActionListener(actionListener);
            buttonGroup.add(autoMode);

            manualMode.setActionCommand("manual");
            manualMode.addActionListener(actionListener);
            buttonGroup.add(manualMode);

            // Disabled at start because "auto" is preselected and no action event fires for that
            // initial selection.
            period.setEnabled(false);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

            panel.add(autoMode, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(manualMode, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(period, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            return panel;
        }

        @Override
        public boolean doApply() throws Exception {
            TariffOption option = optionComboBox.getSelectedItem();

            IdTitle mode = modeComboBox.getSelectedItem();

            if (option != null && mode != null) {
                // Without an extension panel activation always proceeds; with one, its
                // before-action hook must return true, and it receives standartActivation so it
                // can switch off the standard call.
                if (extensionPanel == null ||
                        extensionPanel.invokeBeforeAction(new Object[]{standartActivation})) {
                    tryCall(() -> {
                        if (standartActivation.get()) {
                            // In auto mode the period sent is null; only in manual mode is the
                            // user's period passed to the service.
                            Period optionPeriod =
                                    "auto".equals(buttonGroup.
                                            getSelection().getActionCommand()) ? null :
                                            period.getPeriod();

                            ContractTariffOptionData optionActivate = new ContractTariffOptionData()
                                    .setContractId(getContractId())
                                    .setOptionId(option.getId())
                                    .setModeId(mode.getId())
                                    .setPeriod(optionPeriod)
                                    .setComment(comment.getText());

                            getTariffOptionService().contractTariffOptionActivate(optionActivate);
                        }

                        // The contract tree update and table refresh run even when the extension
                        // turned standard activation off, as long as the hook returned true and
                        // nothing threw.
                        EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));

                        ContractTariffOptionEditor.this.performAction("refresh");
                    });

                }
            } else {
                ClientUtils.showErrorMessageDialog("Выберите опцию и режим активации!");
            }
            // Returns true in every branch, including the one that only shows the "select an
            // option and mode" error.
            return true;
        }

        /**
         * Each mode title gets its activation charge appended, for example mode "Monthly" with
         * charge 100 becomes "Monthly [стоимость активации: 100]".
         */
        private void reloadModeCombo() {
            TariffOption option = optionComboBox.getSelectedItem();
            // When no option is selected the mode combo keeps its previous items and activateModes
            // is not cleared.
            if (option != null) {
                activateModes = option.getActivateModeList();

                modeComboBox.setData(activateModes.stream()
                        .map(activateMode -> new IdTitle()
                                .setId(activateMode.getId())
                                .setTitle(activateMode.getTitle() + " [" + "стоимость активации: "
                                        + activateMode.getChargeSumma() + "]")).toList());
            }

            if (extensionPanel != null) {
                // With no mode selected the id falls back to 0, and the filter then yields null
                // unless a mode actually has id 0.
                int id = Optional.ofNullable(modeComboBox.getSelectedItem())
                        .map(mode -> mode.getId()).orElse(0);
                // activateModes still holds the previous option's list when nothing is selected,
                // and it is null if no option was ever selected while extensionPanel exists, in
                // which case the extension panel receives null.
                extensionPanel.invokeSetData(new Object[]{activateModes == null ? null : activateModes.stream()
                        .filter(activateMode -> activateMode.getId() == id)
                        .findFirst().orElse(null)});
            }
        }
    }
}
