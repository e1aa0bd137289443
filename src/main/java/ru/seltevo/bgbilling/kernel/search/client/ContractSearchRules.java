/*
 * Shows the contract search implementations currently selected on the server and lets the user
 * add, remove and reload them through the ContractSearchService held in searchService. The refresh
 * action is the hub: it makes the server reload its cache and then refills the table from
 * getSelectedSearches. Refresh runs when the panel is built, from the reload button and after
 * deletions. Adding goes through SelectSearchDialog, which lists every available search and
 * submits only those not already in the table.
 */
package ru.seltevo.bgbilling.kernel.search.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

public class ContractSearchRules
    extends BGUPanel
{
    private SearchImplementationTableModel tableModel = new SearchImplementationTableModel();
    /**
     * Every server call in this panel and its dialog goes through searchService.get().
     */
    private WebServiceHolder<ContractSearchService> searchService = new WebServiceHolder<>(this, ContractSearchService.class);

    @Override
    protected void jbInit()
        throws Exception
    {
        BGUTable table = new BGUTable(tableModel);
        // With single selection, the list of selected rows that deleteSearch reads holds at most
        // the one row the user confirmed.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton reloadImplCache =
            new JButton("Перечитать пользовательские реализации на сервере");
        // The button runs the same refresh action as the toolbar, including the server-side cache
        // reload.
        reloadImplCache.addActionListener(e -> performAction("refresh"));

        setLayout(new GridBagLayout());
        add(reloadImplCache, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        // RELATIVE puts the table in the next row under the button. Its weighty of 1 gives it all
        // the spare height, while the button row keeps its natural size.
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // Loads the table as soon as the panel is built.
        performAction("refresh");
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh(this, e -> {
            searchService.get().reloadCache();
            // reloadCache runs first, so the list read next reflects the implementations the
            // server has just reread.
            tableModel.setData(searchService.get().getSelectedSearches());
        });

        new BGActionNew(this, e -> {
            SelectSearchDialog dialog =
                new SelectSearchDialog("Доступные модули поиска", new SearchImplementation());
            dialog.open();
            dialog.getData();
        });

        new BGActionDelete(this, e -> {
            SearchImplementation searchImplementation =
                tableModel.getSelectedRow();
            // Nothing happens without a selected row, or when the user declines the confirmation.
            if(searchImplementation != null && ClientUtils.confirmDelete(searchImplementation))
                deleteSearch();
        });
    }

    private void deleteSearch()
    {
        List<SearchImplementation> searchImplementations = tableModel.getSelectedRows();
        if(Utils.notEmptyCollection(searchImplementations)) {
            // Each deletion is wrapped in its own tryCall. The table is refreshed once after all
            // of them, not after each one.
            searchImplementations.forEach(search -> tryCall(() -> searchService.get().deleteSearch(search)));
            performAction("refresh");
        }
    }



    class SearchImplementationTableModel
        extends BGTableModel<SearchImplementation>
    {
        public SearchImplementationTableModel()
        {
            super(SearchImplementation.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Columns read the title, pathToImplClass and moduleTitle properties of each
            // SearchImplementation row; only the module column gets explicit widths.
            addColumn("Название", -1, -1, -1, "title", true,
                HorizontalAlignmentTableCellRenderer.LEFT());

            addColumn("Класс реализации", -1, -1, -1, "pathToImplClass", true,
                HorizontalAlignmentTableCellRenderer.LEFT());

            addColumn("Модуль", 100, 200, 300, "moduleTitle", true,
                HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }



    class SelectSearchDialog
        extends BGEditorDialog<SearchImplementation>
    {
        private BGUList<SearchImplementation> searchesList = new BGUList<>();

        public SelectSearchDialog(String title, SearchImplementation data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            panel.add(BGSwingUtilites.wrapScrollPane(searchesList, 600, 300),
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            panel.add(selectButtonPanel(),
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));

            // The list holds every search the server offers, including ones already chosen;
            // doApply filters those out.
            tryCall(() -> searchesList.setData(searchService.get().getSearches()));
        }

        private JPanel selectButtonPanel()
        {
            JButton selectAll = new JButton("Выбрать всё");
            selectAll.addActionListener(
                e -> searchesList.setSelectionInterval(0, searchesList.getModel().getSize()));

            JButton unselectAll = new JButton("Снять выделение");
            unselectAll.addActionListener(e -> searchesList.clearSelection());

            JPanel panel = new JPanel(new GridLayout(1, 2, 5, 0));
            panel.add(selectAll);
            panel.add(unselectAll);

            return panel;
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            List<SearchImplementation> selectedSearches = searchesList.getSelectedValuesList();
            // With nothing chosen, the user is told so and doApply returns false without calling
            // the server.
            if(Utils.isEmptyCollection(selectedSearches)) {
                ClientUtils.showMessageDialog("Вы не выбрали ни одну запись");
                return false;
            } else {
            	return tryCallBoolean( () -> {
            		// Drops from the selection every entry already in the table, matched by
            		// implementation class and module id. For example, with (A, module 1) in the
            		// table, choosing (A, 1) and (A, 2) sends only (A, 2). If everything chosen is
            		// already present, an empty list is sent.
            		tableModel.getRows().forEach(
                            row -> selectedSearches.removeIf(
                                selected -> selected.getPathToImplClass().equals(row.getPathToImplClass()) &&
                                selected.getModuleId() == row.getModuleId()));
            		
            		searchService.get().updateSearchList(selectedSearches);
            		
                    // The table is reloaded from the server rather than patched locally, so it
                    // shows what the server now holds.
                    tableModel.setData(searchService.get().getSelectedSearches());
            	});
            	
            }
        }
    }
}
