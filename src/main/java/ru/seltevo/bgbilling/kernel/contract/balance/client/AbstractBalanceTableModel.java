package ru.seltevo.bgbilling.kernel.contract.balance.client;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица операций баланса (приходы, расходы, резервы...): общие колонки и значение ячейки из
 * getValueAt(строка, колонка) наследника; его ветка по умолчанию (getValue) даёт свойство строки.
 */
public abstract class AbstractBalanceTableModel<T>
	extends BGTableModel<T>
{
	/**
	 * Set while getValueAt runs, so a subclass getValueAt that calls getValue for columns it does
	 * not handle gets the base property lookup instead of recursing into itself. The flag is one
	 * per model instance.
	 */
	private boolean inValueAt = false;

	public AbstractBalanceTableModel( String name )
	{
		super( name );
	}

	/**
	 * Значение ячейки; по умолчанию - свойство строки с именем идентификатора колонки.
	 */
	public Object getValueAt( T row, int column )
		throws Exception
	{
		// With no override, this calls getValue while the flag is set, so the base property lookup
		// answers.
		return getValue( row, column );
	}

	/**
	 * The table reads cells through here. It enters getValueAt once, and the finally block clears
	 * the flag so an exception there does not leave later calls stuck on the base lookup.
	 */
	@Override
	public Object getValue( T row, int column )
		throws Exception
	{
		// a subclass getValueAt falls back to getValue for the columns it does not handle
		if( inValueAt )
		{
			return super.getValue( row, column );
		}
		inValueAt = true;
		try
		{
			return getValueAt( row, column );
		}
		finally
		{
			inValueAt = false;
		}
	}

	protected void addColumnContractTitle()
	{
		addColumn( "Договор", 70, 200, 300, "contractTitle", true, HorizontalAlignmentTableCellRenderer.CENTER() );
	}

	protected void addColumnDate()
	{
		addColumn( "Дата", 90, 100, 120, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
	}

	protected void addColumnTypeTitle( String title )
	{
		addColumn( title, 150, 200, -1, "typeTitle", true, HorizontalAlignmentTableCellRenderer.LEFT() );
	}

	protected void addColumnSum()
	{
		addColumn( "Сумма", 80, 120, 150, "sum", true, DecimalTableCellRenderer.DEFAULT() );
	}

	protected void addColumnTimeChange()
	{
		addColumn( "Изменено", 140, 150, 160, "timeChange", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
	}

	protected void addColumnUserTitle()
	{
		addColumn( "Пользователь", 100, 150, 200, "userTitle", true, HorizontalAlignmentTableCellRenderer.CENTER() );
	}

	protected void addColumnComment()
	{
		// Unlike the other columns, this one passes false for the flag after the property name.
		addColumn( "Комментарий", -1, 200, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
	}
}
