/*
 * Swing panel that lists users from UserService one page at a time. The list can be filtered by
 * text matched against one chosen attribute, by status and by role, and an editor can be opened
 * below the table in a vertical split pane. Every filter change calls doFilter, which moves to
 * page 1 and runs the asynchronous "refresh" action; its background step queries findUsers with
 * the current filter values and page, and done fills the table, the pager and the record count.
 * The role list is cached in roleItems and loaded lazily through RoleService. It is shared by the
 * role filter, the table's role column and the editor, and it is emptied before New/Edit and on
 * each RoleUpdateEvent so that the next read loads it again.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class UserManager extends BGUPanel   implements EventSubscriber<RoleUpdateEvent>
{
    /**
     * Holds the split pane's own divider width, read in jbInit before the divider is set to 0.
     * startEdit restores it so the divider shows while editing, and the editor's hide handler sets
     * it back to 0.
     */
    private int dividerSize;
    private JSplitPane splitPane;

    private JLabel recordCountLabel = new JLabel();

    private UserEditor editor;

    /**
     * Cached roles; while this is null or empty, getRoleItems fetches them again from roleService,
     * which is why several actions clear it to force a reload.
     */
    private List<RoleItem> roleItems = null;

    private JTextField filterValue = new JTextField();
    private BGUComboBox<IdTitle> typeBox = new BGUComboBox<IdTitle>();
    private BGUComboBox<IdTitle> roleFilter = new BGUComboBox<IdTitle>();

    private BGUComboBox<KeyValue> filterField = new BGUComboBox<KeyValue>();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    private UserTableModel tableModel;

    private RoleService roleService = null;

    /**
     * The key of the selected entry is passed as the first argument of findUsers and chooses which
     * user attribute filterValue is matched against.
     */
    private List<KeyValue> filterFieldItems =
            Arrays.asList(
                    new KeyValue("name", "Имя пользователя"),
                    new KeyValue("login", "Логин пользователя"),
                    new KeyValue("email", "E-mail"),
                    new KeyValue("descr", "Описание"));

    /**
     * Each entry's id is sent as the status argument of findUsers; the first entry sends -1, and
     * the other two send User status constants.
     */
    private List<IdTitle> typeItems =
            Arrays.asList(
                    new IdTitle(-1, "Все"),
                    new IdTitle(User.STATUS_ACTIVE, "Работает"),
                    new IdTitle(User.STATUS_LOCKED, "Заблокирован"));

    /**
     * Only stores the role service and fills the attribute selector; the components themselves are
     * built in jbInit.
     */
    public UserManager(RoleService roleService)
    {
        this.roleService = roleService;
        filterField.setData(filterFieldItems);
    }

    @Override
    protected void jbInit()
            throws Exception
    {
        tableModel = new UserTableModel();
        BGUTable table = new BGUTable(tableModel);

        // Links the table to the action registered under "edit" in initActions, which opens the
        // selected user through startEdit.
        BGSwingUtilites.handleEdit(table, this, "edit");

//  создаем компонент, разделяющий таблицу и редактор
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setLeftComponent(new JScrollPane(table));
        // A resize weight of 1 gives all extra height to the table on top, so the editor keeps its
        // preferred height when the panel grows.
        splitPane.setResizeWeight(1d);
        dividerSize = splitPane.getDividerSize();
        // Hides the divider (width 0) until an editor is shown; dividerSize keeps the original
        // width for startEdit.
        splitPane.setDividerSize(0);

//  создаем панель с таблицей и редактором
        setLayout(new GridBagLayout());
        add(getTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1d, 0d,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(splitPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1d, 1d,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // Registers this panel on the event bus so that role changes reach onEvent.
        EventBus.subscribe(RoleUpdateEvent.class, this);
    }

    private JPanel getTopPanel()
            throws Exception
    {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getFilterPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1d, 0d,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(getPagePanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1d, 0d,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getPagePanel()
    {
        // Moving to another page in the pager runs "refresh" again, and the request then uses the
        // page the pager now holds.
        pagePanel.addToHandler(event -> performAction("refresh"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(recordCountLabel, new GridBagConstraints(0, 1, 1, 1, 1d, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(pagePanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 5), 0, 0));
        return panel;
    }

    private void doFilter()
    {
        // Each filter change returns to page 1, since the previous page number may be beyond the
        // pages of the new result.
        pagePanel.setPageIndex(1);
        performAction("refresh");
    }

    private JPanel getFilterPanel()
            throws Exception
    {
        // Every insertion, removal or attribute change in the text triggers a new search at once,
        // so typing a word sends one request per keystroke.
        filterValue.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                doFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                doFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                doFilter();
            }
        });

        typeBox.setData(typeItems);

        typeBox.addActionListener(e -> doFilter());

        setDataRoleFilter();
        // Reacts only to SELECTED events, because changing the selection also fires DESELECTED for
        // the old item, which would otherwise run the search twice.
        roleFilter.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                doFilter();
            }
        });

        JPanel constrPanel = new JPanel(new GridBagLayout());

        constrPanel.setBorder(new BGTitleBorder("Фильтр"));
        constrPanel.add(filterField, new GridBagConstraints(0, 0, 1, 1, 0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        constrPanel.add(filterValue, new GridBagConstraints(1, 0, 1, 1, 1d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        constrPanel.add(new JLabel("Статус"), new GridBagConstraints(2, 0, 1, 1, 0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        constrPanel.add(typeBox, new GridBagConstraints(3, 0, 1, 1, 0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        constrPanel.add(new JLabel("Роль"), new GridBagConstraints(4, 0, 1, 1, 0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        constrPanel.add(roleFilter, new GridBagConstraints(5, 0, 1, 1, 0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(constrPanel, new GridBagConstraints(0, 0, 3, 1, 1d, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * Rebuilds the role combo from the cached roles, with IdTitle.NO_SELECT as the first entry so
     * that no role filter can be chosen.
     */
    private void setDataRoleFilter()
            throws Exception
    {
        List<IdTitle> roles = new ArrayList<>();
        roles.add(IdTitle.NO_SELECT);
        roles.addAll(getRoleItems());
        roleFilter.setData(roles);
    }

    @Override
    protected void initActions()
    {
        new AsyncAction<SearchResult<User>>(this, "refresh", "Обновить")
        {
            @Override
            protected SearchResult<User> doInBackground()
                    throws Exception
            {
                // Sends -1 as the role id when the combo has no selection at all.
                int selectedRoleItem = roleFilter.getSelectedItem() != null ? roleFilter.getSelectedItem().getId() : -1;

                // The fourth argument is fixed at -1 here, and the page object comes from the
                // pager, so the request uses the page size and index the pager shows.
                return getContext().getWebService(UserService.class).findUsers(
                        filterField.getSelectedItem().getKey(),
                        filterValue.getText(),
                        typeBox.getSelectedItem().getId(),
                        -1,
                        pagePanel.getPage(), selectedRoleItem);
            }

            @Override
            protected void done(SearchResult<User> result)
                    throws Exception
            {
                // A null result clears the table, sets an empty Page and shows a count of 0, so
                // the screen does not keep stale rows.
                tableModel.setData(result != null ? result.getList() : new ArrayList<>());
                pagePanel.setPage(result != null ? result.getPage() : new Page());
                recordCountLabel.setText("Всего записей: " + (result != null ? result.getPage().getRecordCount() : 0));
            }
        };

        new BGActionNew(this, e -> {
            // Emptying the cache makes the next getRoleItems call reload roles from the service;
            // the new user starts with role id -1.
            roleItems.clear();
            User user = new User();
            user.setRoleId(-1);
            startEdit(user);
        });

        new BGActionEdit(this, e -> {
            User user = tableModel.getSelectedRow();
            // Edit and Delete both need a selected row; when none is selected they show a message
            // and stop.
            if (user == null) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите пользователя для редактирования");
                return;
            }
            roleItems.clear();
            startEdit(user);
        });

        new BGActionDelete(this, e -> {
            User user = tableModel.getSelectedRow();
            if( user == null) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите пользователя для удаления");
                return;
            }
            // JOptionPane.OK_OPTION has the same value as YES_OPTION, so only a Yes answer deletes
            // the user and reloads the list.
            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить пользователя?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
                getContext().getWebService(UserService.class).deleteUser(user.getId());
                performAction("refresh");
            }
        });
    }

    /**
     * Creates the editor once and reuses it afterwards. It receives the role list when it is
     * created, and later only from onEvent.
     */
    private UserEditor getUserEditor()
            throws Exception
    {
        if (editor == null) {
            editor = new UserEditor(getContext());
            editor.performAction("refresh");
            editor.setRoleItems(getRoleItems());
            editor.setBorder(new BGTitleBorder("Редактор"));
            editor.addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentHidden(ComponentEvent e)
                {
                    splitPane.setDividerSize(0);
                    // Hiding the editor always collapses the divider, but the list is refreshed
                    // only when the editor's last command was "ok"; any other command leaves the
                    // table unchanged.
                    String lastActionCommand = UserManager.this.editor.getLastActionCommand();
                    if (Utils.notBlankString(lastActionCommand)) {
                        if (lastActionCommand.equals("ok")) {
                            performAction("refresh");
                        }
                    }
                }
            });
        }
        return editor;
    }

    private void startEdit(User user)
            throws Exception
    {
        // Both calls return the same editor instance. The user is set first, then the divider is
        // restored and the editor is placed as the bottom component.
        getUserEditor().setUser(user);
        splitPane.setDividerSize(dividerSize);
        splitPane.setRightComponent(getUserEditor());
    }

    private class UserTableModel extends BGTableModel<User>
    {
        public UserTableModel()
                throws BGException
        {
            super(UserTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            // Columns are addressed by identifier. getValue handles "status" and "roleId" itself
            // and leaves all other columns to BGTableModel.
            addColumn("Полное имя", -1, 90, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Логин", 150, 150, 150, "login", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("E-mail", 100, 150, 180, "email", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Статус", 120, 120, 120, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Роль", -1, 120, -1, "roleId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Описание", -1, 400, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(User user, int column)
                throws Exception
        {
            Object result = "";

            String identifier = getIdentifier(column);
            if ("status".equals(identifier)) {
                result = user.getStatusString();
            } else if ("roleId".equals(identifier) && Utils.notEmptyCollection(getRoleItems())) {
                result = getRoleItems().stream()
                        .filter(r -> r.getId() == user.getRoleId())
                        .findFirst()
                        .map(IdTitle::getTitle)
                        .orElse("<не установлена>");
            } else {
                result = super.getValue(user, column);
            }
            return result;
        }
    }

    private List<RoleItem> getRoleItems()
            throws Exception
    {
        // Checks for an empty list as well as null, so an empty answer from the service is
        // requested again on every call.
        if (Utils.isEmptyCollection(roleItems)) {
            roleItems = roleService.getRoleItems(false, true);
        }
        return roleItems;
    }

    @Override
    public void onEvent(RoleUpdateEvent event)
    {
        tryCall(() -> {
            // Clearing the cache before rebuilding the combo makes setDataRoleFilter load fresh
            // roles, and the editor gets the same new list only if it has already been created.
            roleItems.clear();
            setDataRoleFilter();
            if (editor != null) {
                editor.setRoleItems(getRoleItems());
            }
        });
    }
}
