/*
 * Shows a contract's notes in a table and edits one note at a time in a panel below it. setData
 * loads the list from ContractNoteService. newItem, or a double click through editItem, fills the
 * editor either from a fresh note or from a server copy of the selected one, then opens the
 * divider and shows the editor. The OK button writes the form into the shared contractNote field,
 * saves it with contractNoteUpdate, hides the editor, reloads the table and publishes
 * UpdateContractTreeEvent; deleteItem does the same reload and publish after a confirmed delete.
 * Every service call runs inside tryCall.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractNoteService;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Вкладка примечаний в редакторе договора.
 */
public class ContractSubPanel_Note
    extends ContractSubPanel
{
    /**
     * Note being edited. newItem or editItem sets it, and the OK handler reads it, so one of them
     * must have run before OK is pressed.
     */
    private ContractNote contractNote = null;
    private JPanel editPanel = new JPanel();
    private JCheckBox userVisible = new JCheckBox();
    private JTextArea noteComment = new JTextArea();
    private JSplitPane jSplitPane = new JSplitPane();
    private JTextField noteSubject = new JTextField();
    private ContractNoteService contractNoteService = null;

    private TableModel tableModel = new TableModel(TableModel.class.getName());

    protected BGUTable itemsTable = new BGUTable(tableModel);

    private BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();

    public ContractSubPanel_Note()
    {
        jbInit();

        itemsTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // A double click with the left button opens the selected note in the editor, the same path
        // as the edit action.
        itemsTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                if (SwingUtilities.isLeftMouseButton( mouseEvent))
                {
                    if (mouseEvent.getClickCount() == 2)
                    {
                        editItem();
                    }
                }
            }
        });

        // All button actions go to one handler, which branches on the action command: reset, ok or
        // cancel.
        okCancelPanel.addActionListener( e -> okCancelPanel_actionPerformed( e ));
    }

    private void jbInit()
    {
        userVisible.setText( "примечание доступно пользователю" );

        // редактор
        editPanel.setLayout(new GridBagLayout());
        // Hidden until newItem or editItem runs. Its visibility also decides whether deleteItem
        // does anything.
        editPanel.setVisible(false);
        editPanel.setBorder( new BGTitleBorder( " Редактор " ));

        editPanel.add( getSubjectPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        // Only the comment row has vertical weight, so extra height goes to the text area while
        // the subject, checkbox and buttons keep their size.
        editPanel.add( getCommentPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        editPanel.add( userVisible, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        editPanel.add(okCancelPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));

        // общая панель
        jSplitPane.setOrientation( JSplitPane.VERTICAL_SPLIT);
        jSplitPane.setAutoscrolls(false);
        jSplitPane.setBorder(null);
        // A zero-size divider shows the table alone while the editor is hidden. Opening the editor
        // sets the divider to 5, and closing it sets it back to 0.
        jSplitPane.setDividerSize( 0 );

        jSplitPane.add( new JScrollPane(itemsTable), JSplitPane.TOP);
        // In a vertical split, RIGHT names the bottom component, so the editor sits under the
        // table.
        jSplitPane.add( editPanel, JSplitPane.RIGHT);

        jSplitPane.setDividerLocation(100);

        // итого
        setLayout( new GridBagLayout() );
        add( jSplitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getSubjectPanel()
    {
        // A width of 4 is only a floor: weightx 1.0 with BOTH fill stretches the field across the
        // panel, while the height stays at 24.
        noteSubject.setMinimumSize(new Dimension(4, 24));
        noteSubject.setPreferredSize(new Dimension(4, 24));

        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder( " Тема " ));
        panel.add( noteSubject,
                   new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                       , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }

    private JPanel getCommentPanel()
    {
        noteComment.setMargin(new Insets(3, 3, 3, 3));
        noteComment.setWrapStyleWord(true);
        noteComment.setLineWrap(true);
        noteComment.setRows(5);

        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder( " Текст " ));
        panel.add( new JScrollPane(noteComment),
                   new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                       , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }

    public void setData()
    {
        // Replaces the table rows with the contract's note list. If the service call fails,
        // tryCall handles it and the table keeps its old rows.
        tryCall( () -> tableModel.setData( getContractNoteService().contractNoteList( getContractId(), false )));
    }

    @Override
    public void newItem()
    {
        // A new note carries only the contract id. The OK handler sends it through the same
        // contractNoteUpdate call that saves existing notes.
        contractNote = new ContractNote().setContractId( getContractId() );

        noteComment.setText("");
        noteSubject.setText("");
        userVisible.setSelected(false);

        editPanel.setVisible(true);

        // Moves the divider to 150 px and gives it a 5 px grip, so the editor below is visible and
        // can be resized.
        jSplitPane.setDividerLocation(150);
        jSplitPane.setDividerSize( 5 );
    }

    @Override
    public void editItem()
    {
        // Null when no row is selected, and then nothing happens.
        contractNote = tableModel.getSelectedRow();
        if (contractNote != null)
        {
            tryCall( () ->
            {
                // Reloads the note from the server by its id, rather than editing the table's row
                // object, and clears its date-time before the form is filled. This cleared object
                // is the one that OK later saves.
                contractNote = getContractNoteService().contractNoteGet(getContractId(), contractNote.getId());
                contractNote.setDateTime(null);

                noteSubject.setText(contractNote.getTitle());
                noteComment.setText(contractNote.getComment());
                userVisible.setSelected(contractNote.isVisible());

                // The editor opens only if the fetch succeeded, because these steps run inside the
                // same tryCall.
                editPanel.setVisible(true);

                jSplitPane.setDividerLocation(150);
                jSplitPane.setDividerSize( 5 );
            });
        }
    }

    @Override
    public void deleteItem()
    {
        // Deleting does nothing while the editor is open.
        if ( !editPanel.isVisible() )
        {
            tableModel.optSelectedRow().ifPresent( c -> {
                if ( ClientUtils.confirmDelete( "примечание" ))
                {
                    tryCall(() -> {
                        getContractNoteService().contractNoteDelete(getContractId(), c.getId());
                        // Reloads the table, then tells the contract tree to refresh for this
                        // module and contract.
                        setData();
                        EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId()));
                    });
                }
            });
        }
    }

    private void okCancelPanel_actionPerformed(ActionEvent actionEvent)
    {
        String actionCommand = actionEvent.getActionCommand();
        if ("reset".equals(actionCommand))
        {
            // Reset clears the form but keeps contractNote and leaves the editor open, so pressing
            // OK afterwards saves an empty title and text into the same note.
            noteComment.setText("");
            noteSubject.setText("");
            userVisible.setSelected(false);
        }
        else if ("ok".equals(actionCommand))
        {
            // Text is trimmed before saving; for example, "  Call back " is stored as "Call back".
            contractNote.setTitle(noteSubject.getText().trim());
            contractNote.setComment(noteComment.getText().trim());
            contractNote.setVisible( userVisible.isSelected() );

            tryCall( () -> {
                getContractNoteService().contractNoteUpdate( getContractId(), contractNote );
                // The editor closes only after the save succeeds. If the save fails, the form
                // stays open with its input.
                jSplitPane.setDividerSize(0);
                editPanel.setVisible(false);
                setData();

                EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId()));
            });
        }
        else if ("cancel".equals(actionCommand))
        {
            // Cancel hides the editor without copying the form into contractNote.
            jSplitPane.setDividerSize(0);
            editPanel.setVisible(false);
        }
    }

    private ContractNoteService getContractNoteService()
    {
        // orElse receives an argument that is already evaluated, so getPort runs and the field is
        // reassigned on every call, not only when the field is null.
        return Optional.ofNullable(contractNoteService).orElse( contractNoteService =
            getContext().getPort(ContractNoteService.class) );
    }

    /**
     * Rows are ContractNote beans, and each column is tied to a bean property by its identifier.
     */
    public class TableModel
        extends BGTableModel<ContractNote>
    {
        public TableModel(String name)
        {
            super(name);
        }

        @Override
        protected void initColumns()
        {
            addColumn("Тема", 150, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn("V",      30,   30, 30, "visible", true );
            addColumn("Дата",  100,  150, 200, "dateTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
            addColumn("Пользователь", 150, 170, 200, "userId", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue(ContractNote contractNote, int column)
            throws Exception
        {
            // Only the userId column is translated, into a user name through getUserName. Every
            // other column falls back to the base model's property value.
            switch(getIdentifier(column))
            {
                case "userId":
                    return getUserName(contractNote.getUserId());

                default:
                    return super.getValue(contractNote, column);
            }
        }
    }
}
