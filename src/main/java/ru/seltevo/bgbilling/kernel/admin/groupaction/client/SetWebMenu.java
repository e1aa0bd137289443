/*
 * Offers a combo box of web menus and assigns the chosen one to a group of contracts through
 * BGWebService. setData fills the box from the service, and doItemOperation sends the chosen menu
 * with the contract ids. Both fetch the service port from the client context on each call.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.common.Utils;

/**
 * Назначение WEB-меню.
 */
public class SetWebMenu
	extends ContractGroupOperation.ContractGroupOperationItem
{
	/**
	 * Filled by setData; each entry is built from a menu id and title.
	 */
	private BGComboBox<ComboBoxItem> webMenu = new BGComboBox();

	public SetWebMenu()
	{
		super(new GridBagLayout());
	}

	protected void jbInit()
		throws Exception
	{
		add(new JLabel("Web-меню: "), new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(webMenu, new GridBagConstraints(1, 0, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
	}

	@Override
	protected void setData()
	{
		tryCall(() ->
		{
			DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
			// The default entry is added before any service call, so it always heads the list with
			// id -1 whatever the service returns.
			model.addElement(new ComboBoxItem(-1, "По умолчанию"));

			BGWebService service = getContext().getPort(BGWebService.class);
			for(WebMenuItem webMenuItem : service.webMenuList(false))
			{
				model.addElement(new ComboBoxItem(webMenuItem.getId(), webMenuItem.getTitle()));
			}
			// The whole model is replaced in one step, so a call that fails part way leaves the
			// old entries in the box.
			webMenu.setModel(model);
		});
	}

	@Override
	protected boolean doItemOperation(String contractIds)
	{
		boolean result = false;
		try
		{
			final ComboBoxItem item = (ComboBoxItem) webMenu.getSelectedItem();

			BGWebService service = getContext().getPort(BGWebService.class);
			// The selected item's object is turned into a string and parsed to an int, and the
			// contract id string becomes an integer list for the call.
			result = service.setWebMenuIdForContracts(Utils.parseInt(String.valueOf(item.getObject())), Utils.toIntegerList(contractIds));
		}
		catch (Exception ex)
		{
			// Any exception from reading the selection, getting the port or the call itself is
			// shown to the user, and result stays false.
			ClientUtils.showErrorMessageDialog(ex);
		}
		return result;
	}

	@Override
	protected String getOperationTitle()
	{
		return "Установка Web-меню на договор";
	}
}
