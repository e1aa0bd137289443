/*
 * Shows a contract's personal tariffs in a table and lets the user refresh, add, edit and delete
 * them, or open the tariff tree of the selected row. A CardLayout swaps between the table card and
 * the tree card, and every one of the four actions checks that the table card is visible before
 * doing anything. Data comes from ContractTariffService for the current context's contract id into
 * tableModel, whose selected row drives edit, delete and the tree view. The inner editor dialog
 * writes its fields back into the bean, sends it with personalTariffUpdate and then triggers the
 * panel's "refresh" action, the same path delete uses.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelDateNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.TryClientReturn;
import ru.seltevo.common.model.Period;

/**
 * Персональный тариф  по договору,
 * таблица данных и редактор конфигурации тарифа
 *
 */
public class ContractPersonalTariff extends BGUPanel
{
    /**
     * Менеджер компоновки представлений
     */
    private CardLayout cardLayout = new CardLayout();

    /**
     * Модель данных таблицы списка тарифных планов по контракту
     * {@link BGTableModel}
     */
    private PersonalTariffTableModel tableModel = new PersonalTariffTableModel();

    /** Дерево */
    private TariffTree tariffTree = new TariffTree();

    /** Панель таблицы */
    private JPanel tablePanel = new JPanel(new GridBagLayout());

    /** Панель дерева */
    private JPanel treePanel = new JPanel(new GridBagLayout());

