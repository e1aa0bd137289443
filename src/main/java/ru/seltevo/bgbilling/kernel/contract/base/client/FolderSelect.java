/*
 * Asks the user, in a modal OK/Cancel dialog, to pick an archive folder from a combo box that the
 * caller builds and keeps, then turns the pick into a string. The same combo box goes into a fresh
 * panel on each call, so its items and last selection carry over between calls.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import seltevo.billing.module.common.ComboBoxItem;

/**
 * Выбор папки архива, в которую переносится удаляемый договор.
 */
public class FolderSelect
{
	private final JComboBox<ComboBoxItem> folders;

	public FolderSelect( JComboBox<ComboBoxItem> folders )
	{
		this.folders = folders;
	}

	/**
	 * Показывает выбор папки; пустая строка, если выбор отменён или папок нет.
	 */
	public String getFolder()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Папка архива:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		panel.add( folders, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		int result = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), panel, "Выбор папки архива",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );

		ComboBoxItem item = (ComboBoxItem)folders.getSelectedItem();
		// Cancel, closing the dialog, no selection, or an item with a null object all give an
		// empty string; otherwise the object's string form is returned, e.g. an Integer 7 becomes
		// "7".
		if( result != JOptionPane.OK_OPTION || item == null || item.getObject() == null )
		{
			return "";
		}
		return String.valueOf( item.getObject() );
	}
}
