/*
 * Form for creating or changing one user, built as a grid of labelled field pairs with an
 * OK/Cancel/Restore button row. setUser fills the fields from a User and shows the form; OK runs
 * save, which validates input, writes the fields back into that same User object and sends it to
 * UserService, hiding the form only on success. setRoleItems may be called at any time to refill
 * the role list while keeping the chosen role when it still exists. The caller reads
 * getLastActionCommand after the form hides to tell a saved edit from a cancelled one.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор пользователя под таблицей пользователей: по «OK» сохраняет пользователя и скрывается,
 * по «Отмена» скрывается; последняя команда доступна через getLastActionCommand().
 */
public class UserEditor
	extends BGUPanel
{
	/**
	 * The object being edited; save writes the field values directly into it and then stores the
	 * id returned by the server.
	 */
	private User user;
	/**
	 * Reset to null by setUser; set to "ok" only after a successful save and to "cancel" on
	 * cancel.
	 */
	private String lastActionCommand;

	private JTextField login = new JTextField();
	private JTextField name = new JTextField();
	private JTextField email = new JTextField();
	private JPasswordField password = new JPasswordField();
	private JPasswordField passwordConfirm = new JPasswordField();
	/**
	 * Fixed choices; select falls back to the first one, "Работает", for any status id not listed.
	 */
	private JComboBox<IdTitle> status = new JComboBox<>( new IdTitle[] { new IdTitle( User.STATUS_ACTIVE, "Работает" ),
		new IdTitle( User.STATUS_LOCKED, "Заблокирован" ) } );
	/**
	 * Empty until setRoleItems fills it.
	 */
	private JComboBox<IdTitle> role = new JComboBox<>();
	private JCheckBox needChangePassword = new JCheckBox( "Сменить пароль при входе" );
	private JCheckBox disableSavePassword = new JCheckBox( "Запретить сохранять пароль" );
	private JTextArea description = new JTextArea( 3, 40 );
	private BGButtonPanelRestoreOkCancelHelp buttonPanel = new BGButtonPanelRestoreOkCancelHelp();

	public UserEditor( ClientContext context )
	{
		super( context );
	}

	@Override
	protected void initActions()
	{
		// Reloads only a user that already exists on the server (id above 0); for a new user there
		// is nothing to fetch.
		new BGActionRefresh( this, e -> {
			if( user != null && user.getId() > 0 )
			{
				setUser( getContext().getWebService( UserService.class ).userGet( user.getId() ) );
			}
		} );
	}

	@Override
	protected void jbInit()
	{
		setLayout( new GridBagLayout() );
		int y = 0;
		// Each call fills one grid row, and y++ moves the next call down a row.
		addRow( y++, "Логин:", login, "Полное имя:", name );
		addRow( y++, "Пароль:", password, "Пароль еще раз:", passwordConfirm );
		addRow( y++, "E-mail:", email, "Статус:", status );
		addRow( y++, "Роль:", role, "", needChangePassword );
		addRow( y++, "", disableSavePassword, "", new JLabel() );

		description.setLineWrap( true );
		description.setWrapStyleWord( true );
		add( new JLabel( "Описание:" ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		// The description spans columns 1 to 3 and has weighty 1, so it takes all extra height of
		// the panel.
		add( new JScrollPane( description ), new GridBagConstraints( 1, y++, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 5 ), 0, 0 ) );

		buttonPanel.addActionListener( e -> buttonActionPerformed( e.getActionCommand() ) );
		// The button row spans all four columns below the description.
		add( buttonPanel, new GridBagConstraints( 0, y, 4, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	/**
	 * Lays out columns 0 to 3 as label, field, label, field; the two fields get weightx 0.5 each,
	 * so they share extra width equally.
	 */
	private void addRow( int y, String label1, java.awt.Component field1, String label2, java.awt.Component field2 )
	{
		add( new JLabel( label1 ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( field1, new GridBagConstraints( 1, y, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		add( new JLabel( label2 ), new GridBagConstraints( 2, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
		add( field2, new GridBagConstraints( 3, y, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
	}

	/**
	 * Роли для выбора; первой идёт «не установлена».
	 */
	public void setRoleItems( List<RoleItem> roleItems )
	{
		ensureBuilt();
		// Saved before removeAllItems, which drops the current selection.
		Object selected = role.getSelectedItem();
		role.removeAllItems();
		role.addItem( new IdTitle( -1, "<не установлена>" ) );
		if( roleItems != null )
		{
			roleItems.forEach( role::addItem );
		}
		// Reselects by id; if the old role is not in the new list, select falls back to index 0,
		// the "not set" entry with id -1. For example, a selected role id 5 missing from the new
		// list leaves "<не установлена>" selected.
		if( selected instanceof IdTitle item )
		{
			select( role, item.getId() );
		}
	}

	/**
	 * The argument must be non-null, since its getters are called directly. The password fields
	 * are always blanked, so an unchanged form later saves with a null password.
	 */
	public void setUser( User user )
	{
		ensureBuilt();
		this.user = user;
		lastActionCommand = null;

		login.setText( Utils.maskNull( user.getLogin() ) );
		name.setText( Utils.maskNull( user.getName() ) );
		email.setText( Utils.maskNull( user.getEmail() ) );
		description.setText( Utils.maskNull( user.getDescription() ) );
		password.setText( "" );
		passwordConfirm.setText( "" );
		select( status, user.getStatus() );
		select( role, user.getRoleId() );
		needChangePassword.setSelected( user.isNeedChangePassword() );
		disableSavePassword.setSelected( user.isDisableSavePassword() );
		setVisible( true );
	}

	/**
	 * Linear search by id; when no item matches, the first item is selected, and an empty combo
	 * box is left as it is.
	 */
	private static void select( JComboBox<IdTitle> comboBox, int id )
	{
		for( int i = 0; i < comboBox.getItemCount(); i++ )
		{
			if( comboBox.getItemAt( i ).getId() == id )
			{
				comboBox.setSelectedIndex( i );
				return;
			}
		}
		if( comboBox.getItemCount() > 0 )
		{
			comboBox.setSelectedIndex( 0 );
		}
	}

	public String getLastActionCommand()
	{
		return lastActionCommand;
	}

	private void buttonActionPerformed( String command )
	{
		// On a failed save the form stays open with the entered values and lastActionCommand keeps
		// its previous value.
		if( "ok".equals( command ) )
		{
			if( save() )
			{
				lastActionCommand = command;
				setVisible( false );
			}
		}
		else if( "cancel".equals( command ) )
		{
			lastActionCommand = command;
			setVisible( false );
		}
		else if( "restore".equals( command ) && user != null )
		{
			setUser( user );
		}
	}

	/**
	 * Checks run in order: login not blank, both password fields equal, and a password present for
	 * a new user (id 0 or less). The first failing check shows its message and returns false
	 * before anything is written into user.
	 */
	private boolean save()
	{
		if( Utils.isBlankString( login.getText() ) )
		{
			ClientUtils.showErrorMessageDialog( "Введите логин пользователя" );
			return false;
		}
		String pswd = new String( password.getPassword() );
		if( !pswd.equals( new String( passwordConfirm.getPassword() ) ) )
		{
			ClientUtils.showErrorMessageDialog( "Пароли не совпадают" );
			return false;
		}
		// An existing user may leave both password fields empty.
		if( user.getId() <= 0 && pswd.isEmpty() )
		{
			ClientUtils.showErrorMessageDialog( "Введите пароль нового пользователя" );
			return false;
		}

		user.setLogin( login.getText().trim() );
		user.setName( name.getText().trim() );
		user.setEmail( email.getText().trim() );
		user.setDescription( description.getText() );
		// an empty password keeps the stored one
		user.setPassword( pswd.isEmpty() ? null : pswd );
		user.setStatus( ((IdTitle)status.getSelectedItem()).getId() );
		// A missing selection is stored as -1, the same id as the "not set" entry.
		user.setRoleId( role.getSelectedItem() != null ? ((IdTitle)role.getSelectedItem()).getId() : -1 );
		user.setNeedChangePassword( needChangePassword.isSelected() );
		user.setDisableSavePassword( disableSavePassword.isSelected() );

		// The id returned by userUpdate is written back into user, so after a new user is first
		// saved, refresh and later saves use the server id; save returns whatever tryCall returns.
		return tryCall( () -> user.setId( getContext().getWebService( UserService.class ).userUpdate( user ) ) );
	}
}
