/*
 * Base for tariff tree nodes whose data is a set of ids picked from one directory. Subclasses give
 * the directory name, the store key, the label and the icon. The chosen ids live under the store
 * key in the node's hash data. getView resolves each id to a directory value for the label, and a
 * MultiSelectEditor built once reads and writes that same key. Its own data is not written to XML;
 * only the children are passed through.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.editor.MultiSelectEditor;
import ru.seltevo.common.Utils;

public abstract class MultiSelect2TariffTreeNode
        extends DefaultTariffTreeNode {
    private MultiSelectEditor multiSelectEditor;
    private JLabel view = new JLabel();
    private Directory dir;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
                     Map<Integer, List<Element>> nodes) {
        super.init(id, mtree, type, tree, config, parent, nodes);
        view.setIcon(getIcon());
    }

    @Override
    public Component getView() throws Exception {
        Map<String, String> data = getDataInHash();
        StringBuffer buffer = new StringBuffer();
        // Each id adds " value", with ";" in front of all but the first. For example, ids 3 and 5
        // give " A; B" after the label.
        for (int id : Utils.toIntegerList(data.get(getStoreKey()))) {
            buffer.append(buffer.length() > 0 ? ";" : "").append(" ").append(getValue(id));
        }
        view.setText(getViewLabel(data) + buffer.toString());
        return view;
    }

    protected Directory getDirectory() {
        // The directory is looked up on first use and cached, so later calls skip the manager.
        if (dir == null) {
            dir = getDirManager().getDirectory(getDirName());
        }
        return dir;
    }

    protected String getValue(int serviceId) throws Exception {
        if (getDirectory() != null) {
            return getDirectory().getValue(serviceId);
        }
        // When there is no directory, the raw id is shown in its place.
        return "???[#" + serviceId + "]";
    }

    @Override
    protected JPanel getEditorPanel() throws Exception {
        // The editor is made once and reused. This keeps the field set that serializeData reads
        // once any panel has been requested.
        if (multiSelectEditor == null) {
            multiSelectEditor = new MultiSelectEditor(getDirectory().getItems());
        }

        return multiSelectEditor;
    }

    /**
     * Hook for subclasses whose label depends on the data. By default the data is ignored.
     */
    protected String getViewLabel(Map<String, String> data) {
        return getViewLabel();
    }

    @Override
    protected void loadData() throws Exception {
        ((MultiSelectEditor) getEditorPanel()).setSelect(getDataInHash().getOrDefault(getStoreKey(), ""));
    }

    @Override
    protected void serializeData() {
        // A new map is stored, so any other keys in the hash data are dropped and only the store
        // key remains.
        Map<String, String> data = new HashMap<>();
        data.put(getStoreKey(), multiSelectEditor.getSelect());

        setDataInHash(data);
    }

    @Override
    public void serializeToXML(Element element) throws Exception {
        super.serializeToXML(element);
        serializeChildsToXML(element);
    }

    @Override
    public void loadFromXML(Element element) throws Exception {
        // Only children are read, so this node's selection is not restored from the element.
        loadChildsFromXML(element);
    }

    protected abstract String getDirName();

    protected abstract String getViewLabel();

    protected abstract String getStoreKey();

    protected abstract Icon getIcon();
}
