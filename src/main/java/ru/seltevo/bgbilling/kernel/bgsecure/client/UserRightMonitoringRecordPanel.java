/*
 * Panel for recording a user's actions: a table of records from RoleService with toolbar actions
 * to list, start, stop, rename and delete them. Every action that changes something calls the
 * service and then runs "refresh", so the table always shows the server's list after a change.
 * jbInit must run before initActions' handlers are used, since they all read the table it creates.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.common.Utils;

/**
 * Запись действий пользователя: список записей, начало записи действий выбранного пользователя,
 * окончание записи, смена названия и удаление записи.
 */
public class UserRightMonitoringRecordPanel
	extends BGUPanel
{
	private RequestRecordLogTable table;

	public UserRightMonitoringRecordPanel( ClientContext context )
	{
		super( context );
	}

	/**
	 * Every call in this panel goes through this lookup, passing 0 as the extra argument.
	 */
	private RoleService getService()
	{
		return getContext().getWebService( RoleService.class, 0 );
	}

	@Override
	protected void jbInit()
		throws Exception
	{
		table = new RequestRecordLogTable( getContext() );

		BGButton stopButton = new BGButton( "Остановить запись" );
		// Dispatches by name to the "stop" action registered in initActions.
		stopButton.addActionListener( e -> performAction( "stop" ) );

		JPanel topPanel = new JPanel( new GridBagLayout() );
		topPanel.add( stopButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// Empty label with weightx 1 takes the spare width, keeping the button at the left edge.
		topPanel.add( new JLabel(), new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		// Replaces the whole table contents with the full list returned by the service.
		new BGActionRefresh( this, e -> table.setData( getService().searchRequestRecordLogList().getList() ) );

		new BGActionNew( this, e -> {
			JComboBox<UserInfo> users = new JComboBox<>();
			getContext().getDirectory( UserInfo.class, 0 ).directoryItems().forEach( users::addItem );
			JTextField title = new JTextField( 30 );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Пользователь:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
			panel.add( users, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
			panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
			panel.add( title, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

			// Cancel or closing the dialog leaves everything unchanged.
			if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), panel, "Начать запись действий",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
			{
				return;
			}
			UserInfo user = (UserInfo)users.getSelectedItem();
			// Null when the user directory returned no items.
			if( user == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите пользователя" );
				return;
			}
			getService().startRecordingActions( user.getId(), title.getText().trim() );
			performAction( "refresh" );
		} );

		// Stops by the user id of the selected record, not by the record's own id.
		new BGAction( this, "stop", "Остановить запись", null, e -> {
			RequestRecordLog log = getSelected();
			if( log != null )
			{
				getService().stopRecordingActions( log.getUserId() );
				performAction( "refresh" );
			}
		} );

		new BGActionEdit( this, e -> {
			RequestRecordLog log = getSelected();
			if( log == null )
			{
				return;
			}
			// showInputDialog returns null on cancel, which skips the update; an empty entry is
			// accepted and saved as an empty title.
			Object title = JOptionPane.showInputDialog( JOptionPane.getRootFrame(), "Название записи", "Редактирование",
				JOptionPane.PLAIN_MESSAGE, null, null, Utils.maskNull( log.getTitle() ) );
			if( title != null )
			{
				log.setTitle( title.toString().trim() );
				getService().updateRequestLog( log );
				performAction( "refresh" );
			}
		} );

		new BGActionDelete( this, e -> {
			RequestRecordLog log = getSelected();
			// The record is deleted only after the user confirms with its title shown.
			if( log != null && ClientUtils.confirmDelete( log.getTitle() ) )
			{
				getService().deleteRequestRecordLog( log );
				performAction( "refresh" );
			}
		} );
	}

	/**
	 * Shows the error dialog itself, so callers only need to return on null.
	 */
	private RequestRecordLog getSelected()
	{
		RequestRecordLog log = table.getSelectedRequest();
		if( log == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите запись" );
		}
		return log;
	}
}