    /**
     * Создается на форме:
     * <p> - BGUTable
     * <p> - кнопка открытия дерева выбранного тарифа
     * JScrollPane JButton showTree
     * <p> - кнопка закрытия дерева
     * JButton showTable
     *
     */
    @Override
    protected void jbInit() throws Exception
    {
        // The table is bound to tableModel, so the selection read by openTree and by the edit and
        // delete actions is this table's selection.
        BGUTable table = new BGUTable(tableModel);

        JButton showTree = new JButton("Открыть дерево");
        showTree.addActionListener(e -> openTree());

        // The scroll pane gets weighty 1 and fills both ways, while the button row below has
        // weighty 0, so the table takes all spare height and the button keeps its own height.
        tablePanel.add(new JScrollPane(table),
                new GridBagConstraints(0, 0, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        tablePanel.add(showTree,
                new GridBagConstraints(0, 1, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

        JButton showTable = new JButton("Закрыть дерево");
        showTable.addActionListener(e -> openTable());

        // The tree card repeats the table card's layout: content in row 0 takes the space, the
        // close button sits in row 1.
        treePanel.add(tariffTree.getViewable(),
                new GridBagConstraints(0, 0, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 3, 3, 3), 0, 0));

        treePanel.add(showTable,
                new GridBagConstraints(0, 1, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));

        // Cards are registered as "table" and "tree"; these names must match the strings passed to
        // cardLayout.show in openTree and openTable.
        setLayout(cardLayout);

        add(tablePanel, "table");
        add(treePanel, "tree");

        // The table card is shown first, which is the only card in which the actions below do
        // anything.
        cardLayout.show(this, "table");

        // Ties the table to this panel's "edit" action, so that name must stay registered in
        // initActions.
        BGSwingUtilites.handleEdit(table, this, "edit");
    }

    /**
     * Создание операций действий над строками таблицы
     * {@link BGActionRefresh}
     * {@link BGActionNew}
     * {@link BGActionEdit}
     * {@link BGActionDelete}
     *
     */
    @Override
    protected void initActions()
    {
        // Refresh replaces the whole table content with the list the service returns for the
        // current contract; the dialog and the delete action reuse it through
        // performAction("refresh") after saving.
        new BGActionRefresh(this, e ->
        {
            if (tablePanel.isVisible())
            {
                tryCall(() -> tableModel.setData(getContext().<ContractTariffService>getWebService(ContractTariffService.class)
                        .personalTariffList(getContext().getContractId())));
            }
        })
                .setIcon(ClientUtils.getIcon("refresh"));

        new BGActionNew(this, e ->
        {
            if (tablePanel.isVisible())
            {
                // A new tariff starts with the contract id and the current moment as its start
                // date; date2 is left unset, and nothing reaches the server until the dialog is
                // applied.
                PersonalTariff personalTariff = new PersonalTariff();
                personalTariff.setContractId(getContext().getContractId());
                personalTariff.setDate1(new GregorianCalendar());

                new PersonalTariffEditorDialog("Новый персональный тариф", personalTariff).open();
            }
        });

        new BGActionEdit(this, e ->
        {
            if (tablePanel.isVisible())
            {
                // The dialog gets a copy fetched again by id rather than the row object; if no row
                // is selected, or getPersonalTariff returns null, Optional.map yields empty and
                // the same "select a tariff" error is shown.
                tableModel.optSelectedRow()
                        .map(a -> getPersonalTariff(a.getId()))
                        .ifPresentOrElse(
                                personalTariff -> new PersonalTariffEditorDialog("Редактор персонального тарифа", personalTariff).open(),
                                () -> ClientUtils.showErrorMessageDialog("Выберите тариф для редактирования")
                        );
            }
        });

        new BGActionDelete(this, e ->
        {
            if (tablePanel.isVisible())
            {
                PersonalTariff personalTariff = tableModel.getSelectedRow();
                // Deletion needs both a selected row and the user's confirmation; the row id is
                // shown in the confirm text.
                if (personalTariff != null && ClientUtils.confirmDelete("персональный тариф [#" + personalTariff.getId() + "]"))
                {
                    // Delete, refresh and the event run in this order inside one tryCall, so an
                    // exception from the delete call skips the reload and the event.
                    tryCall(() ->
                    {
                        getContext().<ContractTariffService>getWebService(ContractTariffService.class)
                                .personalTariffDelete(getContext().getContractId(), personalTariff.getId());
                        performAction("refresh");

                        // UpdateContractTreeEvent tells other listeners on the EventBus that this
                        // contract's data changed.
                        EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
                    });
                }
            }
        });
    }

    /**
     * Returns null when the service call fails, which the edit action treats the same as no
     * selection.
     */
    private PersonalTariff getPersonalTariff(int id)
    {
        return TryClientReturn.call(() -> getContext().<ContractTariffService>getWebService(ContractTariffService.class).personalTariffGet(id), null);
    }

    /**
     * Открытие дерева выбранного персонального тарифа
     */
    private void openTree()
    {
        // The tree is initialized from the selected row's tree id each time before the tree card
        // is shown, so it always matches the current selection.
        PersonalTariff personalTariff = tableModel.getSelectedRow();

        if (personalTariff != null)
        {
            tariffTree.init(this, personalTariff.getTreeId());
            cardLayout.show(this, "tree");
        }
        else
        {
            ClientUtils.showMessageDialog("Выберите строку!");
        }
    }

    /**
     * Закрытие дерева и возврат к таблице
     */
    private void openTable()
    {
        // The tree is closed before the card switch, so the next openTree starts from a fresh
        // init.
        tariffTree.close();
        cardLayout.show(this, "table");
    }

    /**
     * Columns are id, position, period and title; the period column has no bean property and is
     * built in getValue.
     */
    class PersonalTariffTableModel extends BGTableModel<PersonalTariff>
    {
        public PersonalTariffTableModel()
        {
            super(PersonalTariffTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Позиция", 100, 100, 100, "pos", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Период", 200, 200, 200, "period", true, new PeriodTableCellRenderer());
            addColumn("Название", 200, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(PersonalTariff val, int column) throws Exception
        {
            // For the period column, date1 and date2 are converted from Calendar to Date and
            // combined into one Period for PeriodTableCellRenderer; every other column is resolved
            // by the base class from its identifier.
            if ("period".equals(getIdentifier(column)))
            {
                return new Period(TimeUtils.convertCalendarToDate(val.getDate1()),
                        TimeUtils.convertCalendarToDate(val.getDate2()));
            }
            return super.getValue(val, column);
        }
    }

    /**
     * Editor for one PersonalTariff: doDialogPanel builds two tabs and loads the bean into the
     * fields, doApply validates and writes them back.
     */
    class PersonalTariffEditorDialog extends BGEditorDialog<PersonalTariff>
    {
        private BGTextField title = new BGTextField(10);
        private BGControlPanelDateNoB date1 = new BGControlPanelDateNoB();
        private BGControlPanelDateNoB date2 = new BGControlPanelDateNoB();
        private BGIntTextField pos = new BGIntTextField(5);
        private BGTextField titleWeb = new BGTextField(10);
        private BGConfigEditorPane config = new BGConfigEditorPane();



        public PersonalTariffEditorDialog(String title, PersonalTariff data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.add(getBasePanel(), "Параметры");
            tabbedPane.add(getConfigPanel(), "Конфигурация");

            // panel is the dialog's own content panel from BGEditorDialog; the tab pane fills it
            // both ways.
            panel.add(tabbedPane,
                    new GridBagConstraints(0, 0, 1, 1,
                            1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(5, 5, 10, 5), 0, 0));

            // Fields are filled only after the tabs are built, from the bean given to the
            // constructor.
            title.setText(data.getTitle());
            titleWeb.setText(data.getTitleWeb());
            date1.setDateCalendar(data.getDate1());
            date2.setDateCalendar(data.getDate2());
            pos.setText(String.valueOf(data.getPos()));
            config.setText(data.getConfig());
        }

        /**
         * Every component is placed in column 0 with gridy RELATIVE, so labels and fields stack
         * one under another in the order of the add calls; moving a call moves the row.
         */
        private JPanel getBasePanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Позиция: "),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(5, 10, 0, 5), 0, 0));
            panel.add(pos,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));

            panel.add(new JLabel("Название:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            panel.add(title,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));

            panel.add(new JLabel("Название в личном кабинете:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            panel.add(titleWeb,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));

            panel.add(new JLabel("Период: "),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            panel.add(getPosPeriodPanel(),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, new Insets(2, 5, 0, 5), 0, 0));

            // The glue gets weighty 1 and absorbs all leftover height, keeping the fields packed
            // at the top.
            panel.add(Box.createGlue(),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST,
                            GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
            return panel;
        }

        private JPanel getConfigPanel()
        {
            JScrollPane scrollPane = new JScrollPane(config);
            // The config editor gets a fixed 600x200 preferred size and fill NONE, so it keeps
            // that size rather than stretching with the dialog.
            scrollPane.setPreferredSize(new Dimension(600, 200));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(scrollPane,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));

            return panel;
        }

        private JPanel getPosPeriodPanel()
        {
            int gridx = 0;

            JPanel panel = new JPanel(new GridBagLayout());
            // gridx++ places date1, the " по " label and date2 in columns 0, 1 and 2 of a single
            // row.
            panel.add(date1,
                    new GridBagConstraints(gridx++, 0, 1, 1,
                            0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel(" по "),
                    new GridBagConstraints(gridx++, 0, 1, 1,
                            0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
            panel.add(date2,
                    new GridBagConstraints(gridx++, 0, 1, 1,
                            0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }

        @Override
        public boolean doApply() throws Exception
        {
            // The title must not be blank and the start date must be set; the end date may stay
            // empty. Either failure returns false before any field is copied into the bean.
            String text = title.getText();
            if (Utils.isBlankString(text))
            {
                ClientUtils.showErrorMessageDialog("Введите название тарифа!");
                return false;
            }
            else if (date1.getDateString().isEmpty())
            {
                ClientUtils.showErrorMessageDialog("Укажите начало периода!");
                return false;
            }

            // The same path serves new and existing tariffs: all fields are copied into data, then
            // personalTariffUpdate receives the contract id alongside the bean.
            return tryCallBoolean(() ->
            {
                data.setTitle(title.getText());
                data.setTitleWeb(titleWeb.getText());
                data.setConfig(config.getText());
                data.setPos(Utils.parseInt(pos.getText()));
                data.setDate1(date1.getDateCalendar());
                data.setDate2(date2.getDateCalendar());

                ContractPersonalTariff.this.getContext().<ContractTariffService>getWebService(ContractTariffService.class)
                       .personalTariffUpdate(ContractPersonalTariff.this.getContext().getContractId(), data);

                // Reloads the outer panel's table once the update call has returned.
                ContractPersonalTariff.this.performAction("refresh");
            });
        }
    }
}
