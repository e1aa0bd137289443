package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.common.PhoneUtils;

/**
 * Редактор ячейки телефона: в номере остаются только цифры (не длиннее customLengthNumber, если он
 * больше 11); подсказка поля показывает номер по форматам телефонов.
 */
public class ParamPhoneTableCellEditor
	extends DefaultCellEditor
{
	private final JTable table;
	private final int customLengthNumber;
	private final String formats;

	public ParamPhoneTableCellEditor( JTable table, int fontSize, int customLengthNumber, String formats )
	{
		super( new JTextField() );
		this.table = table;
		this.customLengthNumber = customLengthNumber;
		this.formats = formats;
		getComponent().setFont( new Font( Font.DIALOG, Font.PLAIN, fontSize ) );
		// A single click starts editing.
		setClickCountToStart( 1 );
	}

	@Override
	public Object getCellEditorValue()
	{
		String value = (String)super.getCellEditorValue();
		// Only the phone column is reformatted; the name column keeps the typed text.
		if( value == null || table.getEditingColumn() != 0 )
		{
			return value;
		}
		// Everything but digits is removed, for example "+7 (912) 345-67-89" becomes
		// "79123456789".
		String digits = value.replaceAll( "[^\\d]", "" );
		if( digits.isEmpty() )
		{
			// Text with no digits at all is kept, only trimmed.
			return value.trim();
		}
		// The limit is never below 11. A customLengthNumber of 0 gives 11, and 15 gives 15. With
		// limit 11, a 13-digit input keeps its first 11 digits.
		int maxLength = Math.max( 11, customLengthNumber );
		if( digits.length() > maxLength )
		{
			digits = digits.substring( 0, maxLength );
		}
		((JTextField)getComponent()).setToolTipText( PhoneUtils.formatPhone( digits, formats ) );
		return digits;
	}

	@Override
	public boolean stopCellEditing()
	{
		// Called by the dialog before saving even when nothing is being edited.
		if( !table.isEditing() )
		{
			return true;
		}
		return super.stopCellEditing();
	}
}
