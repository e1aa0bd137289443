/*
 * Builds and runs a Swing panel that shows one tariff tree as a JTree, whose top-level children
 * are per-module subtrees fetched from the server and built by each module's tariff config. The
 * constructor lays out the subtree-control and search rows. init(parent, id) must be called next:
 * it creates the JTree, loads the module subtrees and fills the module combo, and most other
 * methods depend on the tree, root node and TransferData it sets. Node edits go through public
 * helpers that send ModifTariffNode commands through TransferData, and a cut/copy buffer lets
 * nodes be pasted within the same mtree. Pending changes in flushable module roots are tracked as
 * a needFlush property that is reported to PropertyChangeListeners.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.module.tariff.TariffTreeEditor;
import seltevo.billing.module.tariff.TariffTreeRenderer;
import seltevo.billing.module.tariff.directory.DirectoriesManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TreesManager;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.function.TryCall;

public class TariffTree {
    // 1- отображает дерево для редактирования тарифных планов
    // 2- отображает дерево для контракта.
    public static final int TARIFF_MODE = 1;
    public static final int CONTRACT_MODE = 2;

    /**
     * Id of the tariff tree shown, -1 until init sets it. It is sent as tree_id when fetching
     * module subtrees and when creating or deleting a subtree. moduleChanged also removes it from
     * the ancestor combo.
     */
    private int treeId = -1;

    private ClientSetup _setup = ClientSetup.getInstance();

    /**
     * Transport for every server request in this class. init takes it from the active DB info and
     * leaves it null when there is none.
     */
    private TransferData TD;

    private JScrollPane treeScroll;

    private JTree viewableTree;

    /**
     * Root of the JTree, labelled with the tree's ref, with the parent tree's ref in brackets when
     * there is one. Its children are the viewable nodes of each module root, and loadModules
     * rebuilds them.
     */
    private DefaultMutableTreeNode _viewableRootNode;

    // панель, для того, чтобы можно было очистить дерево
    private JPanel viewablePanel = new JPanel(new GridBagLayout());

    /**
     * Search cursor: the next node to test, walked in depth-first preorder by nextFindContextNode.
     * It becomes null once the walk passes the last loaded node, after which Find next does
     * nothing until Find restarts at the root.
     */
    private DefaultMutableTreeNode findContext;

    /**
     * Lower-cased query captured when Find is pressed; Find next reuses it.
     */
    private String findText;

    private static final int CUT_MODE = 1;
    private static final int COPY_MODE = 2;

    /**
     * Decides what pasteNode does with the buffered node: CUT_MODE re-parents it on the server,
     * COPY_MODE clones it locally.
     */
    private int bufferMode = CUT_MODE;

    /**
     * Mtree the buffered node came from. Paste is allowed only onto a node of the same mtree.
     */
    private int bufferMtree = -1;

    /**
     * Node last cut or copied. pasteNode never clears it, so the same buffer can be pasted more
     * than once.
     */
    private TariffTreeNode _bufferValue;

    /**
     * Holds the tariff modules. Its selection picks the module for subtree create and delete, and
     * changing it refills parentTree_CB.
     */
    private BGComboBox<ComboBoxItem> module_CB = new BGComboBox<>();

    /**
     * Filled from the TreesWithModuleList reply for the selected module, minus this tree. Its
     * selected id is the ancestor that the extend button passes to createSubTree.
     */
    private BGComboBox<ComboBoxItem> parentTree_CB = new BGComboBox<>();

    /**
     * Last value announced through the needFlush property. checkNeedFlush fires only when the
     * recomputed value differs from this one.
     */
    private boolean needFlush;

    protected Component parent;

    /**
     * Builds only the control and search rows. The tree, its listeners and the combo contents wait
     * for init.
     */
    public TariffTree() {
        initTopPanel();
    }

    /**
     * Sets needFlush to true when any top-level child is a pending FlushableRootTariffTreeNode,
     * whether held as a DefaultMutableTreeNode's user object or as the node itself. It fires only
     * on a change: if the stored value is false and one module root was marked by markNeedFlush, a
     * false-to-true event fires, and a second call fires nothing.
     */
    public void checkNeedFlush() {
        boolean needFlush = false;

        int count = _viewableRootNode.getChildCount();
        for (int i = 0; i < count; i++) {
            TreeNode node = _viewableRootNode.getChildAt(i);
            if (node instanceof DefaultMutableTreeNode) {
                Object o = ((DefaultMutableTreeNode) node).getUserObject();
                if (o instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) o).isNeedFlush()) {
                    needFlush = true;
                    break;
                }
            } else if (node instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) node).isNeedFlush()) {
                needFlush = true;
                break;
            }
        }

        if (needFlush == this.needFlush)
            return;

        boolean oldValue = this.needFlush;
        this.needFlush = needFlush;
        pcs.firePropertyChange("needFlush", oldValue, needFlush);
    }

    /**
     * Flushes each top-level flushable root that reports pending changes, then forces needFlush to
     * false and fires. When nothing was pending the event goes from false to false, and
     * PropertyChangeSupport does not deliver equal non-null values.
     */
    public void flush() {
        int count = _viewableRootNode.getChildCount();
        for (int i = 0; i < count; i++) {
            TreeNode node = _viewableRootNode.getChildAt(i);
            if (node instanceof DefaultMutableTreeNode) {
                Object o = ((DefaultMutableTreeNode) node).getUserObject();
                if (o instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) o).isNeedFlush()) {
                    ((FlushableRootTariffTreeNode) o).flush();
                }
            } else if (node instanceof FlushableRootTariffTreeNode && ((FlushableRootTariffTreeNode) node).isNeedFlush()) {
                ((FlushableRootTariffTreeNode) node).flush();
            }
        }

        boolean oldValue = needFlush;
        needFlush = false;
        pcs.firePropertyChange("needFlush", oldValue, false);
    }

    public boolean isNeedFlush() {
        return needFlush;
    }

    /**
     * Listeners added here receive the needFlush changes fired by checkNeedFlush and flush.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Bordered wrapper around the tree's scroll pane. It is kept so initViewPanel can remove the
     * old wrapper before adding a new one when init runs again.
     */
    private JComponent treeScrollPanel;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Must run before the tree is used. Its steps: reset needFlush, take the active TransferData,
     * build the root label and a new JTree, lay out the view, install listeners and load modules,
     * and fill the module combo. Example: tree 7 with ref A and parent 3 with ref B gets the root
     * label A[B].
     */
    public void init(Component parent, int id) {
        needFlush = false;
        this.parent = parent;
        treeId = id;
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        // Assigned before getTreeInfo below, because that method sends its request through TD.
        this.TD = (dbInfo != null) ? dbInfo.getTransferData() : null;

        Element info = getTreeInfo(id);
        String ref = info.getAttribute("ref");
        int parent_tree = Utils.parseInt(info.getAttribute("parent"), 0);
        // A parent value of 0 or less leaves the label as the tree's own ref.
        if (parent_tree > 0) {
            Element parent_info = getTreeInfo(parent_tree);
            String parent_ref = parent_info.getAttribute("ref");
            ref = ref + "[" + parent_ref + "]";
        }
        _viewableRootNode = new DefaultMutableTreeNode(new JLabel(ref));
        // Each init makes a new JTree, which is why initViewPanel replaces the scroll panel added
        // by an earlier init.
        viewableTree = new JTree(_viewableRootNode);
        this.initViewPanel();
        this.initTreeAndListeners();
        this.initManagerCombos();
        parent.repaint();
    }

    /**
     * Installs the tariff renderer and editor, loads the module subtrees under the root, expands
     * the root, then wires the mouse, expansion and key handlers onto this init's JTree.
     */
    private void initTreeAndListeners() {
        viewableTree.setCellRenderer(new TariffTreeRenderer());
        viewableTree.setCellEditor(new TariffTreeEditor());
        viewableTree.setEditable(true);

        // expandPath has no effect on a leaf, so the module subtrees are loaded before the root is
        // expanded.
        TariffTree.this.loadModules();
        viewableTree.expandPath(new TreePath(_viewableRootNode.getPath()));
        viewableTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Right-click first selects the row under the cursor so the menu is built for that
                // node. Over empty space getPathForLocation gives null, which clears the
                // selection, so no menu appears.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    viewableTree.setSelectionPath(viewableTree.getPathForLocation(e.getX(), e.getY()));
                    showRightClickMenu(e.getX(), e.getY());
                } else if (e.getClickCount() == 2) {
                    // A double click, with any button other than the right one, tries in-place
                    // editing of a childless node.
                    enterEdit(e);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Refreshes after a click, but not while a cell editor is active.
                if (!viewableTree.isEditing()) {
                    updateTree();
                }
            }
        });

        viewableTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                TreePath path = event.getPath();
                DefaultMutableTreeNode expandedNode = (DefaultMutableTreeNode) path.getLastPathComponent();

                // loadChilds runs on each expansion of a row that holds a tariff node.
                if (expandedNode.getUserObject() instanceof TariffTreeNode) {
                    ((TariffTreeNode) expandedNode.getUserObject()).loadChilds();
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });

        viewableTree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I) {

                    TariffTreeNode node = getSelectedNode();
                    if (node == null) {
                        return;
                    }

                    String message = "tree => " + treeId + "; mtree => " + node.getMTreeId() + "; node => " + node.getId();
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message);
                }
            }
        });
    }

    /**
     * Places the bordered scroll pane in grid row 2, below the control row (0) and the search row
     * (1) added by initTopPanel. On a repeated init the old wrapper is removed first, so the panel
     * never holds two trees.
     */
    private void initViewPanel() {
        if (treeScroll != null && treeScrollPanel != null) {
            viewablePanel.remove(treeScrollPanel);
        }

        viewableTree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        treeScroll = new JScrollPane(viewableTree);

        treeScrollPanel = BGSwingUtilites.wrapBorder(treeScroll, "Дерево тарифа");
        viewablePanel.add(treeScrollPanel,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Runs once per instance. Its handlers read the tree fields when an event fires, so they act
     * on whichever tree the latest init created.
     */
    private void initTopPanel() {
        JPanel treeControlPanel = new JPanel(new GridBagLayout());
        JPanel searchPanel = new JPanel(new GridBagLayout());

        BGSwingUtilites.wrapBorder(treeControlPanel, "Управление поддеревьями");
        BGSwingUtilites.wrapBorder(searchPanel, "Поиск по дереву тарифа");

        viewablePanel.add(treeControlPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        viewablePanel.add(searchPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));

        // поиск по дереву тарифа
        {
            // This local field shadows the findText string field, so the handler below writes the
            // query through this.findText.
            final JTextField findText = new BGTextField();
            JButton findButton = new JButton("Найти");
            findButton.setMargin(new Insets(2, 2, 2, 2));
            JButton findNext = new JButton("Найти следующее");
            findNext.setMargin(new Insets(2, 2, 2, 2));

            searchPanel.add(findText,
                    new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            searchPanel.add(findButton,
                    new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0),0,0));
            searchPanel.add(findNext,
                    new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0),0,0));

            // Find restarts the search: the cursor returns to the root, all marks are cleared and
            // paths collapsed, the query is lower-cased, and the first match is located. Pressing
            // Enter in the field does the same as the button.
            ActionListener findF = e -> {
                findContext = _viewableRootNode;
                resetFind(_viewableRootNode);
                this.findText = findText.getText().toLowerCase();
                findText();
                updateTree();
            };

            findButton.addActionListener(findF);
            findText.addActionListener(findF);

            // Find next continues from the node after the last match. Earlier matches keep their
            // marks.
            findNext.addActionListener(e -> {
                findText();
                updateTree();
            });
        }

        // управление поддеревьями
        {
            JButton createButton = new JButton();
            createButton.setToolTipText("Создать поддерево");
            createButton.setIcon(ClientUtils.getIcon("fugue/document.png"));
            createButton.setMargin(new Insets(2, 2, 2, 2));
            // A parent tree of 0 means a new, unextended subtree, confirmed with the create
            // prompt.
            createButton.addActionListener(e -> createSubTree(0));

            JButton deleteButton = new JButton();
            deleteButton.setToolTipText("Удалить поддерево");
            deleteButton.setIcon(ClientUtils.getIcon("cancel"));
            deleteButton.setMargin(new Insets(2, 2, 2, 2));
            deleteButton.addActionListener(e -> deleteSubTree());

            JButton extendButton = new JButton();
            extendButton.setToolTipText("Расширить поддерево");
            extendButton.setIcon(ClientUtils.getIcon("override"));
            extendButton.setMargin(new Insets(2, 2, 2, 2));
            extendButton.addActionListener(e -> {
                String parentTree = ClientUtils.getIdFromComboBox(parentTree_CB);
                // A null id means no ancestor is selected in parentTree_CB.
                if (parentTree == null) {
                    ClientUtils.showErrorMessageDialog("Выберите тариф-предок!");
                    return;
                }
                createSubTree(Utils.parseInt(parentTree));
            });

            treeControlPanel.add(module_CB, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            treeControlPanel.add(createButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            treeControlPanel.add(deleteButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            treeControlPanel.add(parentTree_CB, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
            treeControlPanel.add(extendButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

            // Each module change reloads the ancestor trees for that module.
            module_CB.addActionListener(e -> moduleChanged());
        }
    }

    /**
     * Fills module_CB from the tariff service's module list inside TryCall.call. moduleChanged is
     * called directly so that parentTree_CB matches the module the new model selects;
     * DefaultComboBoxModel selects the first element added.
     */
    private void initManagerCombos() {
        TryCall.call(() -> {
            DefaultComboBoxModel<ComboBoxItem> comboBoxModel = new DefaultComboBoxModel<>();
            ClientContext.getKernelContext().getWebService(TariffService.class)
                    .tariffModulesList()
                    .forEach(module -> comboBoxModel.addElement(new ComboBoxItem(module)));
            module_CB.setModel(comboBoxModel);

            moduleChanged();
        });
    }

    /**
     * Asks for confirmation first; any answer other than Yes (index 0) cancels. It then requires a
     * selected module, asks the tariff service to delete that module's mtree for this tree, and
     * rebuilds all module subtrees.
     */
    private void deleteSubTree() {
        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Удалить поддерево для выбранного модуля?",
                "Удаление поддерева", JOptionPane.YES_NO_OPTION) != 0) {
            return;
        }

        String moduleId = ClientUtils.getIdFromComboBox(module_CB);
        if (Utils.isBlankString(moduleId)) {
            ClientUtils.showErrorMessageDialog("Не выбран модуль!");
            return;
        }

        TryCall.call(() -> {
            ClientContext.getKernelContext().getWebService(TariffService.class).tariffPlanMtreeDelete(Utils.parseInt(moduleId), treeId);
            loadModules();
        });
    }

    /**
     * A parentTreeId of 0 creates a new subtree; any other value extends the subtree from that
     * ancestor tree. Each case has its own prompt. A module id below 1, including the -1 default
     * used when the combo gives no parsable id, is rejected. After the service call,
     * loadModules(moduleId) marks the new module's root as needing flush, and the root is
     * re-expanded because its children were replaced.
     */
    private void createSubTree(int parentTreeId) {
        if (parentTreeId == 0 && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Создать новое поддерево для выбранного модуля?",
                "Создание поддерева", JOptionPane.YES_NO_OPTION) != 0) {
            return;
        }

        if (parentTreeId != 0 && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Расширить новое поддерево для выбранного модуля?",
                "Расширение поддерева", JOptionPane.YES_NO_OPTION) != 0) {
            return;
        }

        int moduleId = Utils.parseInt(ClientUtils.getIdFromComboBox(module_CB), -1);
        if (moduleId < 1) {
            ClientUtils.showErrorMessageDialog("Не выбран модуль!");
            return;
        }

        TryCall.call(() -> {
            ClientContext.getKernelContext().getWebService(TariffService.class).tariffPlanMtreeCreate(moduleId, treeId, parentTreeId);
            loadModules(moduleId);
            viewableTree.expandPath(new TreePath(_viewableRootNode.getPath()));
        });
    }

    /**
     * Refreshes parentTree_CB from a TreesWithModuleList request for the selected module. The
     * combo is rebuilt only on a good status, but this tree's own id is removed in either case.
     */
    private void moduleChanged() {
        String moduleId = ClientUtils.getIdFromComboBox(module_CB);
        if (moduleId != null) {
            Request req = new Request();
            req.setModule("tariff");
            req.setAction("TreesWithModuleList");
            req.setModuleId(moduleId);

            Document doc = sendRequestAndGetDoc(req);
            if (ClientUtils.checkStatus(doc)) {
                ClientUtils.buildComboBox(parentTree_CB, XMLUtils.getElement(doc, "list"), "");
            }
            ClientUtils.removeFromComboBox(parentTree_CB, String.valueOf(treeId));
        }
    }

    /**
     * Moves findContext one step in depth-first preorder over loaded nodes. It goes to the first
     * child if there is one; otherwise it climbs from the current node toward the root and takes
     * the first next sibling found. If the climb reaches the root, the cursor becomes null.
     * Example: from leaf C under B under the root, where B has a sibling D, the cursor moves to D.
     */
    private void nextFindContextNode() {
        if (findContext.getChildCount() <= 0) {
            DefaultMutableTreeNode parent;
            for (parent = findContext; parent != _viewableRootNode; parent = (DefaultMutableTreeNode) parent.getParent()) {
                DefaultMutableTreeNode nextAfterParent = parent.getNextSibling();
                if (nextAfterParent != null) {
                    findContext = nextAfterParent;
                    break;
                }

            }

            if (parent == _viewableRootNode) {
                findContext = null;
            }
        } else {
            findContext = (DefaultMutableTreeNode) findContext.getFirstChild();
        }
    }

    /**
     * Walks from findContext until a tariff node whose JLabel text contains the query, ignoring
     * case. That node is marked found, its path is expanded and scrolled into view, and the cursor
     * moves past it so Find next resumes after it. Non-matching tariff nodes have their mark
     * cleared. Nodes that are not tariff nodes, or whose view is not a JLabel, are skipped. An
     * exception shows a dialog and the walk goes on.
     */
    private void findText() {
        Object userObj;
        boolean cont = true;
        Component view;
        while (cont && findContext != null) {
            userObj = findContext.getUserObject();
            if (userObj instanceof TariffTreeNode) {
                ((TariffTreeNode) userObj).loadChilds();

                try {
                    view = ((TariffTreeNode) userObj).getView();
                    if (view instanceof JLabel) {
                        String labelTxt = ((JLabel) view).getText();
                        // An empty query matches the first tariff node that has a label, because
                        // indexOf of an empty string is 0.
                        if (labelTxt.toLowerCase().indexOf(findText) >= 0) {
                            ((TariffTreeNode) userObj).setFind(true);
                            TreePath path = new TreePath(findContext.getPath());
                            viewableTree.expandPath(path);
                            viewableTree.scrollPathToVisible(path);
                            nextFindContextNode();
                            cont = false;
                        } else {
                            ((TariffTreeNode) userObj).setFind(false);
                            nextFindContextNode();
                            cont = true;
                        }
                    } else {
                        nextFindContextNode();
                    }
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                    nextFindContextNode();
                }
            } else {
                nextFindContextNode();
                cont = true;
            }
        }
    }

    /**
     * Post-order pass over the loaded nodes: children first, then each node's path is collapsed
     * and its find mark cleared. The given node is collapsed as well.
     */
    private void resetFind(DefaultMutableTreeNode contextNode) {
        int childsCount = contextNode.getChildCount();
        for (int i = 0; i < childsCount; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) contextNode.getChildAt(i);
            resetFind(child);
        }

        TreePath path = new TreePath(contextNode.getPath());
        viewableTree.collapsePath(path);

        Object userObj = contextNode.getUserObject();
        if (userObj instanceof TariffTreeNode) {
            ((TariffTreeNode) userObj).setFind(false);
        }
    }

    /**
     * Used on init and after deleting a subtree.
     */
    private void loadModules() {
        loadModules(-1);
    }

    /**
     * Rebuilds every module subtree under the root. It fetches all modules (id, title, name)
     * through the service Modules action, then this tree's mtree data for those ids, and builds a
     * root node for each mtree from its module's tariff config. Modules without a config are
     * skipped. An exception for one mtree shows an error while the others still load. The root for
     * cahngedModuleId is marked as needing flush if it is flushable.
     */
    private void loadModules(int cahngedModuleId) {
        Request request = new Request();
        request.setModule("service");
        request.setAction("Modules");

        TryCall.call(() -> {
            // The children are cleared before the requests, so a failure below leaves the tree
            // empty, not showing stale subtrees.
            _viewableRootNode.removeAllChildren();

            TD.postData(request);
            Document doc = TD.getDocument();

            Map<Integer, BGModule> moduleMap = StreamSupport.stream(XMLUtils.selectElements(doc.getDocumentElement(), "/data/modules/module").spliterator(), false)
                    .map(item -> {
                        BGModule m = new BGModule();
                        m.setId(Integer.parseInt(item.getAttribute("id")));
                        m.setTitle(item.getAttribute("title"));
                        m.setName(item.getAttribute("name"));
                        return m;
                    })
                    .collect(Collectors.toMap(BGModule::getId, m -> m));

            List<TreeData> treeDataList = getTreeData(moduleMap.keySet());
            for (TreeData treeData : treeDataList) {
                int moduleId = treeData.getModuleId();
                BGModule module = moduleMap.get(moduleId);

                String name = module.getName();
                String title = module.getTitle();

                ModuleTariffConfig mtc = TreesManager.getTreesManager(TD, _setup).getConfig(name);
                if (mtc == null) {
                    continue;
                }

                DirectoriesManager dm = new DirectoriesManager(mtc, moduleId);

                try {
                    int mtree = treeData.getId();
                    // The root node receives the mtree's items grouped by parent id, and this
                    // TariffTree.
                    TariffTreeNode rootNode = mtc.getRootNode(mtree, treeData.getElementMap(), TariffTree.this);
                    rootNode.setDirManager(dm);

                    if (cahngedModuleId == moduleId && rootNode instanceof FlushableRootTariffTreeNode) {
                        ((FlushableRootTariffTreeNode) rootNode).markNeedFlush();
                    }

                    Element info = getMtreeInfo(mtree);
                    String ref = info.getAttribute("ref");
                    if (Utils.notBlankString(ref)) {
                        // Example: module title Phone with an mtree ref X is shown as "Phone [X]".
                        title = title + " [" + ref + "]";
                    }

                    ((ModuleRootTariffTreeNode) rootNode).setModuleId(moduleId);
                    ((ModuleRootTariffTreeNode) rootNode).setModuleTitle(title);

                    rootNode.setEditable(false);
                    rootNode.loadChilds();
                    // The JTree holds the node's viewable tree node, not the TariffTreeNode
                    // itself.
                    _viewableRootNode.add(rootNode.getViewableTreeNode());
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
            updateTree();
        });
    }

    /**
     * Asks GetMtree for this tree's mtrees among the given module ids. Each treeItem with an id
     * attribute and a positive parsed id becomes a TreeData, with its item elements grouped by
     * their parent attribute. It returns an empty list when the reply has no treeItems element.
     * After an error it shows a dialog and returns what was collected so far. An item with a
     * missing or non-numeric parent makes Integer.valueOf throw, which ends parsing there.
     */
    private List<TreeData> getTreeData(Set<Integer> mids) {
        List<TreeData> treeDataList = new ArrayList<>();

        Request request = new Request();
        request.setModule("tariff");
        request.setAction("GetMtree");
        request.setAttribute("tree_id", String.valueOf(treeId));
        request.setAttribute("mids", Utils.toString(mids));

        try {
            TD.postData(request);

            Document doc = TD.getDocument();

            NodeList treeItemsList = doc.getElementsByTagName("treeItems");
            if (treeItemsList.getLength() == 0) {
                return treeDataList;
            }

            NodeList treeItemNodes = ((Element) treeItemsList.item(0)).getElementsByTagName("treeItem");

            for (int i = 0; i < treeItemNodes.getLength(); i++) {
                Element treeItem = (Element) treeItemNodes.item(i);
                if (treeItem.hasAttribute("id")) {
                    // This local treeId is the mtree id and shadows the field that holds the
                    // tariff tree id.
                    int treeId = Utils.parseInt(treeItem.getAttribute("id"), 0);
                    int moduleId = Utils.parseInt(treeItem.getAttribute("moduleId"), 0);

                    if (treeId > 0) {
                        TreeData treeData = new TreeData().setId(treeId).setModuleId(moduleId);

                        // getElementsByTagName finds item elements at any depth below this
                        // treeItem, in document order.
                        NodeList itemNodes = treeItem.getElementsByTagName("item");

                        Map<Integer, List<Element>> elementMap = treeData.getElementMap();
                        for (int j = 0; j < itemNodes.getLength(); j++) {
                            Node node = itemNodes.item(j);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element item = (Element) node;
                                Integer parent = Integer.valueOf(item.getAttribute("parent"));
                                elementMap.computeIfAbsent(parent, k -> new ArrayList<>()).add(item);
                            }
                        }
                        treeDataList.add(treeData);
                    }
                }
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        return treeDataList;
    }

    /**
     * updateUI reinstalls the tree's UI delegate, so the rows are laid out afresh and not only
     * repainted.
     */
    public void updateTree() {
        viewableTree.updateUI();
        viewableTree.repaint();
    }

    /**
     * Sends a create command for a node of the given type under parent in mtree m_tree. It returns
     * the new id from the reply root's id attribute, or -1 after an error dialog when the request
     * or parsing fails. Unlike the other node commands, it does not check the reply status.
     */
    public int createNode(int m_tree, String type, int parent) {
        int code = -1;
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("ModifTariffNode");
        request.setAttribute("command", "create");
        request.setAttribute("mtree_id", String.valueOf(m_tree));
        request.setAttribute("type", type);
        request.setAttribute("parent", String.valueOf(parent));
        Document doc = null;
        Element dataElement = null;

        try {
            TD.postData(request);
            doc = TD.getDocument();
            dataElement = doc.getDocumentElement();
            code = Integer.parseInt(dataElement.getAttribute("id"));

        } catch (Exception ex) {
            // сообщение об ошибке
            ClientUtils.showErrorMessageDialog(ex);
        }
        return code;
    }

    /**
     * The node commands below share the ModifTariffNode request from getRequest and differ only in
     * command and attributes. sendRequestAndGetDoc reports failures, and these void methods do not
     * pass them back to the caller.
     */
    public void deleteNode(int id) {
        Request request = getRequest();
        request.setAttribute("command", "delete");
        request.setAttribute("id", String.valueOf(id));
        sendRequestAndGetDoc(request);
    }

    public void updateNode(int id, String data) {
        Request request = getRequest();
        request.setAttribute("command", "update");
        request.setAttribute("id", String.valueOf(id));
        request.setAttribute("data", data);

        sendRequestAndGetDoc(request);
    }

    public void setNodePos(int id, int pos) {
        Request req = getRequest();
        req.setAttribute("command", "setpos");
        req.setAttribute("id", String.valueOf(id));
        req.setAttribute("pos", String.valueOf(pos));
        sendRequestAndGetDoc(req);
    }

    public void changePos(int id1, int id2) {
        Request req = getRequest();
        req.setAttribute("command", "changepos");
        req.setAttribute("id", String.valueOf(id1));
        req.setAttribute("id2", String.valueOf(id2));
        sendRequestAndGetDoc(req);
    }

    /**
     * Reuses getRequest but changes the action to MtreeModified, so no command attribute is sent.
     */
    public void mtreeChanged(int mtreeId) {
        Request req = getRequest()
                .setAction("MtreeModified")
                .setAttribute("mtreeId", mtreeId);

        sendRequestAndGetDoc(req);
    }

    /**
     * Only records the node; nothing reaches the server until pasteNode.
     */
    public void cutNode(int mtreeID, TariffTreeNode node) {
        this.bufferMode = CUT_MODE;
        this.addToBuffer(mtreeID, node);
    }

    /**
     * A later paste clones the buffered node locally. Any later cut or copy replaces the buffer.
     */
    public void copyNode(int mtreeID, TariffTreeNode node) {
        this.bufferMode = COPY_MODE;
        this.addToBuffer(mtreeID, node);
    }

    private void addToBuffer(int mtreeID, TariffTreeNode node) {
        this.bufferMtree = mtreeID;
        this._bufferValue = node;
    }

    /**
     * True only when something is buffered from the same mtree and the module config lists the
     * buffered node's type among the child types allowed for the target's type. Example: a buffer
     * from mtree 5 tested against a node of mtree 6 gives false without consulting the config.
     */
    public boolean canPaste(int mtreeID, TariffTreeNode node) {
        boolean result = false;
        if (_bufferValue != null && bufferMtree == mtreeID) {
            ModuleTariffConfig moduleTariffConfig = node.getModuleTreeConfig();
            Set<String> avaliableChilds = moduleTariffConfig.getTypeNames(node.getType());
            result = avaliableChilds.contains(_bufferValue.getType());
        }
        return result;
    }

    /**
     * Applies the buffer to the target when both come from the same mtree; it does not itself test
     * the type rule that canPaste checks. Cut sends change_parent with the buffered id and the
     * target id, and moves the local node only if the reply passes the status check. Copy loads
     * all descendants of the buffered node before cloning it under the target.
     */
    public void pasteNode(int mtreeID, TariffTreeNode node) {
        if (_bufferValue != null && bufferMtree == mtreeID) {
            if (bufferMode == CUT_MODE) {
                Request req = getRequest()
                        .setAttribute("command", "change_parent")
                        .setAttribute("id", String.valueOf(_bufferValue.getId()))
                        .setAttribute("value", String.valueOf(node.getId()));
                // A null reply means the request failed or its status was rejected, so the local
                // tree is left unchanged.
                if (this.sendRequestAndGetDoc(req) == null) {
                    return;
                }

                _bufferValue.changeParent(node);
            } else {
                _bufferValue.loadAllDescendant();
                _bufferValue.clone(node);
            }
            this.updateTree();
        }
    }

    /**
     * The treeId parameter is an mtree id, sent as mtree_id, and shadows the field.
     */
    public boolean checkNode(int id, int treeId) throws Exception {
        Request req = getRequest()
                .setAttribute("command", "check")
                .setAttribute("id", String.valueOf(id))
                .setAttribute("mtree_id", String.valueOf(treeId));
        Document doc = sendRequestAndGetDoc(req);
        // The result defaults to "true" when the attribute is missing. A failed request is
        // reported by sendRequestAndGetDoc but may still read as true.
        return XMLUtils.selectText(doc, "/data/@result", "true").equals("true");
    }

    /**
     * Sends the same id and mtree_id pair as checkNode, but with the fix command; no result is
     * returned.
     */
    public void fixNode(int id, int treeId) {
        Request req = getRequest()
                .setAttribute("command", "fix")
                .setAttribute("id", String.valueOf(id))
                .setAttribute("mtree_id", String.valueOf(treeId));
        sendRequestAndGetDoc(req);
    }

    public boolean checkForSwap(int id1, int id2) throws Exception {
        Request req = getRequest()
                .setAttribute("command", "checkForSwap")
                .setAttribute("id", String.valueOf(id1))
                .setAttribute("id2", String.valueOf(id2));
        Document doc = sendRequestAndGetDoc(req);
        return XMLUtils.selectText(doc, "/data/@result", "true").equals("true");
    }

    /**
     * Base for the node commands: module tariff, action ModifTariffNode. Callers add the command
     * and ids.
     */
    private Request getRequest() {
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("ModifTariffNode");
        return request;
    }

    /**
     * Editing applies only to a selected tariff node that has no children after loadChilds. If
     * that node is editable, the mouse event is consumed and its editAction runs. The cast assumes
     * a childless selected node is a DefaultTariffTreeNode; otherwise a ClassCastException is
     * thrown inside TryCall.call.
     */
    private void enterEdit(MouseEvent e) {
        TryCall.call(() -> {
            TariffTreeNode selected = getSelectedNode();

            if (selected == null) {
                return;
            }

            selected.loadChilds();

            if (!selected.getChilds().isEmpty()) {
                return;
            }

            DefaultTariffTreeNode defaultTariffTreeNode = (DefaultTariffTreeNode) selected;
            if (defaultTariffTreeNode.getEditable()) {
                e.consume();
                defaultTariffTreeNode.editAction();
            }
        });
    }

    private void showRightClickMenu(int x, int y) {
        TariffTreeNode selected = getSelectedNode();
        if (selected != null) {
            // The menu comes from the selected node itself and is shown at the click point in tree
            // coordinates.
            selected.getRightClickMenu().show(viewableTree, x, y);
        }
    }

    /**
     * Null when nothing is selected, or when the selection's user object is not a TariffTreeNode,
     * such as the JLabel on the root.
     */
    private TariffTreeNode getSelectedNode() {
        TariffTreeNode result = null;
        TreePath path = viewableTree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object userObject = node.getUserObject();
            if (userObject instanceof TariffTreeNode) {
                result = (TariffTreeNode) userObject;
            }
        }
        return result;
    }

    /**
     * The same panel instance is returned across init calls; only its tree section is replaced.
     */
    public Component getViewable() {
        return (Component) viewablePanel;
    }

    public JTree getViewableTree() {
        return viewableTree;
    }

    /**
     * Returns null on any failure after showing an error message. Callers must handle null.
     */
    private Document sendRequestAndGetDoc(Request req) {
        // If TD is null because init found no active DB info, the resulting NullPointerException
        // is caught here like any other failure.
        Document doc = null;
        try {
            TD.postData(req);
            doc = TD.getDocument();
            if (!ClientUtils.checkStatus(doc)) {
                doc = null;
            }
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
        return doc;
    }

    /**
     * Returns the TariffTreeInfo reply's root element, from which init reads ref and parent, or
     * null when the request fails.
     */
    public Element getTreeInfo(int tree_id) {
        Element result = null;
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("TariffTreeInfo");
        req.setAttribute("tree_id", String.valueOf(tree_id));
        Document doc = sendRequestAndGetDoc(req);
        if (doc != null) {
            result = doc.getDocumentElement();
        }
        return result;
    }

    /**
     * Follows the same pattern for an mtree; loadModules reads its ref attribute to add a suffix
     * to the module title.
     */
    public Element getMtreeInfo(int mtreeId) {
        Element result = null;
        Request req = new Request()
                .setModule("tariff")
                .setAction("MtreeInfo")
                .setAttribute("id", mtreeId);
        Document doc = sendRequestAndGetDoc(req);
        if (doc != null) {
            result = doc.getDocumentElement();
        }
        return result;
    }

    public int getTreeId() {
        return treeId;
    }

    public ClientSetup getSetup() {
        return _setup;
    }

    /**
     * One mtree of this tariff tree as read by getTreeData: its id, the module it belongs to, and
     * its item elements grouped by parent id. The setters return this so getTreeData can chain
     * them.
     */
    class TreeData {
        private int id = -1;
        private int moduleId = 0;

        /**
         * getTreeData fills this in place through getElementMap. Keys are each item's parent
         * attribute, and each list keeps document order.
         */
        private Map<Integer, List<Element>> elementMap = new HashMap<>();

        public int getId() {
            return id;
        }

        public TreeData setId(int id) {
            this.id = id;
            return this;
        }

        public int getModuleId() {
            return moduleId;
        }

        public TreeData setModuleId(int moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public Map<Integer, List<Element>> getElementMap() {
            return elementMap;
        }

        public void setElementMap(Map<Integer, List<Element>> elementMap) {
            this.elementMap = elementMap;
        }
    }

    /**
     * Calls flush on each top-level root whose user object is flushable, without checking
     * isNeedFlush and without updating needFlush or firing an event. Does nothing if init has not
     * yet created the root.
     */
    public void close() {
        if (_viewableRootNode == null) {
            return;
        }

        int size = _viewableRootNode.getChildCount();
        for (int i = 0; i < size; i++) {
            TreeNode node = _viewableRootNode.getChildAt(i);
            if (node instanceof DefaultMutableTreeNode) {
                Object obj = ((DefaultMutableTreeNode) node).getUserObject();
                if (obj instanceof FlushableRootTariffTreeNode) {
                    ((FlushableRootTariffTreeNode) obj).flush();
                }
            }
        }
    }

    /**
     * The component given to init, which init repaints at its end.
     */
    public Component getParent() {
        return parent;
    }
}
