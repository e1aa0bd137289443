/*
 * Table for pattern elements that lets the user select only one row at a time.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Таблица выбора одного элемента шаблона.
 */
public class PatternTable
	extends BGUTable
{
	public PatternTable( TableModel model )
	{
		super( model );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
	}
}
