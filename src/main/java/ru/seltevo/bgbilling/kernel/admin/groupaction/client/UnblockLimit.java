/*
 * Builds the form for a group action that unblocks the limit on a set of contracts, letting the
 * user tick contract groups to leave out. The group list comes once from the admin module's
 * GetContractGroupList request and is kept in doc. getGroups filters that cached document into the
 * list each time setData runs or the checkbox changes. doItemOperation gathers the ticked groups
 * and posts a ContractGroupOperation request of type unblockLimit with the contract ids and those
 * groups.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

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

/**
 * Разблокирование лимита.
 */
public class UnblockLimit
	extends ContractGroupOperation.ContractGroupOperationItem
{
	/**
	 * Created in jbInit, not at field declaration, so getGroups returns early if it runs before
	 * the list exists.
	 */
	private BGControlPanelListSelect groups;
	private JCheckBox showOnlyUsing = new JCheckBox("Только используемые", false);
	/**
	 * Cached server reply; getDocument sets it only while it is null, so later filtering reuses
	 * the first reply.
	 */
	private Document doc;

	/**
	 * Разблокирование лимита.
	 */
	public UnblockLimit()
	{
		super(new GridBagLayout());
	}

	protected void jbInit()
		throws Exception
	{
		groups = new BGControlPanelListSelect();
		final JPanel groupPanel = new JPanel(new GridBagLayout());
		groupPanel.setBorder(new BGTitleBorder(" Не производить разблокировку для групп "));
		groupPanel.setMinimumSize(new Dimension(180, 200));
		groupPanel.setPreferredSize(new Dimension(180, 200));
		groupPanel.add(showOnlyUsing,
			new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		// The ticked ids are saved before the list is rebuilt and reapplied after it, so changing
		// the filter keeps the choices by id.
		showOnlyUsing.addActionListener(e ->
		{
			List<String> selectedItems = getSelectedIdList();
			getGroups(showOnlyUsing.isSelected());
			selectByIds(Utils.toString(selectedItems));
		});

		groupPanel.add(groups,
			new GridBagConstraints(0, 1, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		add(getTextArea("Изменяется таблица contract_limit_manage_mode"), new GridBagConstraints(0, 0, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		add(groupPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	@Override
	protected void setData()
	{
		getGroups(showOnlyUsing.isSelected());
	}

	@Override
	protected boolean doItemOperation(String cids)
	{
		List<String> groupList = new ArrayList<>();
		// Selection is read straight from each list item's isSelected flag rather than from
		// getListValues.
		DefaultListModel<BGUListItem> model = groups.getList().getModel();
		for (int i = 0; i < model.getSize(); i++)
		{
			BGUListItem item = model.elementAt(i);
			if (item.isSelected())
			{
				groupList.add(item.getIdStr());
			}
		}

		Request request = new Request();
		request.setModule("contract");
		request.setAction("ContractGroupOperation");
		request.setAttribute("type", "unblockLimit");
		request.setAttribute("cids", cids);
		// mids carries the groups ticked in the exclusion panel; with none ticked it is built from
		// an empty list.
		request.setAttribute("mids", Utils.toString(groupList));
		return ClientUtils.checkStatus(TransferManager.getDocument(request));
	}

	@Override
	protected String getOperationTitle()
	{
		return "Разблокировка лимита";
	}

	private void getDocument()
	{
		Request request = new Request();
		request.setModule("admin");
		request.setAction("GetContractGroupList");
		doc = TransferManager.getDocument(request);
	}

	private void getGroups(boolean enabled)
	{
		tryCall(() ->
		{
			// Only the first call asks the server; later calls work on the cached doc.
			if (doc == null)
				getDocument();

			Element node = XMLUtils.selectElement(doc, "//table/data");
			// Returns with no list update when the list is not there, though doc may already have
			// been fetched.
			if (groups.getList() == null)
				return;
			List<BGUListItem> model = new ArrayList<>();
			if (node != null && node.hasChildNodes())
			{
				NodeList list = node.getChildNodes();
				for (int i = 0; i < list.getLength(); i++)
				{
					Element item = (Element)list.item(i);
					// Rows with f3 equal to "true" are always dropped, and with the filter on only
					// rows with f1 equal to "true" remain; a missing attribute counts as "false".
					// Example: a row with f1 "false" and no f3 is shown with the filter off and
					// hidden with it on.
					if (!"true".equals(XMLUtils.getAttribute(item, "f3", "false")))
					{
						if (!enabled || "true".equals(XMLUtils.getAttribute(item, "f1", "false")))
						{
							// Each item is built from f0 and f2, either of which is null when the
							// attribute is absent.
							model.add(new BGUListItem(
								XMLUtils.getAttribute(item, "f0", null),
								XMLUtils.getAttribute(item, "f2", null)));
						}
					}
				}
			}
			// The filtered list replaces the list contents, even when empty.
			groups.getList().setData(model);
		});
	}

	public List<String> getSelectedIdList()
	{
		// Ids come from the list's value string, split into a list.
		return Utils.toList(groups.getListValues());
	}

	public void selectByIds(String sids)
	{
		// Ticks the items whose ids are in the given string.
		groups.setListValues(sids);
	}
}
