/*
 * Panel in the contract group-operation dialog that adds the chosen contracts to contract groups
 * or removes them from them. The group list is fetched from the admin module once, cached as an
 * XML document in doc, and turned into list items by getGroups. The "only used" checkbox rebuilds
 * the list from that cached document and keeps the current selection. doItemOperation sends the
 * selected groups and the contract ids in one contract-module request, whose type depends on which
 * radio button is on.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class AddContractGroup extends ContractGroupOperation.ContractGroupOperationItem {
	private BGControlPanelListSelect groups = new BGControlPanelListSelect();
	private JRadioButton add = new JRadioButton( "Добавить", true );
	private JRadioButton del = new JRadioButton( "Удалить", false );
	private JCheckBox showOnlyUsing = new JCheckBox( "Только используемые", false );
	/**
	 * Server reply with the group table; null until the first getGroups call, then reused by every
	 * later call.
	 */
	private Document doc;

	public AddContractGroup() {
		super(new GridBagLayout());
	}

	protected void jbInit() throws Exception {
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add( add, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		buttonPanel.add( del, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		// The two listeners keep the radio buttons exclusive without a ButtonGroup: clicking one
		// sets the other to its opposite. Starting from add on and del off, exactly one of them
		// stays selected.
		add.addActionListener( ( e ) -> {
			add.setSelected( add.isSelected() );
			del.setSelected( !add.isSelected() );
		} );
		del.addActionListener( ( e ) -> {
			del.setSelected( del.isSelected() );
			add.setSelected( !del.isSelected() );
		} );

		JPanel groupPanel = new JPanel(new GridBagLayout());
		groupPanel.setBorder(new BGTitleBorder(" Группы договоров "));
		groupPanel.setMinimumSize(new Dimension(180, 200));
		groupPanel.setPreferredSize(new Dimension(180, 200));
		{
			groupPanel.add(showOnlyUsing, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

			// The selection is saved before getGroups replaces the list data and is re-applied
			// afterwards, so toggling the filter keeps the ids the user had chosen.
			showOnlyUsing.addActionListener(e -> {
				tryCall(() -> {
					List<String> selectedItems = getSelectedIdList();
					getGroups( showOnlyUsing.isSelected() );
					selectByIds(Utils.toString(selectedItems));
				});
			});

			groupPanel.add(groups, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		}

		add(buttonPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		add(groupPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	@Override
	protected void setData() {
		// The first call triggers the server fetch; the checkbox state decides whether the list is
		// filtered.
		tryCall(() -> getGroups(showOnlyUsing.isSelected()));
	}

	@Override
	protected boolean doItemOperation( final String cids ) {
		Request req = new Request().setModule("contract").setAction("ContractGroupOperation")
				.setAttribute("cids", cids)
				.setAttribute("mids", groups.getListValues());
		// Only one branch applies because the radio listeners keep exactly one button selected.
		if (add.isSelected())
			req.setAttribute("type", "addToGroup");
		if (del.isSelected())
			req.setAttribute("type", "deleteFromGroup");

		return ClientUtils.checkStatus(TransferManager.getDocument(req));
	}

	@Override
	protected String getOperationTitle() {
		return "Добавление/Удаление договоров в группу/из группы";
	}

	private void getDocument() {
		Request req = new Request().setModule("admin").setAction("GetContractGroupList");
		doc = TransferManager.getDocument(req);
	}

	/**
	 * With enabled true, only rows whose f1 attribute equals "true" are kept, and a missing f1
	 * counts as "false"; otherwise every row is kept. Each kept row becomes an item with id f0 and
	 * title f2. If the data element is missing or empty, the list is set to empty.
	 */
	private void getGroups( boolean enabled ) throws Exception {
		if( doc == null ) {
			getDocument();
		}

		List<BGUListItem> items = new ArrayList<BGUListItem>();

		Element node = XMLUtils.selectElement( doc, "//table/data" );
		if( node != null && node.hasChildNodes() ) {
			NodeList list = node.getChildNodes();
			for( int i = 0; i < list.getLength(); i++ ) {
				Element item = (Element)list.item( i );
				if( !enabled || "true".equals( XMLUtils.getAttribute( item, "f1", "false" ) ) ) {
					String groupId = XMLUtils.getAttribute( item, "f0", null );
					items.add( new BGUListItem( groupId, XMLUtils.getAttribute( item, "f2", null ) ) );
					
				}
				
			}
		}

		groups.getList().setData( items );
	}

	/**
	 * Selected group values as a list, used by the checkbox listener to save the selection.
	 */
	public List<String> getSelectedIdList() {
		return Utils.toList(groups.getListValues());
	}

	public void selectByIds(final String sids) {
		groups.setListValues(sids);
	}	
	
}
