/*
 * A contract sub-panel that shows the contract's payer. setData loads the payer parameters from
 * the customer service into a new client context. It then shows either the create button or the
 * account button, depending on whether a payer id is present. Finally it replaces the parameter
 * panel with a fresh one bound to that context. Both buttons reload the panel after their action,
 * so the view follows what the server returns.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.customer.client.account.CustomerAccountDialog;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamPanel;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;

/**
 * Раздел «Плательщик» параметров договора: данные плательщика ({@link CustomerParamPanel}; юр. лицу -
 * заполнение по ИНН), создание плательщика по лицу договора, лицевой счет ({@link CustomerAccountDialog}).
 */
public class ContractSubPanel_Customer
	extends ContractSubPanel
{
	private JPanel paramHolder = new JPanel( new BorderLayout() );
	private JButton newButton = new JButton( "Создать плательщика" );
	private JButton accountButton = new JButton( "Лицевой счет..." );
	/**
	 * Replaced on every setData; the account dialog receives the context from the last load.
	 */
	private ClientContext customerContext;

	public ContractSubPanel_Customer()
	{
		// Failures of the create call are passed to tryCall and skip the reload. On success the
		// reload shows the new payer and hides this button.
		newButton.addActionListener( e -> tryCall( () -> {
			getCustomerService().customerNewSet( getContractId() );
			setData();
		} ) );
		accountButton.addActionListener( e -> {
			new CustomerAccountDialog( customerContext );
			// Reloads once the dialog constructor has returned, so account changes show in the
			// panel.
			trySetData();
		} );

		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		buttons.add( newButton );
		buttons.add( accountButton );
		setLayout( new BorderLayout() );
		add( buttons, BorderLayout.NORTH );
		add( new JScrollPane( paramHolder ), BorderLayout.CENTER );
	}

	private CustomerService getCustomerService()
	{
		return getWebService( CustomerService.class, 0 );
	}

	@Override
	public void setData()
		throws Exception
	{
		customerContext = new ClientContext( module, getModuleId(), getContractId(), null,
			new JSONObject( getCustomerService().customerParameterGet( getContractId() ) ) );
		// A payer id of zero or below means the contract has no payer yet.
		boolean exists = customerContext.getCustomerId() > 0;
		newButton.setVisible( !exists );
		accountButton.setVisible( exists );

		// a new panel for the loaded customer: its sub-panel is built once, for the customer's type
		CustomerParamPanel paramPanel = new CustomerParamPanel();
		paramPanel.setContext( customerContext );
		// Removing the old panel first keeps a single panel in the holder. revalidate and repaint
		// make Swing lay out and draw the swapped content.
		paramHolder.removeAll();
		paramHolder.add( paramPanel, BorderLayout.NORTH );
		paramPanel.performAction( "refresh" );
		paramHolder.revalidate();
		paramHolder.repaint();
	}
}
