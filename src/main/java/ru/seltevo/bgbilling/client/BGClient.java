/*
 * Starts the Swing client. main sets the look and feel and schedules the login form on the event
 * thread, filling in a server address and user name from the arguments or from defaults. The login
 * loop registers the entered connection as the active database info and client context, then loads
 * admin/MenuAndToolBar. That response both confirms the login and describes the menus; on a failed
 * status the loop clears the password and asks again. On success it builds the main window from
 * the same document, and the title and status line show the user, the server and, when present,
 * the firm and server version.
 */
package ru.seltevo.bgbilling.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.DBInfoManager;

/**
 * Запуск клиента: вход (адрес сервера, пользователь, пароль), затем главное окно.
 * Аргументы (необязательны): адрес сервера host:port (или полный адрес приложения) и имя пользователя
 * для подстановки в форму входа.
 */
public class BGClient
	extends BGClientBase
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Путь приложения на сервере.
	 */
	private static final String CONTEXT_PATH = "/bgbilling";

	public BGClient()
	{
		super( "BGBilling" );
	}

	public static void main( String[] args )
	{
		try
		{
			// If the cross-platform look and feel cannot be set, the failure is only logged and
			// the client goes on with the default one.
			UIManager.setLookAndFeel( UIManager.getCrossPlatformLookAndFeelClassName() );
		}
		catch( Exception ex )
		{
			logger.warn( ex.getMessage() );
		}
		String server = args.length > 0 ? args[0] : "127.0.0.1:8080";
		String user = args.length > 1 ? args[1] : "";
		// The login form and all later window work run on the event dispatch thread.
		SwingUtilities.invokeLater( () -> login( server, user ) );
	}

	/**
	 * Форма входа; повторяется, пока вход не удался или пользователь не отказался.
	 */
	private static void login( String server, String user )
	{
		// The fields are created once, outside the loop, so entered values survive each retry;
		// only the password is cleared after a failed check.
		JTextField serverField = new JTextField( server, 25 );
		JTextField userField = new JTextField( user, 25 );
		JPasswordField passwordField = new JPasswordField( 25 );

		JPanel panel = new JPanel( new GridBagLayout() );
		addRow( panel, 0, "Сервер (адрес:порт):", serverField );
		addRow( panel, 1, "Пользователь:", userField );
		addRow( panel, 2, "Пароль:", passwordField );

		while( true )
		{
			JOptionPane pane = new JOptionPane( panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION );
			var dialog = pane.createDialog( null, "Вход в систему" );
			// Each time the dialog gains focus, focus goes to the user field if it is empty,
			// otherwise to the password field.
			dialog.addWindowFocusListener( new java.awt.event.WindowAdapter()
			{
				@Override
				public void windowGainedFocus( java.awt.event.WindowEvent e )
				{
					(userField.getText().isEmpty() ? userField : passwordField).requestFocusInWindow();
				}
			} );
			dialog.setVisible( true );
			dialog.dispose();
			// Cancel, closing the dialog (value null), or any value other than OK ends the process
			// with status 0.
			if( !Integer.valueOf( JOptionPane.OK_OPTION ).equals( pane.getValue() ) )
			{
				System.exit( 0 );
			}

			String host = serverField.getText().trim();
			String name = userField.getText().trim();
			String password = new String( passwordField.getPassword() );
			// Host and name are trimmed but the password is not, so a password made of spaces
			// counts as filled.
			if( host.isEmpty() || name.isEmpty() || password.isEmpty() )
			{
				JOptionPane.showMessageDialog( null, "Заполните адрес сервера, имя пользователя и пароль.", "Вход в систему",
					JOptionPane.WARNING_MESSAGE );
				continue;
			}

			String serverUrl = serverUrl( host );
			DBInfo dbInfo = new DBInfo( serverUrl, name, password );
			// The active database info and the client context must be set before
			// loadMenuAndToolBar, because that request is the login check.
			DBInfoManager.getManager().setActiveDBInfo( dbInfo );
			ClientContext.setConnection( serverUrl, name, password );

			Document doc = loadMenuAndToolBar();
			if( !ClientUtils.checkStatus( doc ) )
			{
				// On a failed status the active database info is reset to null before the form is
				// shown again.
				DBInfoManager.getManager().setActiveDBInfo( null );
				passwordField.setText( "" );
				continue;
			}
			dbInfo.setServerVersion( doc.getDocumentElement().getAttribute( "serverversion" ) );

			// The constructor registers this frame as the one BGClientBase.getFrame returns;
			// setRootFrame makes it the default parent of option panes.
			BGClient client = new BGClient();
			JOptionPane.setRootFrame( client );
			// The session user and parameters are applied before the menus are built from the same
			// document.
			client.applySession( doc, name, host );
			client.buildMenuAndToolBar( doc );
			String firm = doc.getDocumentElement().getAttribute( "firmTitle" );
			client.setTitle( "BGBilling - " + name + "@" + host + (firm.isEmpty() ? "" : " - " + firm) );
			client.setStatus( "Пользователь: " + name + "    Сервер: " + serverUrl
				+ (dbInfo.getServerVersion().isEmpty() ? "" : "    Версия сервера: " + dbInfo.getServerVersion()) );
			client.setSize( 1200, 800 );
			client.setLocationRelativeTo( null );
			// The 1200x800 size, centred on screen, is the restored size; the window opens
			// maximized.
			client.setExtendedState( client.getExtendedState() | JFrame.MAXIMIZED_BOTH );
			client.setVisible( true );
			return;
		}
	}

	/**
	 * Адрес приложения сервера: "host:port" - http://host:port/bgbilling, полный адрес с путем - как есть.
	 */
	static String serverUrl( String host )
	{
		String url = host.startsWith( "http://" ) || host.startsWith( "https://" ) ? host : "http://" + host;
		while( url.endsWith( "/" ) )
		{
			url = url.substring( 0, url.length() - 1 );
		}
		return url.indexOf( '/', url.indexOf( "//" ) + 2 ) < 0 ? url + CONTEXT_PATH : url;
	}

	private static void addRow( JPanel panel, int row, String label, JTextField field )
	{
		// The label sits in column 0 at its natural width; the field in column 1 takes all extra
		// horizontal space (weightx 1.0) and stretches horizontally.
		panel.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 3, 0, 3, 5 ), 0, 0 ) );
		panel.add( field, new GridBagConstraints( 1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 3, 0 ), 0, 0 ) );
	}
}
