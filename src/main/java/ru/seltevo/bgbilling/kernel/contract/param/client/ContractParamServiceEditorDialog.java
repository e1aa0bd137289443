/*
 * Edits the contract parameter that assigns addresses to servicing persons. doDialogPanel lays out
 * a person list beside an address panel, fetches the contract's ServiceList document through
 * TransferManager and hands it to setDocument. setDocument fills the person list and
 * parameterList, which holds one Properties of id, sid and title per address. Picking a person
 * shows addresses that are free or already theirs; ticking or unticking writes that person's id or
 * "0" into the sid of the shared Properties objects. doApply groups addresses by sid, sends the
 * map through ContractService, then publishes a contract tree update.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrServicingPerson;

public class ContractParamServiceEditorDialog
        extends BGEditorDialog<ContractParamEditorData> {

    /**
     * Id of the currently selected person, as text; null until a selection with an id is made, and
     * until then address changes are ignored.
     */
    private String service_id = null;

    /**
     * The address list items carry these same Properties objects, so ticks made in the address
     * panel land here directly.
     */
    private Vector<Properties> parameterList;
    private BGUList<BGUListItem> serviceList = new BGUList<>();
    private BGControlPanelListSelect addressPanel = new BGControlPanelListSelect();

    public ContractParamServiceEditorDialog(String dialogTitle, ContractParamEditorData data) {
        super(dialogTitle, data);
        parameterList = new Vector<>();
    }

    @Override
    public void doDialogPanel() {
        panel.add(new BGTitleLabel(data.parameterTitle),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                        1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(getServicePanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                        1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        Request request = new Request()
                .setModule("contract")
                .setAction("ServiceList")
                .setContractId(data.contractId)
                .setAttribute("pid", data.parameterId);
        // The reply document is parsed straight away while the dialog is being built.
        setDocument(TransferManager.getDocument(request));
    }

    @Override
    public boolean doApply() throws Exception {
        // Built as a HashMap because it is cast to HashMap for EntityAttrServicingPerson below.
        Map<Integer, List<Integer>> value = new HashMap<>();
        // Null only after setDocument failed to parse; an empty list still applies and sends an
        // empty map.
        if (parameterList == null) {
            ClientUtils.showErrorMessageDialog("Список адресов не загружен");
            return false;
        }
        int sid, id;
        for (int i = 0; i < parameterList.size(); i++) {
            Properties prop = parameterList.elementAt(i);
            sid = Utils.parseInt(prop.getProperty("sid"), -1);
            id = Utils.parseInt(prop.getProperty("id"), -1);
            // Only rows with positive sid and id are kept, and sid "0" marks a free address.
            // Example: {id 5, sid 2}, {id 7, sid 2} and {id 9, sid 0} yield {2=[5, 7]}.
            if(sid > 0 && id > 0){
                if(value.get(sid) != null)
                    value.get(sid).add(id);
                else {
                    List<Integer> addressIds = new ArrayList<>();
                    addressIds.add(id);
                    value.put(sid, addressIds);
                }
            }
        }
        (data.clientContext
                .getWebService(ContractService.class, 0))
                .contractParameterUpdate(data.contractId, new EntityAttrServicingPerson(data.contractId, data.parameterId, (HashMap<Integer, List<Integer>>) value));
        EventBus.publish(new UpdateContractTreeEvent(0, data.contractId));
        return true;
    }

    private JPanel getServicePanel() {
        // Single selection keeps service_id tied to one person at a time.
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serviceList.addListSelectionListener(e -> serviceList_valueChanged(e));
        JPanel servicePanel = new JPanel(new GridBagLayout());
        servicePanel.setBorder(new BGTitleBorder(" Обслуживающие лица "));
        servicePanel.add(BGSwingUtilites.wrapScrollPane(serviceList, 300, 200),
                new GridBagConstraints(0, 1, 1, 1,
                        1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // Set as minimum as well as preferred size, so GridBagLayout does not shrink the address
        // panel below 400 by 200 when space is short.
        Dimension dimension = new Dimension(400, 200);
        addressPanel.setBorder(new BGTitleBorder(" Адреса "));
        // Address ticks arrive as property changes named itemChange.
        addressPanel.addPropertyChangeListener(e -> addressPanel_propertyChange(e));
        addressPanel.setMinimumSize(dimension);
        addressPanel.setPreferredSize(dimension);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(servicePanel,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                        0, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
        );
        panel.add(addressPanel,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
                        1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
        );
        return panel;
    }

    /**
     * Errors in parsing drop the address list, and applying is then refused.
     */
    public void setDocument(Document doc) {
        // If the status check fails nothing changes: the person list stays as it was, and
        // parameterList keeps its previous value, at first an empty vector.
        if (ClientUtils.checkStatus(doc)) {
            try {
                serviceList.setData(ClientUtils.toBGUListItemList(XMLUtils.selectElements(doc, "//serviceList/item")));
                // The address list is emptied because its items point at Properties objects that
                // are about to be replaced.
                addressPanel.getList().setModel(new DefaultListModel<BGUListItem>());
                parameterList = new Vector<Properties>();
                Element node = XMLUtils.selectElement(doc, "//parameterList");
                if (node != null && node.hasChildNodes()) {
                    Properties prop;
                    for (Element item : XMLUtils.elements(node.getChildNodes())) {
                        prop = new Properties();
                        // If getAttribute returns null for id or title, Properties rejects the
                        // null value with NullPointerException, the catch below runs and the whole
                        // list is dropped.
                        prop.setProperty("id", XMLUtils.getAttribute(item, "id", null));
                        // A missing sid defaults to "0", so such addresses count as free.
                        prop.setProperty("sid", XMLUtils.getAttribute(item, "sid", "0"));
                        prop.setProperty("title", XMLUtils.getAttribute(item, "title", null));
                        parameterList.addElement(prop);
                    }
                }
            } catch (Exception e) {
                parameterList = null;
            }
        }
    }

    private void serviceList_valueChanged(ListSelectionEvent e) {
        // Deselection is ignored, so the address panel keeps showing the last person's addresses.
        if (!serviceList.isSelectionEmpty()) {
            BGUListItem li = serviceList.getSelectedValue();
            service_id = (String) li.getAttribute("id");
            if (service_id != null) {
                if (parameterList != null && parameterList.size() > 0) {
                    BGUListItem item;
                    boolean check;
                    Properties prop;
                    String sid;
                    List<BGUListItem> items = new ArrayList<>();
                    for (int i = 0; i < parameterList.size(); i++) {
                        prop = parameterList.elementAt(i);
                        sid = prop.getProperty("sid", null);
                        check = service_id.equals(sid);
                        // Lists addresses that are free (sid absent or "0") or belong to this
                        // person, and hides those of other persons. Example: with person 3
                        // selected, sid 3 is listed ticked, sid 0 unticked, and sid 5 not at all.
                        if(sid == null || check || "0".equals(sid)){
                            item = new BGUListItem(0, prop.getProperty("title", "-"));
                            item.setSelected(check);
                            // The Properties object rides along so addressPanel_propertyChange can
                            // write the new sid back.
                            item.setAttribute("prop", prop);
                            items.add(item);
                        }
                    }
                    addressPanel.getList().setData(items);
                }
            }
        }
    }

    /**
     * Rewrites the sid of every listed address from its tick: a ticked address takes service_id,
     * and an unticked one becomes "0", which frees it for any other person.
     */
    void addressPanel_propertyChange(PropertyChangeEvent e) {
        if (service_id == null) return;
        if ("itemChange".equals(e.getPropertyName())) {
            DefaultListModel<BGUListItem> model = addressPanel.getList().getModel();
            BGUListItem item;
            Properties prop;
            for (int i = 0; i < model.getSize(); i++) {
                item = model.getElementAt(i);
                prop = (Properties) item.getAttribute("prop");
                prop.setProperty("sid", item.isSelected() ? service_id : "0");
            }
        }
    }
}
