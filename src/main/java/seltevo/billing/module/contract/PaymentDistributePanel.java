/*
 * Shows the current contract and its sub-contracts from the hierarchy request, each with an
 * editable amount. The amounts split one sum among the rows. summaChanged puts whatever the other
 * rows leave into the first row. checkValidDistribution checks the amounts against the total.
 * getDistribution serialises the positive amounts as "id:amount" pairs for the server. Row 0 is
 * always the current contract.
 */
package seltevo.billing.module.contract;

import java.awt.BorderLayout;
import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.admin.TransferManager;

/**
 * Распределение суммы платежа между договором и его субдоговорами (иерархия договора:
 * contract.hierarchy/ContractInfo); результат - пары "код договора:сумма" через запятую.
 */
public class PaymentDistributePanel
	extends BGPanel
{
	/**
	 * Строка распределения.
	 */
	public static class Row
	{
		/**
		 * Row data for the table model, which reads the "title" and "amount" properties through
		 * these getters.
		 */
		private final int contractId;
		private final String title;
		private BigDecimal amount = BigDecimal.ZERO;

		Row( int contractId, String title )
		{
			this.contractId = contractId;
			this.title = title;
		}

		public int getContractId()
		{
			return contractId;
		}

		public String getTitle()
		{
			return title;
		}

		public BigDecimal getAmount()
		{
			return amount;
		}

		public void setAmount( Object value )
		{
			try
			{
				// Parsing accepts a comma as the decimal point, for example "12,5" gives 12.5. A
				// null, blank or unparsable value becomes zero.
				amount = value == null || value.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal( value.toString().trim().replace( ',', '.' ) );
			}
			catch( NumberFormatException ex )
			{
				amount = BigDecimal.ZERO;
			}
		}
	}

	private final int mode;
	private final Component owner;
	private final BGTableModel<Row> model = new BGTableModel<Row>( "paymentDistribute" )
	{
		@Override
		protected void initColumns()
		{
			// Column property names "title" and "amount" match the Row getters.
			addColumn( "Договор", String.class, 100, 300, -1, "title", false, false, null );
			addColumn( "Сумма", String.class, 80, 120, 200, "amount", false, true, null );
		}
	};

	/**
	 * @param mode режим (1 - платеж)
	 * @param owner окно редактора платежа
	 */
	public PaymentDistributePanel( int mode, Component owner )
	{
		super( new BorderLayout() );
		this.mode = mode;
		this.owner = owner;
		setBorder( new BGTitleBorder( " Распределение платежа " ) );
		add( new JScrollPane( new BGUTable( model ) ), BorderLayout.CENTER );
	}

	public int getMode()
	{
		return mode;
	}

	public Component getOwnerComponent()
	{
		return owner;
	}

	/**
	 * Строки: договор и его субдоговоры.
	 */
	@Override
	public void setData()
	{
		List<Row> rows = new ArrayList<>();
		// The current contract is always row 0, even when the hierarchy request fails.
		rows.add( new Row( getContractId(), "Текущий договор" ) );
		Document doc = TransferManager.getDocument( new Request().setModule( "contract.hierarchy" ).setAction( "ContractInfo" )
			.setContractId( getContractId() ) );
		if( ClientUtils.checkStatus( doc ) )
		{
			NodeList subs = doc.getDocumentElement().getElementsByTagName( "sub" );
			for( int i = 0; i < subs.getLength(); i++ )
			{
				Element sub = (Element)subs.item( i );
				// Each "sub" element must carry an integer id attribute.
				rows.add( new Row( Integer.parseInt( sub.getAttribute( "id" ) ), sub.getAttribute( "title" ) ) );
			}
		}
		model.setData( rows );
	}

	public int getRowCount()
	{
		return model.getRowCount();
	}

	/**
	 * Новая сумма платежа: нераспределенный остаток - текущему договору.
	 */
	public void summaChanged( String summa )
	{
		// Without rows there is no first row to adjust.
		if( model.getRows().isEmpty() )
		{
			return;
		}
		Row first = model.getRows().get( 0 );
		BigDecimal others = BigDecimal.ZERO;
		for( Row row : model.getRows().subList( 1, model.getRows().size() ) )
		{
			others = others.add( row.getAmount() );
		}
		// A temporary Row is used only to reuse setAmount's parsing of the summa text.
		Row total = new Row( 0, "" );
		total.setAmount( summa );
		// The first row gets the total minus the other rows, never below zero. Example: total 100
		// with others 30 and 20 gives 50; if the others reach 120, the first row gets 0.
		first.setAmount( total.getAmount().subtract( others ).max( BigDecimal.ZERO ).toPlainString() );
		model.fireTableDataChanged();
	}

	/**
	 * "ok", если сумма распределения равна сумме платежа, иначе текст ошибки.
	 */
	public String checkValidDistribution( String summa )
	{
		Row total = new Row( 0, "" );
		total.setAmount( summa );
		BigDecimal sum = BigDecimal.ZERO;
		for( Row row : model.getRows() )
		{
			// A negative amount is reported before the sums are compared.
			if( row.getAmount().signum() < 0 )
			{
				return "Сумма распределения не может быть отрицательной";
			}
			sum = sum.add( row.getAmount() );
		}
		// compareTo ignores scale, so 100 and 100.00 count as equal.
		return sum.compareTo( total.getAmount() ) == 0 ? "ok"
			: "Сумма распределения (" + sum.toPlainString() + ") не равна сумме платежа (" + total.getAmount().toPlainString() + ")";
	}

	public String getDistribution()
	{
		StringBuilder result = new StringBuilder();
		for( Row row : model.getRows() )
		{
			// Rows with zero amounts are left out. Example: rows 10:50, 11:0, 12:25.5 give
			// "10:50,12:25.5".
			if( row.getAmount().signum() > 0 )
			{
				if( result.length() > 0 )
				{
					result.append( ',' );
				}
				result.append( row.getContractId() ).append( ':' ).append( row.getAmount().toPlainString() );
			}
		}
		return result.toString();
	}
}
