/*
 * Swing panel for listing, creating, editing and deleting links between event types and handler
 * classes, either for the script picked in the parent tab's combo box or, in global mode, under
 * script id 0. The outer panel stacks an empty toolbar, a table of links and a hidden editor; the
 * inner editor panel holds the form, event-type list and class chooser. Refresh must run first: it
 * fetches the service port and fills the event-type map shared by the form and by the table's
 * event column. Picking a script reloads the table, and saving or deleting in the form refreshes
 * it and re-enables the combo box.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.module.common.DBInfoManager;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Outer panel; owns the table and the editor, and shares the service, combo box and global flag
 * with the inner panels.
 */
public class EventFunctionsPanel
        extends BGUPanel {

    /**
     * Event types keyed by EventType.toKey(), filled once by the first refresh; link rows store
     * only that key, so both the table and the edit form look events up here.
     */
    private final Map<String, EventType> eventTypeMap = new HashMap<>();

    private EventScriptTabPanel parentPanel;

    /**
     * Assigned on every refresh, so actions that call it depend on a refresh having run first.
     */
    EventScriptService service;
    private BGUTable table;
    EventScriptLinkTableModel model;
    /**
     * Taken from the parent tab, so script selection is shared with the other panels of that tab.
     */
    BGUComboBox<IdTitle> scriptCombo;

    /**
     * Form for a single link; it is wrapped into the outer editor below.
     */
    private EventFunctionEditor scriptEditor = new EventFunctionEditor();
    private BGEditor editor = new BGEditor();

    /**
     * True for links that belong to no script; these are stored and loaded under script id 0.
     */
    boolean global = false;

    public EventFunctionsPanel(boolean global, EventScriptTabPanel parent) {
        this.global = global;
        this.parentPanel = parent;
        this.scriptCombo = parentPanel.getScriptCombo();
    }

    @Override
    protected void jbInit() {
        // The class name is passed as the model's name.
        model = new EventScriptLinkTableModel(EventScriptLinkTableModel.class.getName());

        table = new BGUTable( model );

        editor.addForm(BGSwingUtilites.wrapBorder(scriptEditor, "Редактор"));

        setLayout(new GridBagLayout());
        add(getToolBarPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(editor, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Any change in the shared script combo reloads the table for the newly picked script.
        scriptCombo.addActionListener(e -> performAction("script_selected"));
        BGSwingUtilites.handleEdit(table, this, "edit");
        // Stays hidden until the form's new or edit action opens it; the form's close action hides
        // it again.
        editor.setVisible(false);
    }

    private JPanel getToolBarPanel() {
        return new JPanel(new GridBagLayout());
    }

    @Override
    protected void initActions() {
        // Gets the service port and, on the first run only, loads event types; later refreshes
        // reuse the cached map and list and only refresh the class chooser through the form's
        // refresh.
        new BGActionRefresh(this, e -> {
            service = getContext().getPort(EventScriptService.class);
            if(eventTypeMap.isEmpty()) {
                // The global flag picks the first argument: 0 in global mode, 1 otherwise.
                List<EventType> events = service.getEventTypeList(global ? 0 : 1, true);
                events.forEach(eventType -> {
                    eventTypeMap.put(eventType.toKey(), eventType);
                });
                // The same list feeds the form's event picker, so both views show one set of
                // EventType objects.
                scriptEditor.eventTypeList.setData(events);
            }
            scriptEditor.performAction("refresh");
        });

        // loads the links of the selected script (script id 0 in global mode)
        new DefaultAction(this, "script_selected", "") {
            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                // In global mode a placeholder item with id 0 stands in for the combo selection;
                // with no selection the table is cleared instead of queried.
                IdTitle item = global ? new IdTitle(0, "") : scriptCombo.getSelectedItem();
                model.setData(item != null ? service.getEventLinksByScript(item.getId()) : new ArrayList<>());
            }
        };

        // Removes the selected row after confirmation; nothing happens with no selection or when
        // the user declines.
        new BGActionDelete(this, e -> {
            EventScriptLink scriptLink = model.getSelectedRow();
            if( scriptLink != null &&
                    BGSwingUtilites.confirmDelete("", scriptLink) ) {
                service.deleteEventScriptLink(scriptLink.getId());
                // A general refresh first, then the table reload for the current script.
                performAction("refresh");
                performAction("script_selected");
            }
        });
    }

    /**
     * Link form: title, on/off toggle, event picker and handler-class chooser, with locks that
     * separate editing an existing link from creating a new one.
     */
    private class EventFunctionEditor
            extends BGUPanel {

        /**
         * The link being created or edited; the OK action writes the form values into it and saves
         * it.
         */
        private EventScriptLink current;

        private BGTextField titleText = new BGTextField();
        /**
         * The two toggles are put into one ButtonGroup, so exactly one of them stays pressed once
         * either is set.
         */
        private JToggleButton onButton = new JToggleButton("ДА");
        private JToggleButton offButton = new JToggleButton("НЕТ");

        private EventPanel eventPanel = new EventPanel();

        private TitlePanel eventTitlePanel = new TitlePanel("Событие: ", "Изменить событие...");
        private TitlePanel classTitlePanel = new TitlePanel("Класс обработчика: ", "Изменить класс...");

        private NewClassPanel newClassPanel = new NewClassPanel();

        private BGUList<EventType> eventTypeList = new BGUList<>();
        /**
         * The constructor arguments are passed through as given.
         */
        private DynamicClassChooser chooser = new DynamicClassChooser(false, 1);

        @Override
        protected void jbInit() {
            chooser.setNewClass(false);
            // Copying the picked class name into the new-class field lets the user start from an
            // existing name; adjusting events are skipped so one selection writes once.
            chooser.getClassNamesList().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    newClassPanel.className.setText(chooser.getSelectedClass());
                }
            });
            newClassPanel.newButton.addActionListener(e -> {
                // Only an empty field is rejected; a name made of spaces passes this check and
                // goes to the chooser.
                if(newClassPanel.className.getText().isEmpty()) {
                    ClientUtils.showErrorMessageDialog("Ведите название класса!");
                }else {
                    // The chooser receives the typed name before its new_class action is run.
                    chooser.setNewNameClass(newClassPanel.className.getText());
                    chooser.performAction("new_class");
                }
            });

            setLayout(new GridBagLayout());
            add(getTitlePanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            add(getEventAndClassPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        }

        private JPanel getTitlePanel() {
            ButtonGroup buttonGroup = new ButtonGroup();
            onButton.setActionCommand("on");
            buttonGroup.add(onButton);
            offButton.setActionCommand("off");
            buttonGroup.add(offButton);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Название: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(titleText, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            panel.add(new JLabel("Активен: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));
            panel.add(onButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(offButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }

        private JPanel getEventAndClassPanel() {
            // Two equal columns: events on the left, handler classes on the right; the fixed
            // 300-pixel height keeps both lists usable.
            JPanel panel = new JPanel(new GridLayout(1, 2));
            panel.setMinimumSize(new Dimension(100, 300));
            panel.setPreferredSize(new Dimension(100, 300));
            panel.add(getEventPanel());
            panel.add(getClassPanel());
            return panel;
        }

        private JPanel getEventPanel() {
            eventTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Each selection change updates the read-only event id field and the target of the
            // docs button.
            eventTypeList.addListSelectionListener(e -> eventPanel.setEventClassName(eventTypeList.getSelectedValue()));
            eventTitlePanel.getButton().addActionListener(e -> {
                // The change button only works while the list is locked by the edit action: it
                // unlocks the list and hides itself, so it acts once per opening of the form.
                if (!eventTypeList.isEnabled()) {
                    eventTypeList.setEnabled(true);
                    eventTitlePanel.getButton().setVisible(false);
                }
            });
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(eventTitlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(new JScrollPane(eventTypeList), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(new JLabel("Класс события: "), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(eventPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            return panel;
        }

        private JPanel getClassPanel() {
            // Same unlocking pattern as the event button, but it also enables the new-class field
            // and button.
            classTitlePanel.getButton().addActionListener(e -> {
                if (!chooser.isEnabled()) {
                    chooser.setEnabled(true);
                    classTitlePanel.getButton().setVisible(false);
                    newClassPanel.setEnabled(true);
                }
            });
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(classTitlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(chooser, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(new JLabel("Создать новый класс обработчика: "), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(newClassPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            return panel;
        }

        @Override
        protected void initActions() {
            new BGActionRefresh(this, e -> {
                // The chooser is told which interface and superclass handler classes relate to
                // before it reloads its class list.
                chooser.setIfaceName(service.getInterfaceName());
                chooser.setSuperclassName(service.getSuperclassName());
                chooser.performAction("refresh");
            });

            // Starts a new link with everything unlocked, so the change buttons are hidden.
            new BGActionNew(this, e -> {
                if (!global){
                    // Outside global mode a script must be picked; without one the action returns
                    // silently. The combo is then locked so the script under edit cannot change
                    // before saving.
                    if(EventFunctionsPanel.this.scriptCombo.getSelectedItem() == null) {
                        return;
                    } else{
                        EventFunctionsPanel.this.scriptCombo.setEnabled(false);
                    }
                }
                current = new EventScriptLink();
                titleText.setText("");
                // Setting the ON toggle also releases OFF through the shared ButtonGroup, so new
                // links start active.
                onButton.setSelected(true);
                chooser.clearSelection();
                chooser.setEnabled(true);
                chooser.setToolTipText("Используйте двойной клик для создания/редактирования класса\"");
                eventTypeList.clearSelection();
                eventPanel.setEventClassName(null);
                eventTypeList.setEnabled(true);
                // Clears the list filter, so every event type is shown for picking.
                eventTypeList.resetFilter();
                newClassPanel.setEnabled(true);
                eventTitlePanel.getButton().setVisible(false);
                classTitlePanel.getButton().setVisible(false);
                performActionOpen();
            });

            // Loads the selected row into the form with event and class locked; the change buttons
            // show so the user can unlock either one.
            new BGActionEdit(this, e -> {
                if (!global && scriptCombo.getSelectedItem() == null) {
                    return;
                }
                // The row object itself becomes current, so OK saves changes to the same link id.
                current = model.getSelectedRow();
                if(current == null){
                    throw new BGMessageException("Выберите скрипт!");
                } else {
                    if (!global){
                        scriptCombo.setEnabled(false);
                    }
                }
                titleText.setText(current.getTitle());
                onButton.setSelected(current.isEnable());
                offButton.setSelected(!current.isEnable());
                chooser.setSelectedItem(current.getClassName());
                chooser.setEnabled(false);
                chooser.setToolTipText("");
                // The stored key is looked up in the cached map; a key not found there (for
                // example an event type no longer returned by the service) leaves no selection and
                // keeps the list unlocked, so a valid event must be picked before OK.
                EventType eventType = eventTypeMap.get(current.getEventKey());
                if(eventType != null) {
                    eventTypeList.resetFilter(); // т.к. не все типы событий попадают в список
                    eventTypeList.setSelectedValue(eventType, true);
                    eventTypeList.setEnabled(false);
                } else {
                    eventTypeList.clearSelection();
                    eventTypeList.setEnabled(true);
                }
                // A null type here clears both the event id field and the docs target.
                eventPanel.setEventClassName(eventType);
                newClassPanel.setEnabled(false);
                eventTitlePanel.getButton().setVisible(true);
                classTitlePanel.getButton().setVisible(true);
                performActionOpen();
            });

            // Deletes the link in the form without confirmation when one is loaded; in either case
            // the form is closed.
            new BGActionDelete(this, e -> {
                if(current != null) {
                    service.deleteEventScriptLink(current.getId());
                    EventFunctionsPanel.this.performAction("refresh");
                }
                performActionClose();
            });

            new DefaultAction(this, "ok", "OK") {
                @Override
                public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                    // Checks run in order event, class, title; the first missing value is reported
                    // as a message and nothing is saved.
                    if (eventTypeList.getSelectedValue() == null) {
                        throw new BGMessageException("Не указано событие");
                    } else if (Utils.isBlankString(chooser.getSelectedClass())) {
                        throw new BGMessageException("Не указан \"Класс обработчика\"");
                    } else if(Utils.isBlankString(titleText.getText())) {
                        throw new BGMessageException("Не указано название скрипта");
                    }
                    // Every form value is written into current, including the script id, which is
                    // 0 in global mode and the combo's id otherwise.
                    current.setTitle(titleText.getText())
                            .setClassName(chooser.getSelectedClass())
                            .setEventKey(eventTypeList.getSelectedValue().toKey())
                            .setScriptId( global ? 0 : scriptCombo.getSelectedItem().getId())
                            .setEnable( onButton.isSelected());
                    service.updateEventScriptLink(current);
                    // The form closes, the list reloads for the current script, and the combo is
                    // unlocked again.
                    performActionClose();
                    EventFunctionsPanel.this.performAction("refresh");
                    EventFunctionsPanel.this.performAction("script_selected");
                    scriptCombo.setEnabled(true);
                }
            };

            new DefaultAction(this, "close", "Отмена") {
                @Override
                public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                    // Cancelling unlocks the script combo that the new and edit actions locked,
                    // and hides the outer editor.
                    scriptCombo.setEnabled(true);
                    editor.setVisible(false);
                }
            };
        }
    }

    /**
     * Text field plus button for creating a new handler class; the form enables or disables both
     * together.
     */
    class NewClassPanel
            extends JPanel {
        private JTextField className;
        private BGButton newButton;

        NewClassPanel() {
            super(new GridBagLayout());
            className = new JTextField(30);
            newButton = new BGButton("Создать...");
            add(className, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(newButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        }

        /**
         * JPanel.setEnabled alone leaves child components as they are, so the field's editability
         * and the button are switched here too.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            className.setEditable(enabled);
            newButton.setEnabled(enabled);
        }

        public JTextField getClassName() {
            return className;
        }

        public BGButton getNewButton() {
            return newButton;
        }
    }

    /**
     * Label on the left that takes the spare width, with a button on the right at its natural
     * size; the form uses it for the "change" buttons.
     */
    class TitlePanel
            extends JPanel {
        private JLabel label;
        private JButton button;

        TitlePanel(String title, String buttonText) {
            super(new GridBagLayout());
            label = new JLabel();
            button = new JButton();
            add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            label.setText(title);
            button.setText(buttonText);
        }

        public JButton getButton() {
            return button;
        }
    }

    /**
     * Read-only display of the selected event id, plus a button that opens API documentation for
     * it in the system browser.
     */
    class EventPanel
            extends JPanel {
        private JTextField eventClassName;
        private BGButton docsButton;

        EventPanel() {
            super(new GridBagLayout());
            eventClassName = new JTextField(30);
            docsButton = new BGButton("javadocs");
            add(eventClassName, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(docsButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
            // The background is read before setEditable(false) and set back afterwards, so the
            // read-only field keeps its editable look.
            Color bgColor = eventClassName.getBackground();
            eventClassName.setEditable(false);
            eventClassName.setBackground(bgColor);

            docsButton.addActionListener(actionEvent -> {
                // An empty command means no event is selected, so the button does nothing.
                if(actionEvent.getActionCommand() == null || actionEvent.getActionCommand().isEmpty()){
                    return;
                }
                Desktop desktop = Desktop.isDesktopSupported()? Desktop.getDesktop() : null;
                // Without desktop browse support the click is ignored rather than failing.
                if (desktop == null || !desktop.isSupported(Desktop.Action.BROWSE)) {
                    return;
                }
                tryCall(() -> {
                    // The dotted event id becomes a path: "a.b.SomeEvent" turns into
                    // "a/b/SomeEvent", which is used as the page name.
                    String uri = actionEvent.getActionCommand().replace('.', '/');
                    // The documentation address includes the server version of the active database
                    // connection.
                    String version = DBInfoManager.getManager().getActiveDBInfo().getServerVersion();
                    desktop.browse(new URI("https://vendor-docs.example/versions/v" + version + "/javadoc/" + uri + ".html"));
                });
            });
        }

        /**
         * The event id is stored in both the text field and the button's action command, which the
         * click handler reads back; null gives an empty string, which disables the button's
         * action.
         */
        public void setEventClassName(EventType eventType) {
            final String actionCommand = eventType != null ? eventType.getEventId() : "";
            eventClassName.setText(actionCommand);
            docsButton.setActionCommand(actionCommand);
        }
    }

    /**
     * Table model for link rows; all columns read bean properties except the event column, which
     * is resolved through the shared map.
     */
    class EventScriptLinkTableModel
            extends BGTableModel<EventScriptLink> {

        public EventScriptLinkTableModel(String name) {
            super(name);
        }

        @Override
        protected void initColumns() {
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Событие", -1, -1, -1, "eventId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Класс", -1, -1, -1, "className", true, HorizontalAlignmentTableCellRenderer.LEFT());
            // The active column gets a fixed width of 80 and no alignment renderer.
            addColumn("Активен", 80, 80, 80, "enable", true);
            // Adds the id column after the four visible ones.
            addColumnId();
        }

        @Override
        public Object getValue(EventScriptLink val, int column) throws Exception {
            Object o;
            switch (getIdentifier(column)) {
                case "eventId": {
                    // Shows the event's title when its key is in the map; otherwise shows the raw
                    // key, e.g. key "x" shows "??? (x)". Before the first refresh the map is
                    // empty, so every row shows this form.
                    o = Optional.ofNullable(eventTypeMap.get(val.getEventKey()))
                            .map(eventType -> eventType.getTitle())
                            .orElse("??? (" + val.getEventKey() + ")")
                    ;
                    break;
                }
                default: {
                    // All other columns use the base model's property lookup by identifier.
                    o = super.getValue(val, column);
                    break;
                }
            }
            return o;
        }
    }
}
