/*
 * Dialog that moves a contract's free balance onto contracts in its hierarchy. setData loads the
 * free amount and then the hierarchy rows into a PaymentDistributePanel. Callers can then use
 * isDoTransfer to check that a transfer is possible before showing the dialog. The transfer button
 * sends the distribution and closes the dialog only when the server reports success.
 */
package seltevo.billing.module.contract;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.client.BGDialog;
import seltevo.billing.module.admin.TransferManager;

/**
 * Перенос свободных средств договора на договоры иерархии (contract/ContractBalanceTransfer).
 */
public class BalanceTransferPanel
	extends BGDialog
{
	private final int contractId;
	private final PaymentDistributePanel distributePanel;
	private final JLabel freeLabel = new JLabel();
	/**
	 * Stays zero until setData reads a valid amount.
	 */
	private BigDecimal free = BigDecimal.ZERO;

	/**
	 * @param moduleId код модуля (меньше 1 - договор)
	 * @param contractId договор, с которого переносятся средства
	 */
	public BalanceTransferPanel( int moduleId, int contractId )
	{
		super( "Перенос средств", true );
		this.contractId = contractId;
		// Mode 2 is passed to the distribution panel; PaymentDistributePanel documents 1 as the
		// payment mode.
		distributePanel = new PaymentDistributePanel( 2, this );
		// A module id below 1 is clamped to 0.
		distributePanel.init( "contract", Math.max( moduleId, 0 ) );
		distributePanel.setContractId( contractId );

		JButton ok = new JButton( "Перенести" );
		ok.addActionListener( e -> transfer() );
		JButton cancel = new JButton( "Отмена" );
		cancel.addActionListener( e -> dispose() );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( ok );
		buttons.add( cancel );

		getContentPane().setLayout( new BorderLayout( 5, 5 ) );
		getContentPane().add( freeLabel, BorderLayout.NORTH );
		getContentPane().add( distributePanel, BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
	}

	/**
	 * Свободная сумма договора (contract/GetContractFreeSumma) и договоры иерархии.
	 */
	public void setData()
	{
		Document doc = TransferManager.getDocument( new Request().setModule( "contract" ).setAction( "GetContractFreeSumma" )
			.setContractId( contractId ) );
		if( ClientUtils.checkStatus( doc ) )
		{
			NodeList list = doc.getDocumentElement().getElementsByTagName( "free" );
			if( list.getLength() > 0 )
			{
				// Normalises the amount before parsing, for example "1 234,50" becomes "1234.50".
				String amount = ((Element)list.item( 0 )).getAttribute( "amount" ).replace( ',', '.' ).replace( " ", "" );
				try
				{
					free = new BigDecimal( amount );
				}
				catch( NumberFormatException ex )
				{
					// An unparsable amount counts as nothing to transfer.
					free = BigDecimal.ZERO;
				}
			}
		}
		// If the request fails, the label shows the amount held before the call, initially 0.
		freeLabel.setText( " Свободная сумма: " + free.toPlainString() );
		distributePanel.setData();
		// Packed and centred only after the rows are loaded, so the size fits the data.
		pack();
		moveWindowToCenterScreen();
	}

	/**
	 * Есть что переносить: свободная сумма больше нуля и есть договоры, куда переносить.
	 */
	public boolean isDoTransfer()
	{
		if( free.signum() <= 0 )
		{
			ClientUtils.showMessageDialog( "Нет свободных средств для переноса" );
			return false;
		}
		// The first row is the current contract itself, so fewer than 2 rows means no target
		// contract.
		if( distributePanel.getRowCount() < 2 )
		{
			ClientUtils.showMessageDialog( "Нет договоров для переноса средств" );
			return false;
		}
		return true;
	}

	private void transfer()
	{
		String distribution = distributePanel.getDistribution();
		// The distribution is empty when no row has a positive amount.
		if( distribution.isEmpty() )
		{
			ClientUtils.showErrorMessageDialog( "Укажите суммы переноса" );
			return;
		}
		// The transfer is dated today, formatted as day.month.year.
		Request request = new Request().setModule( "contract" ).setAction( "ContractBalanceTransfer" ).setContractId( contractId )
			.setAttribute( "date", new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() ) )
			.setAttribute( "distribution", distribution );
		if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
		{
			// On failure the dialog stays open so the amounts can be corrected.
			dispose();
		}
	}
}
