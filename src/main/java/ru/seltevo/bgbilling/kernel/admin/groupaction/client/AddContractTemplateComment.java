/*
 * Panel that assigns a comment template to the chosen contracts. The template list comes from the
 * admin ListDirectory action with mode 17, is cached in the inherited elements map under
 * "template", and fills a combo box. The operation sends the selected template id and the contract
 * ids in one contract-module request.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

public class AddContractTemplateComment extends ContractGroupOperation.ContractGroupOperationItem {
	private BGComboBox<ComboBoxItem> template = new BGComboBox<>();
	
	public AddContractTemplateComment() {
		super(new GridBagLayout());
	}

	protected void jbInit() throws Exception {
		add(new JLabel("Шаблоны:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(template, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
	}

	@Override
	protected void setData() {
		// The model is rebuilt on every call. A row is skipped only when both f0 and f1 are null;
		// a row with just one of them is still added.
		tryCall(() -> {
			DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
			
			Node node = getTemlate();
			if (node != null && node.hasChildNodes()) {
				NodeList list = node.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					Node item = list.item(i);
					String item_id = XMLUtils.getAttribute((Element)item, "f0");
					String item_title = XMLUtils.getAttribute((Element)item, "f1");
					if (item_id != null || item_title != null) {
						ComboBoxItem comboBoxItem = new ComboBoxItem(item_id, item_title);
						model.addElement(comboBoxItem);	
					}
				}
			}
			
			template.setModel(model);
		});
	}
	
	/**
	 * The result is cached only when the reply's status check passes. A failed fetch returns null,
	 * which leaves the combo empty, and the next setData tries the server again.
	 */
	private Element getTemlate() throws Exception {
		Element result = elements.get( "template" );
		if( result == null ) {
			Request req = new Request();
			req.setModule( "admin" );
			req.setAction("ListDirectory");
			req.setAttribute("mode", "17");
			Document doc = TransferManager.getDocument(req);
			if( ClientUtils.checkStatus( doc ) ) {
				result = XMLUtils.selectElement( doc, "//table/data" );
				elements.put( "template", result );
			}
		}

		return result;
	}	

	@Override
	protected boolean doItemOperation( final String cids ) {
		ComboBoxItem item = (ComboBoxItem) template.getSelectedItem();
		// An empty combo or no selection shows an error and sends no request.
		if (item == null) {
			ClientUtils.showErrorMessageDialog("Выберите шаблон!");
			return false;
		}

		Request request = new Request();
		request.setModule("contract");
		request.setAction("ContractGroupOperation");
		request.setAttribute("cids", cids);
		// getObject holds the f0 id that setData gave the item.
		request.setAttribute("templateId", item.getObject());
		request.setAttribute("type", "addContractTemplateComment");
		
		return ClientUtils.checkStatus(TransferManager.getDocument(request));
	}

	@Override
	protected String getOperationTitle() {
		return "Установка шаблона коментария договору";
	}

}
