/*
 * Swing sub-panel that lists a contract's accounting periods in a paged, sortable table and lets
 * the user create, edit and delete them through ContractPeriodService. Events from the page
 * control, and each successful save or delete, call setData, which reloads the table model for the
 * current contract, sort and page. New and edit both open the dialog from getEditorDialog, which
 * checks the two dates and sends the bean to contractPeriodUpdate. Edit first fetches the selected
 * period again from the service by id. Delete asks for confirmation first.
 */
package ru.seltevo.bgbilling.kernel.contract.period.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGControlPanelDateWithTime;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.sorter.BGUTableRowSorterExt;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.bgbilling.kernel.contract.period.common.service.ContractPeriodService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.model.PeriodWithTime;

public class ContractSubPanel_Period extends ContractSubPanel
{
    /**
     * Created in getTablePanel during construction; setData reads its current sort, so it must
     * exist before any reload.
     */
    private BGUTable table = null;
    /**
     * Handed to the table model on every load together with the page control, so the model can
     * refresh it along with the rows.
     */
    private JLabel recordCount = new JLabel();

    private ContractPeriodService contractPeriodService = null;
    private BGControlPanelPages pages = new BGControlPanelPages();
    /**
     * Rows of this model are read back as ContractPeriod beans through getSelectRow in editItem
     * and deleteItem.
     */
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("ContractPeriod");

    public ContractSubPanel_Period()
    {
        tryCall(() -> jbInit());
    }

