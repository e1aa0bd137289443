/*
 * Keeps the client-side sets of classes and packages excluded from compilation, stored as strings
 * prefixed "class::" or "package::", and lets a user toggle them from a popup menu on the dynamic
 * code tree. One shared instance, built by the first getInstance call with the tree passed then,
 * loads both sets from DynamicCodeService, and later calls return it even for another tree. Each
 * toggle edits the local sets, sends their union back to the service and rebuilds the tree from
 * the service's class list. ResourcesMenu picks the toggle to offer by checking whether the
 * selected node's name is already in a set.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.ModTreeNode;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.function.TryCall;

public class CompilationExcludeResources
{
    /**
     * Assigned only by getInstance and shared by every caller afterwards.
     */
    private static CompilationExcludeResources INSTANCE = null;
    private final Set<String> excludeCompilationClasses = new HashSet<>();
    private final Set<String> excludeCompilationPackages = new HashSet<>();
    private final DynamicCodeTree dynamicCodeTree;
    private final DynamicCodeService dynamicCodeService;

    private CompilationExcludeResources(DynamicCodeTree dynamicCodeTree)
    {
        this.dynamicCodeTree = dynamicCodeTree;
        this.dynamicCodeService = dynamicCodeTree.getContext()
                .getPort(DynamicCodeService.class);
        loadExcludeCompilationResources();
    }

    protected static CompilationExcludeResources getInstance(DynamicCodeTree dynamicCodeTree)
    {
        if(INSTANCE == null)
            INSTANCE = new CompilationExcludeResources(dynamicCodeTree);
        return INSTANCE;
    }

    private void loadExcludeCompilationResources()
    {
        // Clearing first makes a load replace the sets rather than merge into them; service
        // entries with neither prefix are not kept.
        excludeCompilationClasses.clear();
        excludeCompilationPackages.clear();
        TryCall.call(() ->
        {
            List<String> allResources = dynamicCodeService.getExcludeCompilationResources();
            excludeCompilationClasses.addAll(
                    allResources.stream()
                            .filter(s -> s.startsWith("class::"))
                            .toList()
            );
            excludeCompilationPackages.addAll(
                    allResources.stream()
                            .filter(s -> s.startsWith("package::"))
                            .toList()
            );
        });
    }

    /**
     * Matches only an exact package entry, so a node under an excluded package counts here only if
     * its own path was stored too, as addToExclude does for child packages.
     */
    protected boolean packageIsExclude(ModTreeNode node)
    {
        String packagePath = "package::" + getPackagePath(node);
        for(String excludePackage : excludeCompilationPackages)
        {
            if(excludePackage.equals(packagePath))
                    return true;
        }
        return false;
    }

    /**
     * Builds a dotted path by walking up to the root; a parent path that is blank or "." adds
     * nothing, so root "." with child "a" and grandchild "b" gives "a.b". The root's own name is
     * returned as it stands.
     */
    private String getPackagePath(ModTreeNode node)
    {
        if(node.getParent() != null)
        {
            String parentPath = getPackagePath((ModTreeNode) node.getParent());
            return (Utils.isBlankString(parentPath) || ".".equals(parentPath) ? "" : parentPath + ".") +
                        node.getAttribute("name");
        }
        return (String)node.getAttribute("name");
    }


    /**
     * Accepts names with or without the "class::" prefix. A class counts as excluded if listed
     * itself or if it starts with an excluded package plus a dot, so package "a.b" covers "a.b.C"
     * and "a.b.c.D" but not "a.bc.D".
     */
    protected boolean classCompileExclude(String className)
    {
        String name = className.startsWith("class::") ? className : "class::" + className;
        if(excludeCompilationClasses.contains(name))
            return true;

        String cleanClassName = name.replace("class::","");
        for(String p : excludeCompilationPackages)
        {
            String cleanPackageName = p.replace("package::","");
            if(cleanClassName.startsWith(cleanPackageName + "."))
                return true;
        }
        return false;
    }

    /**
     * Takes a resource out of the exclusions, then drops each enclosing package entry that no
     * longer has an excluded class under it. For example, including class "a.b.C" with no other
     * excluded classes under "a" removes "package::a" and "package::a.b".
     */
    private void addToCompile(boolean isPackage, String resourceName)
    {
        if(isPackage)
        {
            String classesPrefix = resourceName.replace("package::","class::") + ".";
            excludeCompilationPackages.removeIf(p -> p.equals(resourceName));
            // The trailing dot stops including package "a.b" from dropping excluded classes
            // under "a.bc".
            excludeCompilationClasses.removeIf(cl -> cl.startsWith(classesPrefix));
        }
        else
        {
            excludeCompilationClasses.removeIf(p -> p.equals(resourceName));
        }

        String cleanName = isPackage ? resourceName.replace("package::","") : resourceName.replace("class::","");
        StringBuilder currentPackage = new StringBuilder();
        String[] parts = cleanName.split("\\.");
        // For a class the last part is its own simple name, so the loop stops one part early; for
        // a package the package itself is checked as well.
        for (int i = 0; i < parts.length - (isPackage ? 0 : 1); i++)
        {
            if (i > 0)
                currentPackage.append(".");
            currentPackage.append(parts[i]);
            boolean hasClassesInPackage =
                excludeCompilationClasses.stream()
                    .anyMatch(cl -> cl.startsWith("class::" + currentPackage + "."));
            if(!hasClassesInPackage)
                excludeCompilationPackages.removeIf(p -> p.equals("package::" + currentPackage));
        }

        updateExcludeCompilationResources();
    }

    /**
     * For a package, walks the tree node recursively, adding each child package as
     * "package::parent.child", each child class accepted by DynamicClass.isJavaSource as "class::"
     * plus its node name, and finally the package itself.
     */
    private void addToExclude(boolean isPackage, String resourceName, ModTreeNode node)
    {
        if (isPackage)
        {
            for (int i = 0; i < node.getChildCount(); i++)
            {
                ModTreeNode child = (ModTreeNode) node.getChildAt(i);
                Object type = child.getAttribute("type");
                // node type 1 is a package, 2 is a class
                if (type.equals(1))
                {
                    String childPackageName = resourceName + "." + child.getAttribute("name");
                    excludeCompilationPackages.add(childPackageName);
                    addToExclude(true, childPackageName, child);
                }
                else if (type.equals(2))
                {
                    String name = (String) child.getAttribute("name");
                    if (DynamicClass.isJavaSource(name))
                        excludeCompilationClasses.add("class::" + name);
                }
            }
            excludeCompilationPackages.add(resourceName);
        }
        else
            excludeCompilationClasses.add(resourceName);
        updateExcludeCompilationResources();
    }

    /**
     * Sends the whole union of both sets, not just the change, then rebuilds the tree from the
     * service's current classes inside the same TryCall.call.
     */
    private void updateExcludeCompilationResources()
    {
        TryCall.call(() ->
        {
            dynamicCodeService.updateExcludeCompilationResources(
                    Stream.concat(
                            excludeCompilationClasses.stream(),
                            excludeCompilationPackages.stream()
                    ).toList()
            );
            dynamicCodeTree.recreateTree(dynamicCodeService.getDynamicClasses());
        });
    }

    protected final static class ResourcesMenu
    {
        /**
         * One popup menu is reused for every show; removeAll before adding keeps only the current
         * action on it.
         */
        private static final JPopupMenu MENU = new JPopupMenu();
        public static void show(final DynamicCodeTree dynamicCodeTree, final int x, final int y)
        {
            TreePath selected = dynamicCodeTree.getTree().getSelectionPath();
            // With nothing selected, no menu is shown.
            if (selected == null)
                return;
            ModTreeNode modTreeNode = (ModTreeNode) selected.getLastPathComponent();
            // node type 1 is a package
            final boolean isPackage = modTreeNode.getAttribute("type")
                    .equals(1);

            CompilationExcludeResources excludedResources =
                    CompilationExcludeResources.getInstance(dynamicCodeTree);
            final String resourceName =
                    isPackage ? getPackageName(selected) :
                    "class::" + modTreeNode.getAttribute("name");
            if (resourceName.equals("/"))
                return;

            // The action is fixed when the menu is built: a name already in either set is offered
            // for removal, otherwise for exclusion.
            final boolean addToCompile = excludedResources.excludeCompilationPackages.contains(resourceName) ||
                    excludedResources.excludeCompilationClasses.contains(resourceName);
            String labelName = addToCompile ?
                    "Убрать из исключения на компиляцию" :
                    "Добавить в исключения на компиляцию";

            MENU.removeAll();
            MENU.add(new BGUAction("comp", labelName)
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Uses the selection, name and choice captured when the menu was shown, not
                    // the tree's state at click time.
                    if(addToCompile)
                        excludedResources.addToCompile(isPackage, resourceName);
                    else
                        excludedResources.addToExclude(isPackage, resourceName, modTreeNode);
                }
            });

            MENU.show(dynamicCodeTree, x, y);
        }

        /**
         * Joins the node names after the root, so the path root > a > b gives "package::a.b"; a
         * path holding only the root gives an empty string with no prefix.
         */
        private static String getPackageName(TreePath treePath)
        {
            Object[] nodes = treePath.getPath();
            if(nodes.length <= 1)
                return "";

            return "package::" + Arrays.stream(nodes)
                    .skip(1)
                    .map(node -> ((ModTreeNode)node).getAttribute("name").toString())
                    .collect(Collectors.joining("."));
        }
    }
}
