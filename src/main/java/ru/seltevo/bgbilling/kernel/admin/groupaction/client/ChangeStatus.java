/*
 * Client panel of the group operation that sets one status on many contracts. The user picks a
 * status, a period and a comment, and the panel sends one request to the contract module's
 * ContractGroupOperation action with type changeStatus. jbInit lays out the controls, setData
 * loads the status list, and doItemOperation receives the contract ids as one string and returns
 * whether the server reported success.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;

/**
 * Смена статуса договоров (XML contract/ContractGroupOperation, type changeStatus).
 */
public class ChangeStatus
	extends ContractGroupOperation.ContractGroupOperationItem
{
	private BGUComboBox<Status> status = new BGUComboBox<>();
	private BGControlPanelPeriod period = new BGControlPanelPeriod();
	private JTextField comment = new JTextField();

	public ChangeStatus()
	{
		super( new GridBagLayout() );
	}

	@Override
	protected void jbInit()
	{
		// Labels sit in column 0 with no stretch. Inputs sit in column 1 with weightx 1, so they
		// widen with the panel. The period panel spans both columns.
		add( new JLabel( "Статус:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		add( status, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( period, new GridBagConstraints( 0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		add( comment, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		// An empty label with both weights at 1 absorbs the spare space, so the controls stay
		// packed at the top.
		add( new JLabel(), new GridBagConstraints( 0, 3, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// The period start is preset to the current date; the end is not set here.
		period.setDateCalendar1( new GregorianCalendar() );
	}

	@Override
	protected void setData()
	{
		// Fills the combo box from ContractStatusService, reached through the client context.
		tryCall( () -> status.setData( getContext().getPort( ContractStatusService.class, 0 ).getStatusList( true ) ) );
	}

	@Override
	protected boolean doItemOperation( String cids )
	{
		Status item = status.getSelectedItem();
		// Only the status and the period start are required; the end date and the comment may be
		// empty. On a missing value the user sees a dialog and no request is sent.
		if( item == null || Utils.isEmptyString( period.getDateString1() ) )
		{
			ClientUtils.showErrorMessageDialog( "Укажите статус и начало периода!" );
			return false;
		}
		// The status goes by id and the dates as the period panel's strings. cids is passed
		// through unchanged.
		Request request = new Request().setModule( "contract" ).setAction( "ContractGroupOperation" )
			.setAttribute( "type", "changeStatus" )
			.setAttribute( "cids", cids )
			.setAttribute( "status", item.getId() )
			.setAttribute( "date1", period.getDateString1() )
			.setAttribute( "date2", period.getDateString2() )
			.setAttribute( "comment", comment.getText() );
		// The return value is whatever ClientUtils.checkStatus reports for the response document.
		return ClientUtils.checkStatus( TransferManager.getDocument( request ) );
	}

	@Override
	protected String getOperationTitle()
	{
		return "Смена статуса договоров";
	}
}
