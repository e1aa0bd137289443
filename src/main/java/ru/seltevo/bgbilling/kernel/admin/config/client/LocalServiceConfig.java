/*
 * Lists, creates, edits, activates and deletes local configurations kept as files in the client's
 * local settings folder. setData scans that folder, reads only the header line of each matching
 * file into ConfigData rows, and marks as active the row whose id equals the user setting
 * "local.config.id". Editing switches a CardLayout from the table card to the text editor or the
 * pattern card. The shared edited flag and the enabled state of the buttons in buttonMap mark edit
 * mode, and newItem, editItem and deleteItem do nothing while it is set. Saving writes a header
 * line and the body to the file, reloads the list through setData and returns to the table card.
 */
package ru.seltevo.bgbilling.kernel.admin.config.client;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGServiceConfigModulePatternPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGToggleButton;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.TryCall;

/**
 * Панель редактирования локальных конфигураций.
 */
public class LocalServiceConfig extends ServiceConfigTabbedPanel
{
    /**
     * Set by newItem and editItem, cleared by save, cancel and each successful setData reload;
     * while true it blocks newItem, editItem and deleteItem.
     */
    private boolean edited = false;

    /**
     * Module name passed, with the module id, to the pattern panel at the end of setData.
     */
    private String module = "service";
    /**
     * Row being created, edited or activated. saveConfigButton_actionPerformed dereferences it, so
     * saving is only valid after newItem or editItem has set it; the save button is enabled only
     * then.
     */
    private ConfigData configData = null;

    private static final String BUTTON_SAVE = "save";
    private static final String BUTTON_CANCEL = "cancel";
    private static final String BUTTON_SET = "set";
    private static final String BUTTON_PATTERN = "pattern";

    /**
     * Filled while getMainPanel builds the buttons: each ConfigButton registers itself under its
     * action command and the pattern toggle is added by hand, so every buttonMap.get call relies
     * on getMainPanel having run first.
     */
    private Map<String, AbstractButton> buttonMap = new HashMap<>();

    /**
     * Switches tablePanel between the cards "table", BUTTON_PATTERN and "editor".
     */
    private CardLayout tableCardLayout = new CardLayout();
    private BGConfigEditorPane configEditorPane = new BGConfigEditorPane();
    protected ConfigTableModel configTableModel = new ConfigTableModel(ConfigTableModel.class.getName());

    private JPanel tablePanel = new JPanel();
    private BGServiceConfigModulePatternPanel patternPanel = new BGServiceConfigModulePatternPanel();
    private JPanel infoPanel = new JPanel();
    private JPanel notePanel = new JPanel();
    private JPanel valueEditorPanel = new JPanel();
    private JTextField configTitle = new JTextField();
    private ClientSetup clientSetup = ClientSetup.getInstance();
    /**
     * View compared with the pattern toggle when the last used view is stored: 0 means the text
     * editor, 1 the pattern panel. Nothing here changes it.
     */
    private static int defaultView = 0;

    public LocalServiceConfig()
    {
        jbInit();
    }

