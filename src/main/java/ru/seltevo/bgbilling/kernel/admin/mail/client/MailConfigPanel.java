/*
 * Shows the server's mail parameters as a key/value table and lets one value be edited at a time.
 * Refresh fills the table from MailService.configList. The edit action opens an input dialog on
 * the selected row, sends the trimmed value with configParamUpdate, and then runs refresh so the
 * table shows what the server now holds.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.mail.common.service.MailService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Параметры отправки почты (mail.smtp.* конфигурации сервера): правка значения, пустое значение
 * удаляет параметр.
 */
public class MailConfigPanel
	extends BGUPanel
{
	private BGTableModel<KeyValue> tableModel = new BGTableModel<KeyValue>( MailConfigPanel.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "Параметр", 150, 250, 300, "key", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Значение", -1, 300, -1, "value", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};
	private BGUTable table = new BGUTable( tableModel );

	/**
	 * Looks up the MailService through the panel's context on each call instead of keeping it in a
	 * field.
	 */
	private MailService getService()
	{
		return getContext().getWebService( MailService.class, 0 );
	}

	@Override
	protected void jbInit()
	{
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Connects the table to the action named "edit" that initActions registers.
		BGSwingUtilites.handleEdit( table, this, "edit" );
		setLayout( new GridBagLayout() );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> tableModel.setData( getService().configList() ) );

		new BGActionEdit( this, e -> {
			KeyValue item = tableModel.getSelectedRow();
			if( item == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите параметр" );
				return;
			}
			// The dialog is prefilled with the current value passed through Utils.maskNull. Cancel
			// returns null and leaves the parameter untouched.
			Object value = JOptionPane.showInputDialog( JOptionPane.getRootFrame(), item.getKey(), "Параметр почты",
				JOptionPane.PLAIN_MESSAGE, null, null, Utils.maskNull( item.getValue() ) );
			if( value != null )
			{
				// The key is sent unchanged and only the value is trimmed, so input made only of
				// spaces goes out as an empty value.
				getService().configParamUpdate( new KeyValue( item.getKey(), value.toString().trim() ) );
				// Reloads the whole table so the row reflects the server's state after the update.
				performAction( "refresh" );
			}
		} );
	}
}
