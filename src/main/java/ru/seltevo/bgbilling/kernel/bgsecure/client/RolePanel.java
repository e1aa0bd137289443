/*
 * Shows the role tree and the role editor side by side in a horizontal split. It wires the
 * refresh, new, edit and delete actions and a tree double-click to RoleService calls and to the
 * editor. RoleEditor reads the protected roleService and roleTreeTablePanel fields directly to
 * load roles, save a role and lock the tree while editing. A PermissionKitUpdateEvent refreshes
 * the tree and makes the editor reload its lists.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Панель для работы со списком ролей.
 */
public class RolePanel extends BGUPanel implements EventSubscriber<PermissionKitUpdateEvent> {
    
    /**
     * This is created by getEditorPanel during jbInit; the event handler and the new and edit
     * actions use it, so they rely on jbInit having run.
     */
    private RoleEditor roleEditor;

    protected RoleService roleService;
    protected RoleTreeTablePanel roleTreeTablePanel;

    public RolePanel(RoleService roleService) {
        this.roleService = roleService;
    }

    protected void jbInit() throws Exception {
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getRoleTreeTablePanel(), getEditorPanel(), 500L);

        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Subscribing after both halves are built means onEvent always finds the editor.
        EventBus.subscribe(PermissionKitUpdateEvent.class, this);
    }

    @Override
    public void onEvent(PermissionKitUpdateEvent event) {
        performAction("refresh");
        // The editor never reads the event argument, so null is passed here; the editor is also
        // subscribed to the same event on its own.
        roleEditor.onEvent(null);
    }

    private JPanel getRoleTreeTablePanel() throws BGException {
        // The panel is created only once, so the double-click listener is attached only once
        // however often this method is called.
        if (roleTreeTablePanel == null) {
            roleTreeTablePanel = new RoleTreeTablePanel();
            roleTreeTablePanel.getTree().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left double-click opens the editor with the role fetched again from the
                    // service by its id, not with the tree item itself; with no selection nothing
                    // happens.
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        roleTreeTablePanel.getSelectedRole().ifPresent(role -> tryCall(() -> {
                            roleEditor.openEditor(roleService.getByRoleId(role.getId()));
                        }));
                    }
                }
            });
        }
        return roleTreeTablePanel;
    }

    private JPanel getEditorPanel() {
        roleEditor = new RoleEditor(this);
        // The editor stays hidden until openEditor shows it.
        roleEditor.setVisible(false);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(roleEditor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    protected void initActions() {
        // Refresh reloads the tree with the same getRoleItems call the editor uses for its list of
        // roles that can be included.
        new AbstractBGUPanel.BGActionRefresh(this, e -> roleTreeTablePanel.setRoles(roleService.getRoleItems(true, false)));
        // Passing null makes openEditor clear the form for a new role.
        new AbstractBGUPanel.BGActionNew(this, e -> roleEditor.openEditor(null));
        new AbstractBGUPanel.BGActionEdit(this, e -> roleTreeTablePanel.getSelectedRole().ifPresent(role -> tryCall(() -> {
            roleEditor.openEditor(roleService.getByRoleId(role.getId()));
        })));

        new AbstractBGUPanel.BGActionDelete(this, e -> roleTreeTablePanel.getSelectedRole().ifPresent(role -> {
            if (ClientUtils.confirmDelete(role.getTitle())) {
                // Deletion needs confirmation first, and the tree is reloaded after the delete
                // call.
                tryCall(() -> roleService.deleteRoleById(role.getId()));
                performAction("refresh");
            }
        }));
    }
}
