/*
 * Checks that a balance table model built on AbstractBalanceTableModel takes one column from the
 * subclass's getValueAt and falls back to the row's property for the other, using a single Charge
 * row.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;

/**
 * Таблицы баланса: своя колонка из getValueAt наследника, остальные - свойства строки.
 */
public class AbstractBalanceTableModelTest
{
	@Test
	public void subclassColumnAndPropertyFallback()
	{
		AbstractBalanceTableModel<Charge> model = new AbstractBalanceTableModel<Charge>( "test" )
		{
			@Override
			protected void initColumns()
			{
				addColumnTypeTitle( "Тип" );
				addColumnSum();
			}

			@Override
			public Object getValueAt( Charge charge, int column )
				throws Exception
			{
				// Only the column identified as typeTitle is answered here. With typeId 3 it
				// yields "Абонплата #3", while column 1 goes to super and returns the sum 150.00.
				return "typeTitle".equals( getIdentifier( column ) ) ? "Абонплата #" + charge.getTypeId() : super.getValueAt( charge, column );
			}
		};
		Charge charge = new Charge();
		charge.setTypeId( 3 );
		charge.setSum( new BigDecimal( "150.00" ) );
		model.setData( List.of( charge ) );

		assertEquals( "Абонплата #3", model.getValueAt( 0, 0 ) );
		assertEquals( new BigDecimal( "150.00" ), model.getValueAt( 0, 1 ) );
	}
}
