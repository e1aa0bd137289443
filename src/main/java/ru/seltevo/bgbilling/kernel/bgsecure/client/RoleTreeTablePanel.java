/*
 * A Swing panel that shows roles as a tree table in a scroll pane with a titled border. Depending
 * on the flags, it adds a checkbox column for marking roles and a menu column. The inner model
 * supplies cell values and icons, and it owns the list of marked roles. Single left clicks in
 * column 1 toggle entries in that list, and setCheckedRoles and clearSelection rewrite it from
 * outside. setRoles replaces the children of a shared root item and gives that root to the model.
 * When checkboxes are on, a custom renderer draws the tree column using the model's icons.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.TreeNode;

/**
 * Выбор и выделение ролей в дереве.
 */
public class RoleTreeTablePanel extends JPanel
{
    private final RoleTreeTableModel treeTableModel;
    private final BGUTreeTable rolesTree;
    /**
     * Shared root whose children are the displayed roles; the model's initColumns gives it id 0
     * and the title shown for the root.
     */
    private RoleItem rootNode  = new RoleItem();
    private final boolean isCheckedTree;
    private final boolean isShowMenu;

    /**
     * Конструктор
     *
     * @param isCheckedTree флаг отображения чекбокса для выбора ролей
     * @param isShowMenu флаг отображения колонки меню
     */

