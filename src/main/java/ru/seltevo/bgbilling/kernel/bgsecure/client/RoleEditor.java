/*
 * Edits one role's title, permission kits, included roles and menu, and sends the result through
 * the parent's RoleService. openEditor fills the form from a role, or blanks it for a new one,
 * disables the parent's role tree and keeps the role in currentRole. save validates the form and,
 * for an existing role, checks the chosen included roles against the hierarchy. It then writes the
 * role back, hides the editor, re-enables the tree, refreshes the parent and publishes a
 * RoleUpdateEvent. roleItems and permissionKits hold the last loaded choices, and save maps the
 * selected ids back onto them.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.IdTitle;

public class RoleEditor extends JPanel implements EventSubscriber<PermissionKitUpdateEvent> {

    private RolePanel parentPanel;
    private JTextField title = new JTextField();
    private BGControlPanelListSelect listIncludedRoles = new BGControlPanelListSelect();
    private BGControlPanelListSelect listPermissionKit = new BGControlPanelListSelect();
    private MenuPanel userMenuPanel;

    /**
     * These are the candidate roles for inclusion; after openEditor or onEvent the edited role
     * itself has been removed, so a role cannot select itself.
     */
    private List<RoleItem> roleItems;
    /**
     * save turns the selected kit ids back into PermissionKit objects taken from this list.
     */
    private List<IdTitle> permissionKits;
    /**
     * This stays null until openEditor runs, and save writes into it, so save is only meaningful
     * after the editor has been opened.
     */
    private Role currentRole = null;

    private JTabbedPane tabbedPanel = new JTabbedPane();

    /**
     * The menu panel is created before init because init places it in a tab and loads its data.
     */
    protected RoleEditor(RolePanel rolePanel) {
        parentPanel = rolePanel;
        userMenuPanel = new MenuPanel(parentPanel.getContext());
        init();
        EventBus.subscribe(PermissionKitUpdateEvent.class, this);
    }

    /**
     * This runs both from the EventBus subscription and from RolePanel, which passes null; the
     * argument is never read.
     */
    @Override
    public void onEvent(PermissionKitUpdateEvent event) {
        // Kits changed elsewhere: reload both lists and keep the current title and selections.
        String includedValues = listIncludedRoles.getListValues();
        // The selections are read as strings before the reloads below replace the list data, and
        // they are written back at the end.
        String kitValues = listPermissionKit.getListValues();
        // reloadAllRoles brings back the full list, including the role being edited, which is why
        // that role is removed again below.
        reloadAllRoles();
        reloadPermissionKit();
        if (currentRole != null && roleItems != null) {
            roleItems.removeIf(r -> r.getId() == currentRole.getId());
            listIncludedRoles.getList().setData(roleItems.stream().map(item -> new BGUListItem<>(item)).toList());
        }
        listIncludedRoles.setListValues(includedValues);
        listPermissionKit.setListValues(kitValues);
    }

    private void init() {
        setLayout(new GridBagLayout());
        BGSwingUtilites.wrapBorder(this, "Редактирование роли");

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.getButtonOk().addActionListener(e -> save());
        // Cancel discards the form and re-enables the role tree that openEditor disabled.
        okCancel.getButton("cancel").addActionListener(e -> {
            setVisible(false);
            parentPanel.roleTreeTablePanel.getTree().setEnabled(true);
        });

        // The kits tab is index 0, which openEditor selects on every open.
        tabbedPanel.add(initPermissionKitPanel(), "Наборы ограничений");
        tabbedPanel.add(initIncludedRolesPanel(), "Включает в себя роли");
        tabbedPanel.add(userMenuPanel, "Меню");

        add(new JLabel("Название роли"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
        add(title, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 0), 0, 0));
        add(tabbedPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 0), 0, 0));
        add(okCancel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));

        // The menu choices are loaded once here; openEditor only changes which one is selected.
        userMenuPanel.setData();
    }

    private JPanel initIncludedRolesPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        reloadAllRoles();
        panel.add(listIncludedRoles, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel initPermissionKitPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        reloadPermissionKit();
        panel.add(listPermissionKit, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private void reloadPermissionKit() {
        try {
            permissionKits = parentPanel.getContext().getPort(RoleService.class).getKitItems();
            listPermissionKit.getList().setData(permissionKits.stream().map(item -> new BGUListItem<>(item)).toList());
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void reloadAllRoles() {
        try {
            roleItems = parentPanel.roleService.getRoleItems(true, false);
            listIncludedRoles.getList().setData(roleItems.stream().map(item -> new BGUListItem<>(item)).toList());
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    protected void openEditor(Role role) {
        setVisible(true);
        // The tree stays disabled while editing so the selection cannot change under the form;
        // cancel and a successful save re-enable it.
        parentPanel.roleTreeTablePanel.getTree().setEnabled(false);

        // The list is reloaded on every open so the self-removal below starts from the full
        // current list.
        reloadAllRoles();
        currentRole = role;
        if (currentRole == null) {
            // A new role gets an empty Role object, which save fills in and passes to updateRole.
            currentRole = new Role();
        }
        // This branches on the argument rather than on currentRole, because currentRole is never
        // null past this point.
        if (role == null) {
            title.setText("");
            listIncludedRoles.setListValues("");
            listPermissionKit.setListValues("");
            userMenuPanel.setSelected(0);
        } else {
            // The edited role is removed from the choices so it cannot include itself.
            roleItems.removeIf(r -> r.getId() == role.getId());
            title.setText(role.getTitle());

            listIncludedRoles.getList().setData(roleItems.stream().map(item -> new BGUListItem<>(item)).toList());
            listIncludedRoles.setListValues(Utils.toString(Utils.toIdList(role.getChildren())));

            listPermissionKit.setListValues(Utils.toString(Utils.toIdList(role.getPermissionKits())));
            userMenuPanel.setSelected(role.getMenuId());
        }

        // The editor always opens on the permission kits tab.
        tabbedPanel.setSelectedIndex(0);
    }

    protected void save() {
        // The checks run in order, first a blank title and then no kit selected; each shows its
        // message and leaves the editor open.
        if (Utils.isBlankString(title.getText())) {
            ClientUtils.showErrorMessageDialog("Укажите название для роли!");
            return;
        }
        List<Integer> selectedPermissionKit = Utils.toIntegerList(listPermissionKit.getListValues());
        if (Utils.isEmptyCollection(selectedPermissionKit)) {
            ClientUtils.showErrorMessageDialog("Роль должна содержать как минимум один набор ограничений");
            return;
        }
        // The title is set before the checks below because currentRoleItem carries it, so if a
        // check fails, currentRole already holds the edited title.
        currentRole.setTitle(title.getText());

        List<Integer> selectedIncludedRoles = Utils.toIntegerList(listIncludedRoles.getListValues());
        // Only ids present in roleItems survive, so stale ids and the edited role itself are
        // dropped.
        List<RoleItem> selectedRoles = roleItems.stream().filter(role -> selectedIncludedRoles.contains(role.getId())).toList();
        RoleItem currentRoleItem = new RoleItem(currentRole.getId(), currentRole.getTitle());
        // The hierarchy checks run only when the role already has a positive id.
        if (currentRole.getId() > 0) {
            // Both checks show their own message, so save just returns with the editor still open.
            if (!checkIncluded(selectedRoles) || checkAlreadyIncluded(currentRoleItem, selectedRoles)) {
                return;
            }
        }

        // Children are sent as bare roles that carry only an id and a title.
        List<Role> childRoles = selectedRoles.stream().map(ri -> new Role().setId(ri.getId()).setTitle(ri.getTitle())).toList();
        currentRole.setChildren(childRoles);
        currentRole.setMenuId(userMenuPanel.getSelectedId());
        currentRole.setPermissionKits(permissionKits.stream().filter(kit -> selectedPermissionKit.contains(kit.getId())).map(k -> new PermissionKit(k.getId(), k.getTitle())).toList());

        try {
            // On failure the editor stays open with the tree still disabled, so the form is kept
            // for another attempt.
            parentPanel.roleService.updateRole(currentRole);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return;
        }
        setVisible(false);
        parentPanel.roleTreeTablePanel.getTree().setEnabled(true);
        parentPanel.performAction("refresh");
        EventBus.publish(new RoleUpdateEvent(currentRole.getId(), 0));
    }

    /**
     * Walks the subtree below each selected role and fails if any descendant has the edited role's
     * id. For example, when editing role 5 and selecting role B, whose child C has child 5, the
     * ids of B's children lack 5. The recursion into C's children then finds 5, the message names
     * C and false is returned. The recursion stops only at roles with no children.
     */
    private boolean checkIncluded(List<RoleItem> included) {
        for (RoleItem includedRole : included) {
            List<RoleItem> childRoles = includedRole.getChildren();
            if (Utils.isEmptyCollection(childRoles)) {
                continue;
            }
            List<Integer> ids = Utils.toIdList(childRoles);
            if (ids.contains(currentRole.getId())) {
                ClientUtils.showErrorMessageDialog("Нельзя в текущую роль добавить роль \""
                    + includedRole.getTitle() + "\", т.к. текущая роль является дочерней для неё");
                return false;
            }
            if (!checkIncluded(childRoles)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each child of the given role, this checks whether any of that child's own children is
     * one of the selected roles, reports the match and returns true; otherwise it recurses into
     * the child. For example, if the role has child X and X has child Y with id 9, selecting 9
     * reports that Y is already inside X. It returns false when the role has no children or
     * nothing matches.
     */
    private boolean checkAlreadyIncluded(RoleItem role, List<RoleItem> selectedRoles) {
        List<RoleItem> childsOfRole = role.getChildren().stream().map(child -> new RoleItem(child.getId(), child.getTitle())).toList();
        if (Utils.isEmptyCollection(childsOfRole)) {
            return false;
        }
        for (RoleItem childRole : childsOfRole) {
            List<RoleItem> innerOfChildRoles = childRole.getChildren();
            for (RoleItem innerOfChildRole : innerOfChildRoles) {
                for (RoleItem selectedRole : selectedRoles) {
                    if (innerOfChildRole.getId() == selectedRole.getId()) {
                        ClientUtils.showErrorMessageDialog("Роль \"" + selectedRole.getTitle()
                                + "\" уже содержится в роли \"" + childRole.getTitle() + "\"");
                        return true;
                    }
                }
            }
            if (checkAlreadyIncluded(childRole, selectedRoles)) {
                return true;
            }
        }
        return false;
    }
}
