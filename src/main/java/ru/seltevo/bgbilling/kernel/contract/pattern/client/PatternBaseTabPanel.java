package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.PatternTableModelItem;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Вкладка редактора шаблона договора: справочники вкладки (setData), значения шаблона
 * (setPatternData), сброс и запись значений в запрос сохранения шаблона (setRequestData).
 * Вкладке без своих справочников или значений эти шаги не нужны.
 */
public class PatternBaseTabPanel
	extends BGUPanel
{
	/**
	 * Справочники вкладки.
	 */
	public void setData( PatternData patternData )
	{
	}

	/**
	 * Значения шаблона из XML-описания шаблона.
	 */
	public void setPatternData( Element pattern )
		throws Exception
	{
	}

	/**
	 * Значения шаблона.
	 */
	public void setPatternData( ContractPattern contractPattern )
		throws Exception
	{
	}

	/**
	 * Сброс значений вкладки перед загрузкой другого шаблона.
	 */
	public void resetData()
	{
	}

	/**
	 * Запись значений вкладки в запрос сохранения шаблона; false - значения неверны.
	 */
	public boolean setRequestData( Request request )
	{
		// The base tab has nothing to check and always lets the save go on.
		return true;
	}

	/**
	 * Показ вкладки.
	 */
	public void initUI()
	{
	}

	/**
	 * Щелчок по строке таблицы из {@link PatternTableModelItem} (в колонке не левее column)
	 * выбирает эту строку единственной.
	 */
	protected void setMouseListener( JTable table, int column )
	{
		// Each call adds one more listener, so the method should run once per table.
		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				int row = table.rowAtPoint( e.getPoint() );
				int col = table.columnAtPoint( e.getPoint() );
				// Clicks outside a row, left of column, or on a model other than BGTableModel are
				// ignored.
				if( row < 0 || col < column || !(table.getModel() instanceof BGTableModel<?> model) )
				{
					return;
				}
				// The view row is converted to a model index so the right item is picked when the
				// table is sorted or filtered.
				Object selected = model.getRow( table.convertRowIndexToModel( row ) );
				if( selected instanceof PatternTableModelItem )
				{
					// Every model row is cast to PatternTableModelItem, so a model that mixes
					// other row types throws here; the identity test leaves only the clicked
					// object selected.
					for( Object item : model.getRows() )
					{
						((PatternTableModelItem)item).setSelected( item == selected );
					}
					// setSelected changes the items without a model event, so the table must be
					// repainted to show the new marks.
					table.repaint();
				}
			}
		} );
	}
}