    public RoleTreeTablePanel(boolean isCheckedTree, boolean isShowMenu)
    {
        // Both flags are assigned before the model is created below, so they already hold their
        // values whenever the model's initColumns reads them.
        this.isShowMenu = isShowMenu;
        this.isCheckedTree = isCheckedTree;
        treeTableModel = new RoleTreeTableModel();
        rolesTree = new BGUTreeTable(treeTableModel);
        rolesTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rolesTree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Index of the view column under the cursor; only column 1, the checkbox column
                // when isCheckedTree is set, triggers the toggle.
                int column = rolesTree.columnAtPoint(e.getPoint());
                // берем только колонку с чекбоксом
                if(isCheckedTree && e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e) && column == 1)
                {
                    // The cast requires the renderer of column 1 to be a JCheckBox, and the row
                    // taken is the table's selected row rather than the clicked point.
                    JCheckBox checkBox = (JCheckBox)rolesTree.getCellRenderer(rolesTree.getSelectedRow(), 1);
                    RoleItem selectedRole = treeTableModel.getSelectedRow();
                    // Toggles membership: if the role is already in selectedRoles, the click
                    // removes it and getValue then reports false for its checkbox cell; otherwise
                    // it is added and reports true.
                    if(treeTableModel.selectedRoles.contains(selectedRole))
                    {
                        treeTableModel.selectedRoles.remove(selectedRole);
                        checkBox.setSelected(false);
                    }
                    else
                    {
                        treeTableModel.selectedRoles.add(selectedRole);
                        checkBox.setSelected(true);
                    }
                    rolesTree.revalidate();
                    rolesTree.repaint();
                }
            }
        });
        if (isCheckedTree)
        {
            // The renderer for TreeNode cells is the JTree that draws the tree column, so the
            // custom renderer is installed on it.
            JTree tree = (JTree)rolesTree.getDefaultRenderer(TreeNode.class);
            tree.setCellRenderer(new CheckedTreeCellRenderer());
        }
        setLayout(new GridBagLayout());
        add(new JScrollPane(rolesTree), new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(3, 3, 3, 3), 0, 0));
        BGSwingUtilites.wrapBorder(this, "Роли");
    }

    public RoleTreeTablePanel()
    {
        // Defaults to no checkbox column and a visible menu column.
        this(false, true);
    }

    /**
     * Устанавливает перечень ролей корневого узла
     *
     * @param roles перечень ролей
     */
    public void setRoles(List<RoleItem> roles)
    {
        // The root's children are replaced before the model is reset, so the tree is rebuilt from
        // the new list.
        rootNode.setChildren(roles);
        setData(rootNode);
    }

    /**
     * Возвращает перечень ролей корневого узла
     */
    public List<RoleItem> getRoles()
    {
        return rootNode.getChildren();
    }

    public List<Integer> getRolesIds()
    {
        return Utils.toIdList(getRoles());
    }

    public BGUTreeTable getTree()
    {
        return rolesTree;
    }

    /**
     * Установка данных в дерево
     */
    public void setData(RoleItem role)
    {
        treeTableModel.setData(role);
    }

    /**
     * Возвращает выбранную роль
     */
    public Optional<RoleItem> getSelectedRole()
    {
        if(treeTableModel != null)
            return Optional.ofNullable(treeTableModel.getSelectedRow());
        return Optional.empty();
    }

    /**
     * Возвращает перечень выделенных ролей
     */
    public List<RoleItem> getCheckedRoles()
    {
        // Returns the model's own list rather than a copy, so a caller that changes it also
        // changes which boxes are checked.
        return Optional.ofNullable(treeTableModel)
            .map(tableModel -> tableModel.selectedRoles)
            .orElse(new ArrayList<>());
    }

    /**
     * Возвращает перечень id выделенных ролей
     */
    public List<Integer> getCheckedRoleIds()
    {
        return Utils.toIdList(getCheckedRoles());
    }

    /**
     * Установка перечня выделенных ролей
     *
     * @param roleIds перечень id выделенных ролей
     */
    public void setCheckedRoles(Set<Integer> roleIds)
    {
        // Copies the set into a list and delegates to the list overload.
        setCheckedRoles(new ArrayList<>(roleIds));
    }

    /**
     * Установка перечня выделенных ролей
     *
     * @param roleIds перечень id выделенных ролей
     */
    public void setCheckedRoles(List<Integer> roleIds)
    {
        // Only direct children of the root are matched. With ids [3, 7] and root children with ids
        // 3 and 4, just role 3 is marked and 7 is ignored. A null or empty list only clears the
        // marks.
        treeTableModel.selectedRoles.clear();
        if (Utils.notEmptyCollection(roleIds))
            treeTableModel.selectedRoles.addAll(rootNode.getChildren()
                .stream()
                .filter(role -> roleIds.contains(role.getId()))
                .toList());

        rolesTree.revalidate();
        rolesTree.repaint();
    }

    /**
     * Сброс всех выделенных ролей
     */
    public void clearSelection()
    {
        treeTableModel.selectedRoles.clear();
        rolesTree.revalidate();
        rolesTree.repaint();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Passes the state on to the tree table so that it also stops or resumes reacting.
        getTree().setEnabled(enabled);
    }

    private class RoleTreeTableModel extends BGTreeTableModel<RoleItem>
    {
        /**
         * The folder and leaf icons load the same image, so only the root looks different.
         */
        private final Icon folderIcon = ClientUtils.getIcon("user-role.png");
        private final Icon childIcon = ClientUtils.getIcon("user-role.png");
        private final Icon rootRoleIcon = ClientUtils.getIcon("key-person.png");

        /**
         * Roles marked through the checkbox column; membership is checked with contains, so it
         * depends on RoleItem equality.
         */
        private final List<RoleItem> selectedRoles = new ArrayList<>();

        public RoleTreeTableModel()
        {
            super("roles");
        }

        @Override
        protected void initColumns()
        {
            // Guards against a missing root before it gets id 0 and its title.
            if(rootNode == null)
                rootNode = new RoleItem();
            rootNode.setId(0);
            rootNode.setTitle("Роли");

            // Column order is fixed: title at 0, the checkbox at 1 only when isCheckedTree is set,
            // then the optional menu column, then the id column.
            addColumn("Название", Role.class, false);
            if(isCheckedTree)
                addColumn("", 10, 30, 30, "", false, new BooleanTableCellRenderer());
            if(isShowMenu)
                addColumn("Меню", 100, 200, 400, "menuTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumnId();
        }

        @Override
        public Object getValue(final RoleItem role, final int column) throws Exception
        {
            // The model's own root is displayed as rootNode, so the titled root item is drawn in
            // the tree column.
            if( column == 0 )
                return role == root ? rootNode : role;
            if(isCheckedTree && column == 1)
                return selectedRoles.contains(role);
            return super.getValue(role, column);
        }

        @Override
        public Icon getIcon(final RoleItem role)
        {
            // The root gets the key icon, an item with no children gets the leaf icon, and any
            // other item gets the folder icon.
            if(role == rootNode)
                return rootRoleIcon;
            if( Utils.isEmptyCollection( role.getChildren() ) )
                return childIcon;
            return folderIcon;
        }
    }

    /**
     * Wraps a DefaultTreeCellRenderer in a transparent panel so that the model's icon and a node's
     * own title replace the defaults.
     */
    public class CheckedTreeCellRenderer extends JPanel implements TreeCellRenderer
    {
        private final DefaultTreeCellRenderer label;

        CheckedTreeCellRenderer()
        {
            label = new DefaultTreeCellRenderer();

            setLayout(new GridBagLayout());
            add(label, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 0), 0,
                0));
            setOpaque(false);

            // These defaults apply only when the node is not a TreeNode or the model returns no
            // icon.
            label.setOpenIcon(ClientUtils.getIcon("node.png"));
            label.setClosedIcon(ClientUtils.getIcon("node.png"));
            label.setLeafIcon(ClientUtils.getIcon("leaf.png"));
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object node, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The default renderer runs first so that it sets selection colours and text. The
            // lines below then override the icon and text.
            label.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus);

            // обработка TreeNode
            if (node instanceof TreeNode)
            {
                Icon icon = treeTableModel.getIcon((RoleItem)node);
                if(icon != null)
                    label.setIcon(icon);
            }
            // обработка GuiTitlable
            if (node instanceof GuiTitlable)
            {
                label.setText(((GuiTitlable)node).getGuiTitle());
            }
            invalidate();
            repaint();
            // The same panel instance is returned for every cell.
            return this;
        }
    }
}
