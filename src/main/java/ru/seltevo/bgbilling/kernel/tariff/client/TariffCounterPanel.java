/*
 * Shows a contract tariff's counters in a table that can be narrowed by counter scope and by
 * whether a value was redefined. showTariffCounters fetches the counters on a background task,
 * plus the module list while none is cached. It passes both to applyLoaded, which swaps them in on
 * the Swing event thread and reruns doFilterTariffCounters. The filter reads the full counter
 * list, the selected toggle's action command and the checkbox, then gives the table model a new
 * list of matching rows. The model turns module ids into names from the cached module list, and
 * the value renderer bolds redefined rows.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingRunnable;

public class TariffCounterPanel extends BGUPanel
{
    /**
     * Holds the four scope toggles; the "any" button starts selected, which gives
     * doFilterTariffCounters a selection to read.
     */
    private ButtonGroup filterAccessories = new ButtonGroup();

    private JCheckBox onlyRedefined = new JCheckBox("только переопределенные значения");

    /**
     * Its rows are the filtered subset, not the full counter list.
     */
    private TariffCounterTableModel counterTableModel = new TariffCounterTableModel();

    /**
     * Full, unfiltered counters of the current contract tariff; applyLoaded replaces the
     * reference, while a non-positive tariff id clears it in place.
     */
    private List<ContractTariffCounter> contractTariffCounters = new ArrayList<>();

    /**
     * Null until the first load that returns modules; after that it is kept and not fetched again.
     */
    private List<BGModule> modules;

    /**
     * Bumped on every showTariffCounters call; a background load applies its result only if it is
     * still the latest.
     */
    private int loadGeneration;

    protected void jbInit() throws Exception
    {
        FontUIResource font = (FontUIResource) UIManager.get("Table.font");

        BGUTable table = new BGUTable(counterTableModel);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoRowHeight(true);
        // Same font name and style as the look-and-feel table font, two points larger, e.g. 12
        // becomes 14.
        table.setFont(new FontUIResource(new Font(font.getName(), font.getStyle(), font.getSize() + 2)));

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {}
        });

        this.setLayout(new GridBagLayout());

        // The filter bar sits in row 0 at its natural size; the table goes in the next row and
        // takes all extra space through weights 1 and fill BOTH.
        this.add(getTariffVariableTopPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        this.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
    }

    /**
     * Панель с кнопками фильтрации таблицы счетчиков
     */
    private JPanel getTariffVariableTopPanel()
    {
        // Every scope toggle shares this listener, so any scope change rebuilds the table rows.
        ActionListener actionListener = e -> doFilterTariffCounters();

        // The literal command "any" is what doFilterTariffCounters matches; the typed buttons use
        // their enum constant names as commands.
        FilterTypeButton anyButton = new FilterTypeButton("Любая", "any", actionListener, filterAccessories, true);
        FilterTypeButton contractButton = new FilterTypeButton(TariffCounterType.CONTRACT, actionListener, filterAccessories);
        FilterTypeButton accountButton = new FilterTypeButton(TariffCounterType.ACCOUNT, actionListener, filterAccessories);
        FilterTypeButton counterButton = new FilterTypeButton(TariffCounterType.COUNTER, actionListener, filterAccessories);

        // A change listener fires on every button model change, such as rollover and press, so
        // filtering can run several times per click; each run rebuilds from scratch.
        onlyRedefined.addChangeListener(e -> doFilterTariffCounters());

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Область счетчика:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(anyButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panel.add(contractButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(accountButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(counterButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The 30-pixel left inset separates the checkbox from the toggle group.
        panel.add(onlyRedefined, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Runs from the filter listeners and from applyLoaded's event-thread task, rebuilding the
     * visible rows from contractTariffCounters each time.
     */
    public void doFilterTariffCounters()
    {
        List<ContractTariffCounter> data = new ArrayList<>();

        String access = filterAccessories.getSelection().getActionCommand();

        for (ContractTariffCounter contractTariffCounter : contractTariffCounters)
        {
            // A counter passes the scope test if "any" is chosen or its type matches the selected
            // command; e.g. command "ACCOUNT" keeps only ACCOUNT counters.
            boolean add = "any".equals(access)
                    || TariffCounterType.CONTRACT.name().equals(access) && contractTariffCounter.getCounterType() == TariffCounterType.CONTRACT
                    || TariffCounterType.ACCOUNT.name().equals(access) && contractTariffCounter.getCounterType() == TariffCounterType.ACCOUNT
                    || TariffCounterType.COUNTER.name().equals(access) && contractTariffCounter.getCounterType() == TariffCounterType.COUNTER;

            // The redefined test only matters when the checkbox is ticked; then only counters
            // whose isRedefined is true stay.
            add = add && (!onlyRedefined.isSelected() || onlyRedefined.isSelected() && contractTariffCounter.isRedefined());

            if (add)
                data.add(contractTariffCounter);
        }

        counterTableModel.setData(data);
    }

    public void showTariffCounters(int contractTariffId)
    {
        // The generation is raised before branching, so a non-positive id also voids a pending
        // load: a load for tariff 5 started at generation 3 is dropped if a call with 0 moves it
        // to 4.
        final int generation = ++loadGeneration;
        if (contractTariffId > 0)
        {
            Async.of((ThrowingRunnable) () -> {
                List<ContractTariffCounter> loaded = null;
                List<BGModule> loadedModules = null;
                try
                {
                    // Loads into new lists; the list reference is replaced later instead of
                    // mutated, so the filter sees either the old or the new list whole.
                    loaded = getWebService(ContractTariffService.class, 0).contractTariffCounters(contractTariffId);
                    // Module names are fetched only while none are cached.
                    if (modules == null)
                        loadedModules = getContext().getWebService(ModuleService.class, 0).moduleList();
                }
                catch (Exception ex)
                {
                    // The return still runs the finally block, so applyLoaded gets null for
                    // whatever was not loaded and keeps the previous list for it.
                    ClientUtils.showErrorMessageDialog(ex);
                    return;
                }
                finally
                {
                    // Runs on success and on failure alike, so the table is refiltered either way.
                    applyLoaded(generation, loaded, loadedModules);
                }
            });
        }
        else
        {
            // No tariff: the table is emptied right away on the calling thread, with no background
            // fetch.
            contractTariffCounters.clear();
            doFilterTariffCounters();
        }
    }

    private void applyLoaded(int generation, List<ContractTariffCounter> loaded, List<BGModule> loadedModules)
    {
        // The field writes and the table update happen on the event thread, where the filter and
        // renderer also read these fields.
        SwingUtilities.invokeLater(() -> {
            // Only the latest showTariffCounters call may apply its result, whatever order the
            // loads finish in.
            if (generation != loadGeneration)
                return;
            if (loaded != null)
                contractTariffCounters = loaded;
            // A list that is already cached is kept, even when a later load also fetched one.
            if (modules == null && loadedModules != null)
                modules = loadedModules;
            doFilterTariffCounters();
        });
    }

    protected void initActions()
    {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {});
    }

    class TariffCounterTableModel extends BGTableModel<ContractTariffCounter>
    {
        public TariffCounterTableModel()
        {
            super(TariffCounterTableModel.class.getName());
        }

        /**
         * Identifiers name the values shown per column; moduleId is resolved by getValue below,
         * the rest by the base model.
         */
        protected void initColumns()
        {
            addColumn("Модуль", 250, 250, 250, "moduleId", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("ID диапазона", 200, 200, 200, "tariffNodeKey", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Название", 300, 400, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Область счетчика", 150, 150, 150, "counterType", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("ID счетчика", 100, 100, 100, "entityId", true, new ValueTableCellRenderer());
            addColumn("Значение(объем)", 200, 250, -1, "value", true, new ValueTableCellRenderer());
        }

        @Override
        public Object getValue(ContractTariffCounter val, int column) throws Exception
        {
            final String identifier = getIdentifier(column);

            // Linear search of the cached modules by id, e.g. id 3 named "Inet" shows "Inet [#3]"
            // and an unknown id 7 shows "??? [#7]"; it expects modules to be set when rows are
            // shown.
            if ("moduleId".equals(identifier))
            {
                return modules.stream()
                        .filter(module -> module.getId() == val.getModuleId())
                        .findFirst()
                        .map(module -> module.getName() + " [#" + module.getId() + "]")
                        .orElse("??? [#" + val.getModuleId() + "]");
            }

            return super.getValue(val, column);
        }
    }

    class ValueTableCellRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The counter is looked up by the renderer's row index in the model's rows to decide
            // the font.
            ContractTariffCounter contractTariffCounter = counterTableModel.getRows().get(row);

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // A 1-pixel top and bottom, 3-pixel side padding is set on every render, because the
            // superclass call resets the border.
            setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
            setFont(contractTariffCounter.isRedefined() ? table.getFont().deriveFont(Font.BOLD) : table.getFont());

            return this;
        }
    }

    class FilterTypeButton extends JToggleButton
    {
        FilterTypeButton(TariffCounterType tariffCounterType, ActionListener actionListener, ButtonGroup buttonGroup)
        {
            // The enum's title labels the button and its name() becomes the command compared in
            // doFilterTariffCounters.
            this(tariffCounterType.getTitle(), tariffCounterType.name(), actionListener, buttonGroup, false);
        }

        FilterTypeButton(String title, String actionCommand, ActionListener actionListener, ButtonGroup buttonGroup, boolean selected)
        {
            super(title, selected);

            setActionCommand(actionCommand);

            addActionListener(actionListener);

            // Joining the group after the selected state is set lets the initially selected button
            // become the group's selection.
            buttonGroup.add(this);
        }
    }
}
