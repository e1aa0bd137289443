/*
 * Lists numbered sequences from ContractPatternService in a single-selection table and lets the
 * user create, edit and delete them. The refresh action fills the table model with
 * patternSequenceList(). The new and edit actions open PatternSequenceEditor, which reloads an
 * existing sequence by id, fills its fields, validates the counter on apply, saves through
 * patternSequenceUpdate and then fires "refresh" to reload the list. The delete action removes the
 * selected row's sequence by id after a confirmation. The table model is the state the actions
 * share: they read its selected row, and refresh replaces its rows.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

public class PatternSequenceTab extends BGUPanel {

    /**
     * Shared by the table and every action; the refresh action also checks its row list to decide
     * whether to reload.
     */
    private PatternSequenceTableModel tableModel = new PatternSequenceTableModel();

    @Override
    protected void jbInit() throws Exception {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleEdit(table, this);

        setLayout(new GridBagLayout());
        this.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
    }

    @Override
    protected void initActions() {

        // Only the "refreshTab" command with a non-empty table skips the reload. An empty list
        // from the server is therefore requested again on every activation, and any other command,
        // such as the "refresh" fired after saving in the editor, always reloads.
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // on tab activation the list is loaded only once
            if ("refreshTab".equals(e.getActionCommand()) && !tableModel.getRows().isEmpty()) {
                return;
            }
            tableModel.setData(getWebService(ContractPatternService.class, 0).patternSequenceList());
        });

        // A fresh BGSequence goes through the editor's id checks: below 1 it is treated as new, so
        // nothing is fetched and the counter stays editable.
        new AbstractBGUPanel.BGActionNew(this, e -> new PatternSequenceEditor("Новая последовательность", new BGSequence()).open());

        // The selected row object is handed to the editor, but for ids above 0 the editor swaps it
        // for a copy fetched from the server.
        new AbstractBGUPanel.BGActionEdit(this, e -> tableModel.optSelectedRow().ifPresentOrElse(sequence -> {
            new PatternSequenceEditor("Редактор последовательности", sequence).open();
        }, () -> {
            ClientUtils.showMessageDialog("Выберите последовательность для редактирования");
        }));

        new AbstractBGUPanel.BGActionDelete(this, e -> {
            BGSequence sequence = tableModel.getSelectedRow();
            if (sequence == null) {
                ClientUtils.showMessageDialog("Выберите последовательность для удаления");
                return;
            }
            // The server call happens only after the user confirms a prompt that shows the
            // sequence title.
            if (ClientUtils.confirmDelete(sequence.getTitle())) {
                getWebService(ContractPatternService.class, 0).patternSequenceDelete(sequence.getId());
            }
        });
    }

    /**
     * Edits one BGSequence held in the inherited data field; doDialogPanel must run before doApply
     * so that the fields hold values.
     */
    class PatternSequenceEditor extends BGEditorDialog<BGSequence> {

        private BGTextField title = new BGTextField(40);
        private BGTextField counter = new BGTextField(40);
        private BGUComboBox<KeyValue> mode = new BGUComboBox<>();
        /**
         * Shown for information only: it is read-only and doApply never writes it back.
         */
        private BGTextField resetDate = new BGTextField(40);

        public PatternSequenceEditor(String title, BGSequence data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("Название:", title);
            addFieldV("Счетчик:", counter);
            addFieldV("Режим сброса:", mode);
            addFieldV("Время сброса:", resetDate);

            // Runs before the fields are filled, so an existing sequence shows its server state
            // rather than the possibly stale table row.
            if (data.getId() > 0) {
                tryCall(() -> data = PatternSequenceTab.this.getWebService(ContractPatternService.class, 0).patternSequenceGet(data.getId()));
            }

            // Each enum constant becomes a KeyValue whose key is its name; doApply turns the key
            // back into the enum with valueOf.
            List<KeyValue> modeItems = Arrays.asList(BGSequenceMode.values()).stream().map(item -> new KeyValue(item.name(), item.name())).toList();
            mode.setData(modeItems);
            counter.setHorizontalAlignment(SwingConstants.CENTER);
            // the counter can be set only for a new sequence
            counter.setEditable(data.getId() < 1);
            resetDate.setHorizontalAlignment(SwingConstants.CENTER);
            resetDate.setEditable(false);

            this.title.setText(data.getTitle());
            counter.setText(String.valueOf(data.getCounter()));
            // Picks the item whose key equals the sequence's mode name; if none matches, the
            // selection is set to null.
            mode.setSelectedItem(modeItems.stream().filter(item -> item.getKey().equals(data.getSequenceMode().name())).findFirst().orElse(null));
            resetDate.setText(TimeUtils.format(data.getResetDate(), "dd.MM.yyyy HH:mm:ss"));
        }

        @Override
        public boolean doApply() throws Exception {
            // Accepts one or more digits only: "42" passes, while "", "-1" and " 5" fail and the
            // method returns false without saving.
            if (!counter.getText().matches("^\\d+$")) {
                ClientUtils.showErrorMessageDialog("Значение счетчика должно быть числом");
                return false;
            }

            data.setTitle(title.getText());
            // This runs even when the field is read-only, so an existing sequence sends back the
            // counter value it was loaded with.
            data.setCounter(Utils.parseLong(counter.getText()));
            data.setSequenceMode(BGSequenceMode.valueOf(mode.getSelectedItem().getKey()));

            PatternSequenceTab.this.getWebService(ContractPatternService.class, 0).patternSequenceUpdate(data);
            // The "refresh" command is not "refreshTab", so the list always reloads and shows the
            // saved values.
            PatternSequenceTab.this.performAction("refresh");
            return true;
        }
    }

    class PatternSequenceTableModel extends BGTableModel<BGSequence> {

        public PatternSequenceTableModel() {
            super(PatternSequenceTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            // Shows the counter through the integer renderer.
            addColumn("Счетчик", 150, 150, 150, "counter", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Режим сброса", 150, 150, 150, "sequenceMode", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Время сброса", 150, 150, 150, "resetDate", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
        }
    }
}
