/*
 * Shows script log entries in a paged table, filtered by a month-and-days period and by a script
 * title chosen in a combo box. The constructor flag picks the source: the global log, or the log
 * of the current contract. The refresh action reloads the titles for the period into the combo box
 * and then fills the table. Period and page changes run that refresh, while a combo change refills
 * only the table. Double-clicking a row shows its data in a read-only area below the table, which
 * the split pane reveals and the close button hides again.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import jakarta.xml.ws.Holder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelMonthAndDays;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;

public class ContractScriptLogPanel extends BGUPanel {
    private BGTableModel<GlobalScriptLog> model;
    /**
     * The model field is still null when this initializer runs, so the constructor creates the
     * model and installs it with setModel.
     */
    private BGUTable table = new BGUTable(model);

    private JPanel tablePanel = new JPanel(new GridBagLayout());
    private JPanel editorPanel = new JPanel(new GridBagLayout());
    /**
     * Table above, editor below; the editor starts hidden with a zero divider so the table takes
     * the whole height.
     */
    private JSplitPane splitPane = new BGSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), editorPanel);

    private JTextArea memo = new JTextArea();
    private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays(true);
    private BGUComboBox<IdTitle> comboBox = new BGUComboBox<>();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private JLabel totalLabel = new JLabel("Всего записей:");
    private BGButton close = new BGButton("Закрыть");

    /**
     * Title the user last picked; buildComboBox reselects it after the title list is rebuilt for a
     * new period.
     */
    private String lastSelectTypeItem;
    /**
     * Matches the literal text u000A; editItem replaces each match with a real line break before
     * showing the data.
     */
    private Pattern line = Pattern.compile("u000A", Pattern.MULTILINE);
    /**
     * Always the first combo entry; its id of -1 makes setDataTable send a null title, meaning no
     * title filter.
     */
    private IdTitle defaultItem = new IdTitle(-1, "-- Все --");

    /**
     * True reads through GlobalScriptService, false reads the current contract's log through
     * ContractScriptService.
     */
    private boolean globalLog;

    public ContractScriptLogPanel(boolean isGlobalLog) {
        this.globalLog = isGlobalLog;

        model = new BGTableModel<>("Логи скриптов") {
            @Override
            protected void initColumns() {
                addColumn("Дата", -1, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
                addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            }
        };

        // Must come after the model is created, because the table was built while the field was
        // still null.
        table.setModel(model);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });

        editorPanel.setVisible(false);
    }

    @Override
    protected void jbInit() {
        periodPanel.setDate(LocalDate.now());

        JPanel filterPanel = new JPanel(new GridBagLayout());

        comboBox.setPreferredSize(new Dimension(200, comboBox.getPreferredSize().height));

        filterPanel.add(new JLabel("Период"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        filterPanel.add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        filterPanel.add(comboBox, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 5), 0, 0));
        // Weighted glue pushes the record count and page controls to the right edge.
        filterPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.CENTER, new Insets(0, 10, 5, 5), 0, 0));
        filterPanel.add(totalLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 1), 0, 0));
        filterPanel.add(pagePanel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));

        JScrollPane memoScroll = new JScrollPane(memo);
        memoScroll.setMinimumSize(new Dimension(0,180));
        memo.setEditable(false);

        editorPanel.add(memoScroll, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        editorPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        editorPanel.add(close, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        // A 70-pixel minimum height limits how far the divider can squeeze the editor once it is
        // shown.
        editorPanel.setMinimumSize(new Dimension(editorPanel.getMinimumSize().getSize().width, 70));

        // No divider while the editor is closed; editItem widens it to 7 when the editor opens.
        splitPane.setDividerSize(0);

        tablePanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        tablePanel.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        setLayout(new GridBagLayout());
        add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));

        close.addActionListener((ActionEvent e) ->{
            editorPanel.setVisible(false);
            splitPane.setDividerSize(0);
            // Location 1.0 moves the divider to the bottom so the table fills the split pane
            // again.
            splitPane.setDividerLocation(1.0);
            splitPane.revalidate();
        });

        // Runs the named refresh action from initActions, which also reloads the combo titles.
        periodPanel.addActionListener((ActionEvent e) -> performAction("refresh"));

        pagePanel.setKey(getClass().getName());
        pagePanel.addToHandler(a -> performAction("refresh"));

        comboBox.addActionListener(e -> {
            // Only a focused combo counts as a user choice, so selections made by buildComboBox do
            // not overwrite the remembered title.
            if (comboBox.isFocusOwner() && comboBox.getSelectedIndex() > -1){
                lastSelectTypeItem = comboBox.getSelectedItem().getTitle();
            }
            setDataTable();
        });
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // Rebuilds the title list for the current period first, then loads the table using
            // whatever title ends up selected.
            if (globalLog){
                buildComboBox(getContext().getPort(GlobalScriptService.class).getScriptLogTitleList(periodPanel.getPeriod()));
            } else {
                // A contract id of 0 is sent as -1; setDataTable makes the same substitution.
                buildComboBox(getContext().getPort(ContractScriptService.class).getScriptLogTitleList(getContext().getContractId() != 0 ? getContext().getContractId() : -1, periodPanel.getPeriod()));
            }
            setDataTable();
        });
    }

    public void setDataTable(){
        tryCall(() -> {
            // Null when nothing is selected or the All entry is selected, since only titles from
            // buildComboBox have ids of 1 or more.
            String title = comboBox.getSelectedItem() != null && comboBox.getSelectedItem().getId() >= 1 ? comboBox.getSelectedItem().getTitle() : null;
            // The holder carries the current page into the service call and receives the page the
            // service returns, which holds the record count.
            Holder<Page> pageHolder = new Holder<>(pagePanel.getPage());
            pageHolder.value = pagePanel.getPage();

            if (globalLog){
                model.setData(getContext().getPort(GlobalScriptService.class).getGlobalScriptLogList(periodPanel.getPeriod(), title, pageHolder));
            } else {
                List<GlobalScriptLog> list = new ArrayList<>(getContext().getPort(ContractScriptService.class).getScriptLogList(getContext().getContractId() != 0 ? getContext().getContractId() : -1, periodPanel.getPeriod(), title, pageHolder));
                model.setData(list);
            }
            // Writes the returned page back so the page controls and the total label match the
            // loaded rows.
            pagePanel.setPage(pageHolder.value);
            totalLabel.setText("Всего записей: " + pageHolder.value.getRecordCount());
        });
    }

    public void editItem(){
        GlobalScriptLog scriptLog = model.getSelectedRow();

        // Rows without data are ignored and the editor is left as it was.
        if (scriptLog != null && scriptLog.getData() != null){
            memo.setText(line.matcher(scriptLog.getData()).replaceAll("\n"));

            // Opens the editor only if it is closed, so picking another row while it is open just
            // swaps the text and keeps the divider where it is.
            if (!editorPanel.isVisible()){
                splitPane.setDividerSize(7);
                editorPanel.setVisible(true);
                // Gives the table 70 percent of the height and the editor the rest.
                splitPane.setDividerLocation(0.7);
                splitPane.revalidate();
            }
        }
    }

    private void buildComboBox(List<String> listTitle){
        // Titles are numbered from 1 so each id equals its position after the All entry;
        // selectIndex stays 0, the All entry, unless the remembered title is found.
        int index = 1, selectIndex = 0;
        List<IdTitle> data = new ArrayList<>();

        data.add(defaultItem);

        for (String title : listTitle) {
            data.add(new IdTitle(index++, title));

            if (lastSelectTypeItem != null && lastSelectTypeItem.equals(title)) {
                // Example: titles A and B with B remembered give All(-1), A(1), B(2); index is
                // already 3 when B matches, so selectIndex becomes 2.
                selectIndex = index - 1;
            }
        }
        comboBox.setData(data);
        comboBox.setSelectedIndex(selectIndex);
    }
}