    private void jbInit() throws Exception
    {
        // gridy is bumped after each add, so the filter row lands in row 0 and the table in row 1;
        // only the table row has weighty 1 and takes spare height.
        int gridy = 0;
        this.setLayout(new GridBagLayout());
        this.add(getFilterPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.add(getTablePanel(), new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    private JPanel getFilterPanel()
    {
        // Every event from the page control triggers a full reload for the newly chosen page.
        pages.addToHandler(event -> this.setData());
        int gridx = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        // The label's cell gets weightx 1 and an EAST anchor, which pushes both the count and the
        // page control to the right edge.
        panel.add(this.recordCount, new GridBagConstraints(gridx++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(pages, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getTablePanel()
    {
        table = new BGUTable(tableModel);
        table.setRowSorter(new BGUTableRowSorterExt(tableModel, this));
        // Single selection, because editItem and deleteItem each act on exactly one selected row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double-click opens the same editor as the edit action for the row under
                // selection.
                if (e.getClickCount() == 2)
                {
                    editItem();
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    public void setData()
    {
        tryCall(() -> {
            // Parameters combine the contract id, the table's current sort and the page control's
            // current page, so a reload keeps what the user is looking at.
            BGUTableParams tableParams = new BGUTableParams().setContractId(this.getContractId()).setSort(this.table.getSort()).setPage(
                    this.pages.getPage());
            this.tableModel.loadData(this.getKernelContext(), tableParams, this.pages, this.recordCount);
        });
    }

    @Override
    public void newItem()
    {
        // Only the contract id is set before the editor opens; the period and the close-event flag
        // come from the dialog.
        ContractPeriod contractPeriod = new ContractPeriod();
        contractPeriod.setContractId(getContext().getContractId());
        getEditorDialog(contractPeriod).setVisible(true);
    }

    @Override
    public void editItem()
    {
        // Returns null when no row is selected, which the check below turns into an error message.
        ContractPeriod contractPeriod = tableModel.getSelectRow(ContractPeriod.class);
        if (contractPeriod == null) {
            ClientUtils.showErrorMessageDialog("Выберите период для редактирования");
            return;
        }
        // The bean is loaded again from the service by id instead of reusing the table row, so the
        // editor starts from the stored values.
        tryCall(() -> getEditorDialog(getContractPeriodService().contractPeriodGet(contractPeriod.getId())).setVisible(true));
    }

    @Override
    public void deleteItem() {
        tryCall(() -> {
            ContractPeriod contractPeriod = tableModel.getSelectRow(ContractPeriod.class);
            if (contractPeriod == null) {
                ClientUtils.showErrorMessageDialog("Выберите период для удаления");
                return;
            }
            tryCall(() -> {
                // Only OK deletes; Cancel or closing the dialog returns a different value and
                // leaves the period in place.
                if (JOptionPane.showConfirmDialog(BGClient.getFrame(),
                        "Вы уверены, что хотите удалить выбранный учетный период?",
                        "Подтверждение удаления учетного периода",
                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    getContractPeriodService().contractPeriodDelete(contractPeriod.getId());
                    // Reload so the deleted row disappears and the record count and pages match
                    // the server.
                    setData();
                }
            });
        });
    }

    /**
     * Builds the form, fills it from the bean and hooks the save logic onto the first option
     * button; the dialog is returned hidden and the caller shows it.
     */
    private JDialog getEditorDialog(ContractPeriod contractPeriod)
    {
        BGControlPanelDateWithTime periodFrom = new BGControlPanelDateWithTime();
        BGControlPanelDateWithTime periodTo = new BGControlPanelDateWithTime();
        JCheckBox generateCloseEvent = new JCheckBox("генерировать событие окончания периода");

        int gridy = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Начало периода: "), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(periodFrom, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        panel.add(new JLabel("Окончание периода: "), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(periodTo, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        panel.add(generateCloseEvent, new GridBagConstraints(0, gridy, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(Box.createGlue(), new GridBagConstraints(1, gridy++, 1, 3, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // A new bean can have no period yet; both date fields then start empty.
        PeriodWithTime period = contractPeriod.getPeriod();
        periodFrom.setDate(period != null ? period.getDateFrom() : null);
        periodTo.setDate(period != null ? period.getDateTo() : null);
        // The checkbox decides whether a close event is to be generated when the period ends.
        generateCloseEvent.setSelected(contractPeriod.isGenerateCloseEvent());

        BGOptionPane optionPane = new BGOptionPane(panel, "Редактор учетного периода");
        JDialog dialog = optionPane.getDialog();

        ((JButton) optionPane.getOptions()[0]).addActionListener(e -> {
            // Saving needs both dates; otherwise an error names whether one or both bounds are
            // missing, and the dialog stays open.
            if(periodFrom.getDate() != null && periodTo.getDate() != null) {
                // The end must be strictly after the start: equal times are rejected just like a
                // reversed range.
                if (periodTo.getDate().after(periodFrom.getDate())) {
                    PeriodWithTime periodWithTime = new PeriodWithTime();
                    periodWithTime.setLocalDateTimeFrom(TimeUtils.convertDateToLocalDateTime(periodFrom.getDate()));
                    periodWithTime.setLocalDateTimeTo(TimeUtils.convertDateToLocalDateTime(periodTo.getDate()));
                    contractPeriod.setPeriod(periodWithTime);
                    contractPeriod.setGenerateCloseEvent(generateCloseEvent.isSelected());
                    // If contractPeriodUpdate throws, the lines after it do not run, so the dialog
                    // stays open with the entered values for correction.
                    tryCall(() -> {
                        this.getContractPeriodService().contractPeriodUpdate(contractPeriod);
                        dialog.setVisible(false);
                        // The table is reloaded before the dialog is disposed, so the saved period
                        // shows up at once.
                        setData();
                        dialog.dispose();
                    });
                } else {
                    JOptionPane.showMessageDialog(BGClient.getFrame(), "Время окончания учетного периода указано ДО времени его начала!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // The message is built from a stem plus a plural or singular ending, depending on
                // whether both dates or only one is empty.
                String message = "Не заполнен";
                if (periodFrom.getDate() == null && periodTo.getDate() == null) {
                    message += "ы обе границы";
                } else {
                    message += "а одна из границ";
                }
                message += " периода";
                JOptionPane.showMessageDialog(BGClient.getFrame(), message, "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
    });
        return dialog;
    }

    private ContractPeriodService getContractPeriodService()
    {
        // Returns the service port taken from the context and also stores it in the field.
        return Optional.ofNullable(contractPeriodService).orElse(contractPeriodService = getContext().getPort(ContractPeriodService.class));
    }
}
