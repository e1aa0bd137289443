/*
 * Swing panel that lists authorization modes in a table filled from the "WebAuthMode" data source.
 * The constructor creates one table model, which jbInit wraps in a scrolling table and the Refresh
 * action reloads through the kernel context. The New action opens the inner AuthModeEditor dialog.
 * That dialog lays out a handler combo box, a title field and a single-selection parameter table
 * backed by ParamAuthModeTableModel.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.client.ParamRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * панель конфигурации режимов авторизации
 */

public class WebAuthModeConfig
    extends BGUPanel {

    private WebMenuEditor webMenuEditor;

    private BGDataSourceTableModel tableModel;

    public WebAuthModeConfig(WebMenuEditor webMenuEditor) {
        super();
        tableModel = new BGDataSourceTableModel("WebAuthMode");
        this.webMenuEditor = webMenuEditor;
    }

    protected void jbInit() throws Exception {
        BGUTable table = new BGUTable(tableModel);
        setLayout(new GridBagLayout());

        // Column 0, next free row, weights of 1 in both directions with BOTH fill so the table
        // grows with the panel, and 3-pixel insets on every side.
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(3, 3, 3, 3), 0, 0));
    }

    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // A new BGUTableParams is built on each refresh, so no parameter object is kept
            // between loads.
            BGUTableParams tableParams = new BGUTableParams();
            tableModel.loadData(getKernelContext(), tableParams);
        });

        // Opens the editor with its dialog title and an empty string as its data.
        new AbstractBGUPanel.BGActionNew(this, e -> {
            // создание нового
            (new AuthModeEditor("Новый режим авторизации", "")).open();
        });
    }

    /**
     * окно редактирования режима авторизации
     */
    class AuthModeEditor
            extends BGEditorDialog<String> {

        private BGUComboBox<KeyValue> handler = new BGUComboBox<>();

        private BGTextField title = new BGTextField(40);

        private ParamAuthModeTableModel paramTableModel = new ParamAuthModeTableModel();

        /**
         * The title parameter is the dialog caption passed to the base class; inside this
         * constructor it shadows the title text field.
         */
        public AuthModeEditor(String title, String data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            BGUTable table = new BGUTable(paramTableModel);
            // Single selection means at most one parameter row is selected at a time.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            addFieldV("Обработчик:", handler);
            addFieldV("Название:", title);
            addFieldV("Параметры:", BGSwingUtilites.wrapScrollPane(table, 800, 300));
        }

    }

    class ParamAuthModeTableModel
            extends BGTableModel<ParamRowData> {

        public ParamAuthModeTableModel() {
            // Uses the nested class's binary name as the model id, which resolves to
            // ru.seltevo.bgbilling.kernel.admin.web.client.WebAuthModeConfig$ParamAuthModeTableModel.
            super(ParamAuthModeTableModel.class.getName());
        }

        protected void initColumns() {
        }
    }
}