    private void jbInit()
    {
        configEditorPane.setText("");

        infoPanel.setLayout(new GridBagLayout());
        notePanel.setLayout(new GridBagLayout());
        valueEditorPanel.setLayout(new GridBagLayout());

        // title
        configTitle.setMinimumSize(new Dimension(4, 24));
        configTitle.setPreferredSize(new Dimension(67, 24));
        configTitle.setText("");

        // The table fills the "table" card; a left double click on a row opens it for editing
        // through handleMouseClicked.
        BGUTable table = new BGUTable(configTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        infoPanel.add(new JScrollPane(table),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


        notePanel.add(new JScrollPane(configEditorPane),
                new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // label title
        notePanel.add(new JLabel("Наименование: "),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // field title
        notePanel.add(configTitle,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Поиск по подстроке "));
        JTextField findText = new JTextField();

        // "Find" always searches from the start of the text, while "Find next" and Enter in the
        // field continue from the end of the current selection.
        BGButton find = new BGButton("Найти", "find", e -> find(findText.getText(), 0));

        ActionListener findListener = e -> find(findText.getText(), configEditorPane.getSelectionEnd());

        BGButton findNext = new BGButton("Найти далее", "findNext", findListener);

        findText.addActionListener(findListener);

        // field find
        panel.add(findText,
                new GridBagConstraints(0, 0, 1, 1, 1, 0
                        ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        // button find
        panel.add(find,
                new GridBagConstraints(1, 0, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        // button find next
        panel.add(findNext,
                new GridBagConstraints(2, 0, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        notePanel.add(panel,
                new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 4, 3), 0, 0));

        setLayout(new GridBagLayout());

        this.add(getMainPanel(),
               new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                   GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        BGSwingUtilites.handleMouseClicked(table, e -> handleMouseClicked(e));
    }

    private void handleMouseClicked( MouseEvent event )
    {
        // Any click count above one opens the row; repeated calls while already editing are
        // ignored because editItem checks edited.
        if (SwingUtilities.isLeftMouseButton( event ) && event.getClickCount() > 1) {
            editItem();
        }
    }

    private JPanel getMainPanel()
    {
        tablePanel.setLayout(tableCardLayout);
        tablePanel.add(infoPanel, "table");
        tablePanel.add(patternPanel, BUTTON_PATTERN);
        tablePanel.add(notePanel, "editor");

        // One listener serves all four buttons and dispatches on the action command, the same
        // string each button is stored under in buttonMap.
        ActionListener actionListener = e -> {
            String actionCommand = e.getActionCommand();
            if (BUTTON_SAVE.equals(actionCommand)) {
                saveConfigButton_actionPerformed(e);
            } else if (BUTTON_SET.equals(actionCommand)) {
                setConfigButton_actionPerformed(e);
            } else if (BUTTON_CANCEL.equals(actionCommand)) {
                cancelConfigButton_actionPerformed(e);
            } else if (BUTTON_PATTERN.equals(actionCommand)) {
                patternConfigButton_actionPerformed(e);
            }
        };

        // Save and cancel start disabled and are enabled only in edit mode; set starts enabled.
        ConfigButton saveConfigButton = new ConfigButton("Сохранить", false, BUTTON_SAVE, actionListener);
        ConfigButton cancelConfigButton = new ConfigButton("Отменить", false, BUTTON_CANCEL, actionListener);
        ConfigButton setConfigButton = new ConfigButton("Установить", BUTTON_SET, actionListener);

        // A toggle rather than a plain button, because its selected state decides which card is
        // shown during editing and which text gets saved.
        BGToggleButton patternConfigButton = new BGToggleButton();
        patternConfigButton.setMargin( new Insets(2, 4, 2, 2));
        patternConfigButton.setText("Шаблон");
        patternConfigButton.setEnabled(false);
        patternConfigButton.setActionCommand(BUTTON_PATTERN);
        patternConfigButton.addActionListener(actionListener);
        buttonMap.put(BUTTON_PATTERN, patternConfigButton);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveConfigButton, new GridBagConstraints(1, 0, 1, 1, 0, 0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 5), 0, 0));
        buttonPanel.add(cancelConfigButton, new GridBagConstraints(2, 0, 1, 1, 0, 0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 10), 0, 0));
        buttonPanel.add(setConfigButton, new GridBagConstraints(3, 0, 1, 1, 0, 0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
        buttonPanel.add(patternConfigButton, new GridBagConstraints(4, 0, 1, 1, 0, 0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Конфигурация "));
        panel.add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        panel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Case-insensitive search: both texts are lowercased, so offsets in the lowercased copy are
     * used directly to select in the editor.
     */
    private void find( String searchText, int offset )
    {
        String data = configEditorPane.getText().toLowerCase();
        searchText = searchText.toLowerCase();

        // When the last match ended at the very end of the text, the search restarts at 0.
        // Example: in "abc abc" searching "abc" selects 0..3, then 4..7; the next "Find next"
        // passes offset 7, equal to the length, and selects 0..3 again.
        if( offset == data.length() )
        {
            offset = 0;
        }
        int index = data.indexOf(searchText, offset);
        if (index != -1)
        {
            configEditorPane.select(index, index + searchText.length());
            configEditorPane.getCaret().setSelectionVisible(true);
        }
        else
        {
            // No match after the offset: search once more from the start so "Find next" wraps
            // around; with offset 0 the whole text was already searched, so nothing is selected.
            if( offset > 0 )
            {
                index = data.indexOf(searchText, 0);
                if (index != -1)
                {
                    configEditorPane.select(index, index + searchText.length());
                    configEditorPane.getCaret().setSelectionVisible(true);
                }
            }
        }
    }

    /**
     * Rebuilds the table rows from the files in the local settings folder; if the folder is
     * missing or not a directory the table is left unchanged.
     */
    public void setData()
    {
        final int moduleId = getModuleId();

        tryCall( () -> {
            File f = ClientUtils.getLocalSettingFolder();

            if (f.exists() && f.isDirectory())
            {
                List<ConfigData> configDatas = new ArrayList<>();

                // файлы локальных конфигураций
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Only readable regular files named local_ plus exactly three digits plus
                        // .config are listed, e.g. local_042.config.
                        return !pathname.isDirectory() && pathname.canRead() && pathname.getName().matches("^local_\\d{3}\\.config$");
                    }
                };

                // Id of the active configuration, 0 when the setting is absent.
                final int configId = clientSetup.getUserConfig().getInt("local.config.id", 0);

                for (File file : f.listFiles(fileFilter))
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    // The first line is the header "title<TAB>lastEdited millis<TAB>userId", the
                    // layout saveConfigButton_actionPerformed writes; files whose header does not
                    // split into exactly three fields are skipped. An empty file has no header
                    // line and is skipped as well.
                    String headerLine = reader.readLine();
                    reader.close();
                    if (headerLine == null)
                    {
                        continue;
                    }
                    String[] headerField = headerLine.split("\t");

                    if (headerField.length == 3)
                    {
                        // Characters 6 to 8 of the name are the three digits after "local_":
                        // "local_042.config" gives id 42.
                        int id =  Utils.parseInt(file.getName().substring(6, 9));
                        // An unparsable user id becomes 0, and an unparsable timestamp falls back
                        // to the file's modification time.
                        int userId = Utils.parseInt(headerField[2], 0);

                        configDatas.add(new ConfigData()
                            .setId(id)
                            .setTitle(headerField[0])
                            .setLastEdited(new Date(Utils.parseLong(headerField[1], file.lastModified())))
                            .setUserId(userId)
                            .setUserName(getUserName(userId))
                            .setActive(id == configId) );
                    }
                }

                configTableModel.setData( configDatas );
                edited = false;
            }
        });
        // Runs after the scan even when the folder was not found.
        patternPanel.init(module, moduleId);
    }

    /**
     * Opens the selected row for editing only on a left click with exactly two clicks.
     */
    void tableConfig_mouseClicked( MouseEvent mouseEvent )
    {
        if (SwingUtilities.isLeftMouseButton( mouseEvent ) && mouseEvent.getClickCount() == 2) {
            editItem();
        }
    }

    void saveConfigButton_actionPerformed(ActionEvent actionEvent)
    {
        // A blank title is rejected before any state changes, so the user stays in the editor.
        if (configTitle.getText().trim().length() == 0)
        {
            ClientUtils.showErrorMessageDialog("Введите название");
            return;
        }

        // In pattern view the editor text is first rebuilt from the pattern panel, so the changes
        // made there are what gets written.
        if (buttonMap.get(BUTTON_PATTERN).isSelected())
        {
            configEditorPane.setText(patternPanel.getTextConfig());
        }

        // Id 0 marks a config created by newItem. Indexes 1, 2, 3… are probed until no file
        // exists; e.g. with files for 1 and 2 the new config gets 3. A first free index above 999
        // is refused because file names hold only three digits.
        if (configData.getId() == 0)
        {
            int index = 1;
            File file;
            while (true)
            {
                file = ClientSetup.getLocalConfigFile(index);
                if (!file.exists())
                {
                    break;
                }
                index++;
            }
            if (index > 999)
            {
                ClientUtils.showErrorMessageDialog("Количество конфигураций превысило максимальное значение (999).\nСохранение невозможно.");
                return;
            }

            configData.setId(index);
        }

        // Title and body are trimmed before being stored and written.
        configData.setModuleId(getModuleId());
        configData.setLastEdited(new Date());
        configData.setTitle(configTitle.getText().trim());
        configData.setConfig(configEditorPane.getText().trim());
        configData.setUserId(clientSetup.getUserId());

        // File layout: one header line "title TAB lastEdited millis TAB userId", then the body;
        // setData reads back only the header.
        TryCall.call(() -> {
            File configFile = ClientSetup.getLocalConfigFile(configData.getId());
            Writer writer = new OutputStreamWriter(new FileOutputStream(configFile), "UTF-8");
            writer.write(configData.getTitle());
            writer.write("\t");
            writer.write(String.valueOf(configData.getLastEdited().getTime()));
            writer.write("\t");
            writer.write(String.valueOf(configData.getUserId()));
            writer.write("\n");
            writer.write(configData.getConfig());
            writer.flush();
            writer.close();

            // Reloads the list so the new or changed row appears, then leaves edit mode.
            // saveLastUsedView runs before the card switch because it reads the toggle state and
            // then clears it.
            setData();

            edited = false;
            buttonMap.get(BUTTON_SAVE).setEnabled(false);
            buttonMap.get(BUTTON_CANCEL).setEnabled(false);
            buttonMap.get(BUTTON_SET).setEnabled(true);
            buttonMap.get(BUTTON_PATTERN).setEnabled(false);
            saveLastUsedView();
            tableCardLayout.show(tablePanel, "table");
        });
    }

    /**
     * Leaves edit mode without writing; the file on disk is unchanged, and configData and the
     * editor keep their contents until the next newItem or editItem.
     */
    void cancelConfigButton_actionPerformed(ActionEvent e)
    {
        edited = false;
        buttonMap.get(BUTTON_SAVE).setEnabled(false);
        buttonMap.get(BUTTON_CANCEL).setEnabled(false);
        buttonMap.get(BUTTON_SET).setEnabled(true);
        buttonMap.get(BUTTON_PATTERN).setEnabled(false);
        tableCardLayout.show(tablePanel, "table");
        saveLastUsedView();
    }

    /**
     * Makes the selected row active by storing its id as "local.config.id" and saving the user
     * config; setData then rereads the files so the active column moves to this row.
     */
    void setConfigButton_actionPerformed(ActionEvent e)
    {
        configData = configTableModel.getSelectedRow();
        if (configData == null)
        {
            ClientUtils.showErrorMessageDialog("Выберите конфиг");
        }
        else
        {
            tryCall( () -> {
                clientSetup.getUserConfig().set("local.config.id", String.valueOf(configData.getId()));
                clientSetup.saveUserConfig();
            } );
            setData();
        }
    }

    /**
     * Switches views during editing and carries the text across: selecting the toggle loads the
     * editor text into the pattern panel, deselecting it writes the pattern panel's text back into
     * the editor.
     */
    void patternConfigButton_actionPerformed(ActionEvent e)
    {
        if (buttonMap.get(BUTTON_PATTERN).isSelected())
        {
            patternPanel.setDataPatternTable(configEditorPane.getText(), true);
            tableCardLayout.show(tablePanel, BUTTON_PATTERN);
        }
        else
        {
            configEditorPane.setText(patternPanel.getTextConfig());
            tableCardLayout.show(tablePanel, "editor");
        }
    }

    /**
     * Stores the view in use as "isPattern": the number when it differs from defaultView,
     * otherwise "default". With defaultView 0, a selected toggle stores "1" and an unselected one
     * "default". The toggle is then cleared so the next edit starts from the stored setting.
     */
    private void saveLastUsedView()
    {
        int sel = buttonMap.get(BUTTON_PATTERN).isSelected() ? 1 : 0;
        if (sel != defaultView)
        {
            clientSetup.getUserConfig().set("isPattern", String.valueOf(sel));
        }
        else
        {
            clientSetup.getUserConfig().set("isPattern", "default");
        }

        buttonMap.get(BUTTON_PATTERN).setSelected(false);
    }

    /**
     * Starts a new, empty config with id 0, which tells saveConfigButton_actionPerformed to
     * allocate a free file index.
     */
    public void newItem()
    {
        if (! edited)
        {
            edited = true;
            buttonMap.get(BUTTON_SAVE).setEnabled(true);
            buttonMap.get(BUTTON_CANCEL).setEnabled(true);
            buttonMap.get(BUTTON_SET).setEnabled(false);
            buttonMap.get(BUTTON_PATTERN).setEnabled(true);

            configData = new ConfigData();
            configTitle.setText("");
            configEditorPane.setText("");
            tableCardLayout.show(tablePanel, "editor");
        }
    }

    /**
     * Loads the selected row into the editor and enters edit mode; a message is shown when no row
     * is selected.
     */
    public void editItem()
    {
        if (! edited)
        {
            configData = configTableModel.getSelectedRow();
            if (configData == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите конфиг");
            }
            else
            {
                // Table rows carry only header fields, so the body is fetched by id before the
                // editor is filled.
                configData.setConfig(ClientSetup.getLocalConfig(configData.getId()));
                configTitle.setText(configData.getTitle());
                configEditorPane.setText(configData.getConfig());

                edited = true;
                buttonMap.get(BUTTON_SAVE).setEnabled(true);
                buttonMap.get(BUTTON_CANCEL).setEnabled(true);
                buttonMap.get(BUTTON_SET).setEnabled(false);
                buttonMap.get(BUTTON_PATTERN).setEnabled(true);
                // The pattern panel is filled now so it is ready if this edit opens in the pattern
                // view.
                patternPanel.setDataPatternTable(configEditorPane.getText(), true);

                // The view comes from "isPattern", defaulting to defaultView: 0 opens the text
                // editor, 1 opens the pattern panel with the toggle selected; any other value
                // matches no case and leaves the current card showing.
                switch (clientSetup.getUserConfig().getInt("isPattern", defaultView))
                {
                    case 0:
                        tableCardLayout.show(tablePanel, "editor");
                        break;
                    case 1:
                        tableCardLayout.show(tablePanel, BUTTON_PATTERN);
                        buttonMap.get(BUTTON_PATTERN).setSelected(true);
                        break;
                }
            }
        }
    }

    /**
     * Deletes the selected config's file after confirmation; does nothing while editing.
     */
    public void deleteItem()
    {
        if (! edited)
        {
            configData = configTableModel.getSelectedRow();
            if (configData == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите конфиг");
            }
            else if (configData.isActive())
            {
                ClientUtils.showErrorMessageDialog("Нельзя удалить активный конфиг");
            }

            else if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить конфиг?", "Удаление",  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                tryCall( () ->
                {
                    // Removes the file first, then the row still selected in the table.
                    ClientSetup.getLocalConfigFile(configData.getId()).delete();
                    configTableModel.deleteRow(configTableModel.getSelectedRow());
                } );
            }
        }
    }

    /**
     * Columns show the values setData fills from each header: id, active flag, last edit time,
     * title and user name.
     */
    class ConfigTableModel extends BGTableModel<ConfigData>
    {
        public ConfigTableModel( String name )
        {
            super( name );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Активная", 80, 80, 80, "active", true);
            addColumn("Дата", 150, 160, 170, "lastEdited", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Пользователь", 200, 250, 300, "userName", true, HorizontalAlignmentTableCellRenderer.CENTER());
        }
    }

    /**
     * Button that registers itself in buttonMap under its action command, the same string the
     * shared listener in getMainPanel dispatches on.
     */
    class ConfigButton extends BGButton
    {
        /**
         * Creates the button enabled.
         */
        ConfigButton(String text, String actionCommand, ActionListener actionListener)
        {
            this(text, true, actionCommand, actionListener);
        }

        ConfigButton(String text, boolean enabled, String actionCommand, ActionListener actionListener)
        {
            this.setText(text);
            this.setEnabled(enabled);
            this.setActionCommand(actionCommand);
            this.setMargin( new Insets(2, 4, 2, 4));
            this.addActionListener(actionListener);

            buttonMap.put(actionCommand, this);
        }


    }
}
