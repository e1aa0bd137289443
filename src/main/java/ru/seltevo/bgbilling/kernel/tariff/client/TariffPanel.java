/*
 * Builds a Swing tab for browsing and editing tariff plans. A filter column (title mask, used
 * flag, modules, labels) sits beside a paged, sortable table filled from a ListTariffPlans
 * request, and a second tab holds global variables. Filter changes reset paging and reload, while
 * page switches and header sorts reload through the same request path; the inner model turns the
 * response's item elements into TariffPlanData rows. Editing commands are forwarded by name to a
 * TariffPanelEditor, which is also consulted when the tab loses focus or closes so that pending
 * tree changes can be pushed to server applications.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.RowSorterEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanData;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;

public class TariffPanel
    extends BGTabPanel
{
    /**
     * Card name under which the table panel is registered in rightPanel and brought forward by
     * showTariffTable.
     */
    private static final String TARIFF_LIST = "list";
    public static final String TAB_ID = "newTariffPlanEditor";

    private JTabbedPane tabbedPane;

    /**
     * The instance made in the constructor is replaced in jbInit by one that carries the reload
     * listener, and the layout uses that second instance.
     */
    JComboBox<ComboBoxItem> usedFilterComboBox;
    private JButton copyTariff;
    private BGTextField titleText;
    private BGControlPanelPages pages;
    private BGControlPanelListSelect tariffModuleList;
    private CardLayout cardLayout;
    private JPanel rightPanel;
    private JLabel countLabel;
    /**
     * Shared by the list table and setData; it must exist before getTariffListPanel wraps it in a
     * BGUTable.
     */
    TariffPlanModel tariffModel;
    TariffLabelPanel labelPanel;
    /**
     * Created in jbInit; it receives the new/copy/edit/delete commands and supplies the need-flush
     * state read on tab switch and on closing.
     */
    TariffPanelEditor tariffPanelEditor;

    public TariffPanel()
    {
        super(TAB_ID, "Редактор тарифных планов");

        // Controls are created before jbInit because the layout code adds and wires these same
        // instances.
        usedFilterComboBox = new JComboBox<>();
        copyTariff = new JButton(ClientUtils.getIcon("copy"));
        titleText = new BGTextField();
        pages = new BGControlPanelPages();
        tariffModuleList = new BGControlPanelListSelect();
        cardLayout = new CardLayout();
        rightPanel = new JPanel(cardLayout);
        countLabel = new JLabel();
        tariffModel = new TariffPlanModel();
        tabbedPane = new JTabbedPane();

        // Module name sent with every request built in setData.
        module = "tariff";
        // Layout must come before the first load, because setData reads labelPanel and
        // usedFilterComboBox, which are only ready after jbInit.
        tryCall(() -> jbInit());
        trySetData();

        copyTariff.setMargin(new Insets(2,2,2,2));
        copyTariff.addActionListener(e -> copyItem());

        // Registered on the main frame's tab pane, which outlives this panel; the listener holds
        // the panel weakly so this registration alone does not keep a closed panel reachable.
        BGClientBase.getFrame().getTabbedPane().addChangeListener(new TabListener(this));
    }

    /**
     * Watches the frame's tabs and, when the user leaves this panel with unflushed tariff tree
     * changes, asks whether to flush, letting the user cancel the switch.
     */
    static class TabListener implements ChangeListener
    {
        private WeakReference<TariffPanel> ref;
        /**
         * True if this panel was the selected frame tab at the last handled event; the prompt
         * fires only on the change from selected to not selected.
         */
        private boolean selected;

        public TabListener(TariffPanel panel)
        {
            ref = new WeakReference<>(panel);
        }

        @Override
        public void stateChanged(ChangeEvent e)
        {
            // Deferred to the event queue so the frame's selected index has settled before it is
            // compared.
            SwingUtilities.invokeLater(() -> stateChanged());
        }

        public void stateChanged()
        {
            TariffPanel panel = ref.get();
            // The panel has been collected, so nothing is left to watch and the listener
            // unregisters itself.
            if(panel == null)
            {
                BGClientBase.getFrame().getTabbedPane().removeChangeListener(this);
                return;
            }

            int index = BGClientBase.getFrame().getTabbedPane().indexOfComponent(panel);
            // A panel that is neither shown in the tab pane nor in the frame's tab list has been
            // closed, so the listener removes itself.
            if(index < 0 && !BGClientBase.getFrame().getTabbedPane().getTabList().contains(panel))
            {
                BGClientBase.getFrame().getTabbedPane().removeChangeListener(this);
                return;
            }

            if(index == BGClientBase.getFrame().getTabbedPane().getSelectedIndex())
            {
                selected = true;
            }
            else if(selected)
            {
                selected = false;

                // Example: after editing the tree, switching to another tab turns selected from
                // true to false and shows the dialog; with no pending changes it returns silently.
                if(!panel.tariffPanelEditor.isNeedFlush())
                    return;

                int result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Тарифное дерево было изменено. Оповестить серверные приложения об изменениях?", "Предупреждение", JOptionPane.YES_NO_CANCEL_OPTION);
                switch (result)
                {
                    case JOptionPane.YES_OPTION :
                        panel.tariffPanelEditor.flush.perform();
                        break;
                    case JOptionPane.NO_OPTION :
                        break;
                    // Cancel, or closing the dialog, reselects this panel's tab; the change event
                    // that follows sets selected back to true.
                    default:
                        // отменяем переключение назад
                        BGClientBase.getFrame().getTabbedPane().setSelectedIndex(index);
                }
            }
        }
    }

    @Override
    public boolean onClosing()
    {
        // The user is asked only when the editor form is on screen and reports pending changes.
        // YES falls through into default, so it flushes first, and closing is always allowed.
        if(this.tariffPanelEditor.isShowing() && this.tariffPanelEditor.isNeedFlush())
        {
            int result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Тарифное дерево было изменено. Оповестить серверные приложения об изменениях?", "Предупреждение",
                JOptionPane.YES_NO_OPTION);

            switch (result)
            {
                case JOptionPane.YES_OPTION :
                    this.tariffPanelEditor.flush.perform();
                default :
                    return true;
            }
        }

        return true;
    }

    private void jbInit() throws Exception
    {
        init = false;

        labelPanel = new TariffLabelPanel(this);
        // The label tree is built before the filter panel that embeds it and before setData reads
        // its selected ids.
        labelPanel.setLabelTreeData();

        // The number in the chosen item is what setData puts into the showUsed attribute.
        ComboBoxItem[] items =  {
            new ComboBoxItem(2, "не учитывать"),
            new ComboBoxItem(1, "установлен"),
            new ComboBoxItem(0, "не установлен")
        };
        usedFilterComboBox = new JComboBox<ComboBoxItem>(items)
        {
            {
                // Any change of the used flag goes back to the first page and reloads.
                addActionListener(e -> {
                    initPages();
                    trySetData();
                });
            }
        };

        // rightPanel holds the table as a card; showTariffTable switches back to it after each
        // load.
        rightPanel.add( getTariffListPanel(), TARIFF_LIST);

        tariffPanelEditor = new TariffPanelEditor(this);

        // The filter/list split, with its divider at 400, is registered as the "table" form next
        // to the tariffPanelEditor form.
        BGEditor editor = new BGEditor("table");
        {
            editor.addForm(new BGSplitPaneNoBorder(1, getFilterPanel(), rightPanel, 400), "table");
            editor.addForm(tariffPanelEditor);
        }

        // The variables panel gets the TariffService port through a supplier, so the lookup runs
        // only when the panel calls it.
        final TariffVarsPanel tariffVarsPanel = new TariffVarsPanel(getKernelContext(),
            () -> getContext().getPort(TariffService.class));
        tabbedPane.add(editor, "Тарифы");
        tabbedPane.add(tariffVarsPanel, "Переменные (глобальные)");

        // Index 1 is the variables tab. Its data is loaded each time that tab is selected, not at
        // construction.
        tabbedPane.addChangeListener(e -> {
            if (tabbedPane.getSelectedIndex()==1) {
                tariffVarsPanel.loadTariffVars();
            }
        });

        setLayout(new GridBagLayout());
        add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getTariffListPanel()
    {
        BGUTable tariffTable = new BGUTable(tariffModel);
        tariffTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tariffTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                // A double left click opens the selected plan in the editor, as editItem does;
                // clicks are ignored while the table is disabled.
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2)
                {
                    if(!tariffTable.isEnabled())
                        return;
                    tariffPanelEditor.performAction("edit");
                }
            }
        });

        tariffTable.getRowSorter().addRowSorterListener(e ->
            tryCall(() -> {
                // When a header click changes the sort order, paging restarts at page 1 and the
                // list reloads with the table's sort keys. This is the only call in the class that
                // passes a non-null sort.
                if(e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED)
                {
                    pages.setPageIndex(1);
                    setData(tariffTable.getSort());
                }
            }));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Тарифные планы "));
        // Header row: copy button on the left, then the record count and the page controls on the
        // right; the table below spans all three columns.
        panel.add(copyTariff, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 3, 5, 3), 0, 0));
        panel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 5, 5, 15), 0, 0));
        panel.add(pages, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 5, 3), 0, 0));

        panel.add(new JScrollPane(tariffTable), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
        return panel;
    }

    private JPanel getFilterPanel()
    {
        titleText.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent event)
            {
                // Enter applies the title mask starting from the first page.
                if (event.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    initPages();
                    trySetData();
                }
                else
                {
                    super.keyTyped(event);
                }
            }
        });

        initPages();

        // Page navigation reloads with the current filters and keeps the chosen page.
        pages.addToHandler(e ->
        {
            trySetData();
        });

        // Minimum and preferred sizes both set to 100x200 so the module list keeps that size
        // inside the filter column.
        Dimension dimension = new Dimension(100, 200);
        tariffModuleList.setMinimumSize(dimension);
        tariffModuleList.setPreferredSize(dimension);

        tariffModuleList.addPropertyChangeListener(e ->
        {
            // Reloads only on "itemChange" events, and only while the list is enabled.
            if("itemChange".equals(e.getPropertyName()) && tariffModuleList.isEnabled())
            {
                initPages();
                trySetData();
            }
        });

        // y advances once per row; the used-flag label and its combo box share a row, so y is
        // incremented only on the combo box.
        int y = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Фильтр "));
        panel.add(new JLabel("Название тарифа:"), new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 3, 3, 3), 0, 0));
        panel.add(titleText, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 3, 5, 3), 0, 0));

        panel.add(new JLabel("Флаг \"используется\":"), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 3, 5, 3), 0, 0));
        panel.add(usedFilterComboBox, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));

        panel.add(new JLabel("Модули:"), new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 3, 3, 3), 0, 0));
        panel.add(tariffModuleList, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        // The label tree takes the remaining vertical space of the filter column (weighty 1.0).
        panel.add(labelPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

        return panel;
    }

    private void setData(String[] sort)
        throws Exception
    {
        // All filters go into one ListTariffPlans request. The page position comes from pages, and
        // sort stays null unless a header sort supplied keys.
        Request request = new Request()
            .setModule(module)
            .setAction("ListTariffPlans")
            .setPage(pages)
                .setAttribute("showUsed", ((ComboBoxItem)usedFilterComboBox.getSelectedItem()).getObject().toString())
                .setAttribute("moduleId", tariffModuleList.getListValues())
                .setAttribute("labelIds", Utils.toString(labelPanel.filterLabelTree.getSelectedIds()))
                .setAttribute("titleMask", titleText.getText())
                .setAttribute("contractCount", "true")
                .setAttribute("sort", Optional.ofNullable(sort).map(s -> Utils.toString(Arrays.asList(s))).orElse(null));

        tryCall(() -> {
            Document doc = getDocument(request);

            // Rows, page info and the record count are updated only when the status check passes;
            // otherwise the previous rows stay in the table.
            if(ClientUtils.checkStatus(doc))
            {
                Element tariffPlans = XMLUtils.selectElement(doc, "//tariffPlans");
                tariffModel.setData(XMLUtils.selectElements(tariffPlans, ".//item"));

                pages.setPageInfo(tariffPlans);
                countLabel.setText("Всего записей: " + tariffPlans.getAttribute("recordCount"));
            }

            // Module choices are fetched from TariffService only while the list is still empty, so
            // normally just on the first load.
            if(tariffModuleList.getList().getModel().getSize() == 0)
            {
                tariffModuleList.getList().setData(getContext().getWebService(TariffService.class)
                    .tariffModulesList().stream()
                    .map(name -> new BGUListItem(name))
                    .toList());
            }

            // This runs whatever the status, so the list card is shown after every load attempt.
            showTariffTable();
        });
    }

    @Override
    public void setData()
        throws Exception
    {
        // Loads using only the filters and paging, with no sort keys.
        setData(null);
    }

    /**
     * Resets the page control; every filter change calls this before reloading so results start
     * from the first page.
     */
    public void initPages()
    {
        pages.init();
    }

    private void showTariffTable()
    {
        cardLayout.show(rightPanel, TARIFF_LIST);
    }

    /**
     * Table model that turns each item element of the tariffPlans response into a TariffPlanData
     * row shown in six columns.
     */
    class TariffPlanModel
        extends BGTableModel<TariffPlanData>
    {
        private static final String FIELD_ID = "id";
        private static final String FIELD_TITLE = "title";
        private static final String FIELD_COMMENT = "comment";
        private static final String FIELD_COUNT_CHILD = "countChild";
        private static final String FIELD_COUNT_ACTIVE = "countActive";
        private static final String FIELD_COUNT_ALL = "countAll";

        public TariffPlanModel()
        {
            super("tariffPlan");
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            // The title column uses a left-aligned renderer and the three count columns use an
            // integer renderer.
            addColumn("Название", -1, 400, -1, FIELD_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 500, -1, FIELD_COMMENT);
            addColumn("Наследовано ТП", -1, 100, -1, FIELD_COUNT_CHILD, true, DecimalTableCellRenderer.INTEGER());
            addColumn("Договоров (активных)", -1, 100, -1, FIELD_COUNT_ACTIVE, true, DecimalTableCellRenderer.INTEGER());
            addColumn("Договоров (всего)", -1, 100, -1, FIELD_COUNT_ALL, true, DecimalTableCellRenderer.INTEGER());
        }

        public void setData(Iterable<Element> rowsElement)
        {
            List<TariffPlanData> data = new ArrayList<TariffPlanData>();
            for(Element item : rowsElement)
            {
                TariffPlanData tariffPlan = new TariffPlanData();
                // -1 is passed to Utils.parseInt as the default for the id and 0 for each count.
                tariffPlan.setId(Utils.parseInt(item.getAttribute(FIELD_ID), -1));
                tariffPlan.setTitle(item.getAttribute(FIELD_TITLE));
                tariffPlan.setCountChild(Utils.parseInt(item.getAttribute(FIELD_COUNT_CHILD), 0));
                tariffPlan.setCountActive(Utils.parseInt(item.getAttribute(FIELD_COUNT_ACTIVE), 0));
                tariffPlan.setCountAll(Utils.parseInt(item.getAttribute(FIELD_COUNT_ALL), 0));
                tariffPlan.setComment(item.getAttribute(FIELD_COMMENT));
                data.add(tariffPlan);
            }

            // The whole parsed list is handed to the base model in a single call.
            setData(data, true);
        }
    }

    /**
     * These methods only forward a command name to tariffPanelEditor; the copy button is wired to
     * copyItem.
     */
    public void newItem()
    {
        tariffPanelEditor.performAction("new");
    }

    public void copyItem()
    {
        tariffPanelEditor.performAction("copy");
    }

    public void editItem()
    {
        tariffPanelEditor.performAction("edit");
    }

    public void deleteItem()
    {
        tariffPanelEditor.performAction("delete");
    }

    /**
     * The port is looked up from the context on every call rather than cached.
     */
    public ContractLabelService getContractLabelService()
    {
        return getContext().getPort(ContractLabelService.class);
    }
}
