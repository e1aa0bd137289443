/*
 * Lets an operator view and edit the JSON dialog configs of the context's module. The left list is
 * filled from the dialog config service by the init action. Double-clicking a dialog loads its
 * text into the editor. The OK, reset and close buttons then save, reload or drop the edit. While
 * a dialog is open, the list is disabled so the selection that OK and reset act on cannot change.
 * Close clears the editor and enables the list again.
 */
package ru.seltevo.bgbilling.kernel.contract.config.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanel;

public class DialogConfigPanel extends BGUTabPanel {

    private JTextArea dialogEditor = null;
    private JList<KeyValue> dialogList = null;
    private BGButtonPanel buttonPanel = null;

    /**
     * Holds the port to the dialog config service for this panel; the list-loading and button
     * actions call get on it each time they need the service.
     */
    private BGUPanel.WebServiceHolder<DialogConfigService> dialogConfigService = new BGUPanel.WebServiceHolder<>(this, DialogConfigService.class, 0);

    /**
     * Configs of the module of the context (the menu item's mid).
     */
    public DialogConfigPanel(ClientContext context) {
        super(context);
    }

    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getListPanel(), getEditorPanel(), 300),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    protected JPanel getListPanel() {
        dialogList = new JList<>();
        dialogList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click on a row that is selected opens it; single clicks and clicks
                // with nothing selected do nothing.
                KeyValue keyValue = dialogList.getSelectedValue();
                if (keyValue != null) {
                    if (e.getClickCount() == 2) {
                        tryCall(() -> {
                            // The false flag asks for the stored config; reset passes true
                            // instead. This path goes through getDialogConfigService, while the
                            // buttons call the holder directly.
                            dialogEditor.setText(getDialogConfigService()
                                    .dialogConfigGet(getContext().getModuleId(), keyValue.getKey(), false));
                            dialogList.setEnabled(false);
                        });
                    }
                }
            }
        });

        dialogList.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // Several rows may be selected, but getSelectedValue returns only the lowest selected
        // index, and that is the dialog opened and acted on.
        dialogList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JPanel panel = new JPanel(new GridBagLayout());

        int gridY = 0;
        panel.add(new JLabel("Диалоги:"), new GridBagConstraints(0, gridY++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
        panel.add(new JScrollPane(dialogList), new GridBagConstraints(0, gridY++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 2), 0, 0));

        return panel;
    }

    protected JPanel getEditorPanel() {
        dialogEditor = new JTextArea();
        dialogEditor.setMargin(new Insets(3, 3, 3, 3));
        dialogEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));

        buttonPanel = new BGButtonPanel(new BGButtonPanel.ButtonItem[]{BGButtonPanel.OK, BGButtonPanel.RESET, BGButtonPanel.CLOSE});
        buttonPanel.addActionListener(e -> {
            String actionCommand = e.getActionCommand();
            // Read once per button press; the list is disabled while a dialog is open, so this is
            // the dialog that was loaded by the double click.
            KeyValue keyValue = dialogList.getSelectedValue();

            if (actionCommand.equals(BGButtonPanel.OK.getActionCommand())) {
                tryCall(() -> {
                    // Building a JSONObject throws on text that is not a JSON object, so the
                    // update call below is skipped and nothing is sent to the server.
                    new JSONObject(dialogEditor.getText()); // Проверка валидности JSON'а
                    dialogConfigService.get().dialogConfigUpdate(getContext().getModuleId(), keyValue.getKey(), dialogEditor.getText());

                    dialogList.setEnabled(false);
                });
            } else if (actionCommand.equals(BGButtonPanel.RESET.getActionCommand())) {
                // Reset only replaces the editor text with the server's true-flag version; it is
                // saved only if OK is pressed afterwards.
                tryCall(() -> {
                    dialogEditor.setText(dialogConfigService.get()
                            .dialogConfigGet(getContext().getModuleId(), keyValue.getKey(), true));

                    dialogList.setEnabled(false);
                });
            } else if (actionCommand.equals(BGButtonPanel.CLOSE.getActionCommand())) {
                dialogEditor.setText("");
                dialogList.setEnabled(true);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());

        // RELATIVE for gridy puts each added component in the row below the previous one in column
        // 0, so the label, editor and buttons stack in the order added.
        int gridY = GridBagConstraints.RELATIVE;
        panel.add(new JLabel("Редактор:"), new GridBagConstraints(0, gridY, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
        panel.add(new JScrollPane(dialogEditor), new GridBagConstraints(0, gridY, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(buttonPanel, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));

        return panel;
    }

    protected DialogConfigService getDialogConfigService() {
        return dialogConfigService.get();
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.BGActionInit(this, e -> performAction("initKeyList"));

        // Refresh is registered with an empty body, so only the init action fills the list.
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
        });

        new AbstractBGUPanel.DefaultAction(this, "initKeyList", "R") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Each KeyValue goes into the list as it is: its key is sent back to the service
                // for get and update, and the list renders the object itself.
                List<KeyValue> keys = dialogConfigService.get().dialogConfigList(getContext().getModuleId());
                DefaultListModel<KeyValue> listModel = new DefaultListModel<>();
                for (KeyValue keyValue : keys) {
                    listModel.addElement(keyValue);
                }
                dialogList.setModel(listModel);
            }
        };
    }
}
