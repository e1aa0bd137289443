/*
 * Static helpers for client panels. Dialogs go through onEdt, which runs them on the Swing event
 * thread and blocks the caller until the dialog closes; in headless mode they go to the log
 * instead, and confirm answers no. Server XML replies are checked by checkStatus, which hands
 * display to showStatusMessage and marks the document so its message appears once. The list, combo
 * and table helpers share idOf to match items by their id text. The rest covers icons, the local
 * settings folder, resource bundles, saving files and starting external programs.
 */
package ru.seltevo.bgbilling.client.util;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.Idable;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;

/**
 * Сообщения, подтверждения, статус ответа сервера и мелкие помощники клиентских панелей.
 * Без дисплея (headless) сообщения пишутся в журнал, подтверждение - отказ.
 */
public class ClientUtils
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * User-data key put on a reply document once its status message has been shown.
	 */
	private static final String STATUS_SHOWN = "bgbilling.statusShown";

	/**
	 * Владелец сообщений - главное окно (корневое окно JOptionPane).
	 */
	private static Component getParent()
	{
		return JOptionPane.getRootFrame();
	}

	private static void onEdt( Runnable runnable )
	{
		// Runs inline when already on the event thread, because invokeAndWait throws when called
		// from that thread.
		if( SwingUtilities.isEventDispatchThread() )
		{
			runnable.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait( runnable );
			}
			catch( InterruptedException ex )
			{
				// Restores the interrupt flag; the dialog result is not awaited, so callers see
				// their default value.
				Thread.currentThread().interrupt();
			}
			catch( InvocationTargetException ex )
			{
				logger.error( ex.getMessage(), ex );
			}
		}
	}

	public static void showErrorMessageDialog( String message )
	{
		if( GraphicsEnvironment.isHeadless() )
		{
			logger.error( message );
			return;
		}
		onEdt( () -> JOptionPane.showMessageDialog( getParent(), message, "Ошибка", JOptionPane.ERROR_MESSAGE ) );
	}

	/**
	 * Ошибка вызова: текст исключения сервера (в том числе SOAP fault), иначе класс исключения.
	 */
	public static void showErrorMessageDialog( Throwable ex )
	{
		Throwable cause = ex;
		// Skips wrapper layers and exceptions without a message while a cause exists. Example: an
		// ExecutionException over an InvocationTargetException over a BGMessageException with text
		// "No funds" stops at the last one and shows "No funds". A BGRuntimeException built from a
		// cause already has the cause's toString as its message, so unwrapping stops there.
		while( (cause instanceof ExecutionException || cause instanceof InvocationTargetException || cause.getMessage() == null) && cause.getCause() != null )
		{
			cause = cause.getCause();
		}
		// BGMessageException and its subclasses are user messages and are not logged; everything
		// else is logged with the outer exception's full trace.
		if( !(cause instanceof BGMessageException) )
		{
			logger.error( ex.getMessage(), ex );
		}
		// Falls back to the class name when even the deepest cause reached has no message.
		String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
		showErrorMessageDialog( message );
	}

	public static void showMessageDialog( String message )
	{
		showMessageDialog( message, "Сообщение" );
	}

	public static void showMessageDialog( String message, String title )
	{
		if( GraphicsEnvironment.isHeadless() )
		{
			logger.info( "{}: {}", title, message );
			return;
		}
		onEdt( () -> JOptionPane.showMessageDialog( getParent(), message, title, JOptionPane.INFORMATION_MESSAGE ) );
	}

	public static boolean confirm( String message )
	{
		return confirm( message, "Подтверждение" );
	}

	public static boolean confirm( String message, String title )
	{
		if( GraphicsEnvironment.isHeadless() )
		{
			logger.warn( "{}: {} - no answer without a display", title, message );
			return false;
		}
		// The array cell lets the lambda hand back the answer; it stays false if the dialog fails
		// or the wait is interrupted.
		boolean[] result = new boolean[1];
		onEdt( () -> result[0] = JOptionPane.showConfirmDialog( getParent(), message, title, JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION );
		return result[0];
	}

	public static boolean confirmDelete( Object object )
	{
		return confirm( "Удалить \"" + object + "\"?", "Удаление" );
	}

	/**
	 * Показывает сообщение сервера, если статус ответа не ok (один раз на документ).
	 */
	public static void showStatusMessage( Document doc )
	{
		// Skips null documents, documents without a root, and documents already marked, so
		// repeated calls on one reply show one dialog.
		if( doc == null || doc.getDocumentElement() == null || doc.getUserData( STATUS_SHOWN ) != null )
		{
			return;
		}
		Element root = doc.getDocumentElement();
		String status = root.getAttribute( "status" );
		if( "ok".equals( status ) )
		{
			return;
		}
		// Marked before showing, so a nested call made while the dialog is open does not show it
		// again.
		doc.setUserData( STATUS_SHOWN, Boolean.TRUE, null );
		String message = root.getTextContent() != null ? root.getTextContent().trim() : "";
		if( "message".equals( status ) )
		{
			showMessageDialog( message );
		}
		else
		{
			// A missing status attribute reads as "", so such a reply ends up here as an error,
			// not as ok.
			showErrorMessageDialog( message.isEmpty() ? "Ошибка на сервере: статус " + status : message );
		}
	}

	/**
	 * true, если сервер ответил со статусом ok; иначе показывает сообщение сервера.
	 */
	public static boolean checkStatus( Document doc )
	{
		if( doc == null || doc.getDocumentElement() == null )
		{
			return false;
		}
		showStatusMessage( doc );
		// Status "message" shows an info dialog but still returns false, since only "ok" counts as
		// success.
		return "ok".equals( doc.getDocumentElement().getAttribute( "status" ) );
	}

	public static ImageIcon getIcon( String name )
	{
		// PNG is tried before GIF under /img/ on the classpath; the result is null when neither
		// exists.
		for( String ext : new String[] { ".png", ".gif" } )
		{
			URL url = ClientUtils.class.getResource( "/img/" + name + ext );
			if( url != null )
			{
				return new ImageIcon( url );
			}
		}
		return null;
	}

	public static File getLocalSettingFolder()
	{
		File folder = new File( System.getProperty( "user.home" ), ".bgbilling" );
		// Created on first use; a failed mkdirs is only logged, and the folder is returned anyway.
		if( !folder.exists() && !folder.mkdirs() )
		{
			logger.warn( "Can't create {}", folder );
		}
		return folder;
	}

	public static String getRBName( Class<?> clazz )
	{
		// The bundle name is the class's package plus ".setup"; for example, a class in package
		// a.b gives "a.b.setup".
		return clazz.getPackage().getName() + ".setup";
	}

	/**
	 * Значение из набора ресурсов; нет ключа или набора - MissingResourceException.
	 */
	public static String getValueFromResourceBundle( String rbName, String key )
	{
		return ResourceBundle.getBundle( rbName ).getString( key );
	}

	public static String getValueFromResourceBundle( String rbName, String key, String defaultValue )
	{
		try
		{
			// A null name or key throws NullPointerException, which is also turned into the
			// default here.
			return getValueFromResourceBundle( rbName, key );
		}
		catch( MissingResourceException | NullPointerException ex )
		{
			return defaultValue;
		}
	}

	/**
	 * Код объекта списка: Idable, элемент списка или значение ComboBoxItem.
	 */
	private static String idOf( Object item )
	{
		// Checks run in order: combo wrappers are unwrapped to their object first, then list
		// items, then Idable, then any public getId found by reflection, and finally the object's
		// text.
		if( item == null )
		{
			return null;
		}
		if( item instanceof ComboBoxItem comboBoxItem )
		{
			return idOf( comboBoxItem.getObject() );
		}
		if( item instanceof BGUListItem<?> listItem )
		{
			return listItem.getIdStr();
		}
		if( item instanceof Idable idable )
		{
			return String.valueOf( idable.getId() );
		}
		try
		{
			Method method = item.getClass().getMethod( "getId" );
			return String.valueOf( method.invoke( item ) );
		}
		catch( ReflectiveOperationException ex )
		{
			return String.valueOf( item );
		}
	}

	public static String getIdFromComboBox( JComboBox<?> comboBox )
	{
		return idOf( comboBox.getSelectedItem() );
	}

	public static void setComboBoxSelection( JComboBox<?> comboBox, String id )
	{
		for( int i = 0; i < comboBox.getItemCount(); i++ )
		{
			// The first matching item wins; with a null id or no match, the selection is left
			// unchanged.
			if( id != null && id.equals( idOf( comboBox.getItemAt( i ) ) ) )
			{
				comboBox.setSelectedIndex( i );
				return;
			}
		}
	}

	public static void removeFromComboBox( JComboBox<?> comboBox, String id )
	{
		// Walks backwards so that removing an item does not shift items not yet checked; every
		// match is removed.
		for( int i = comboBox.getItemCount() - 1; i >= 0; i-- )
		{
			if( id != null && id.equals( idOf( comboBox.getItemAt( i ) ) ) )
			{
				comboBox.removeItemAt( i );
			}
		}
	}

	/**
	 * Список элементов item (атрибуты id и title) узла element; prefix ставится перед названием.
	 */
	public static DefaultComboBoxModel<ComboBoxItem> buildComboBox( Element element, String prefix )
	{
		DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
		if( element != null )
		{
			// Takes every child element whatever its tag, skipping text and comment nodes. The
			// prefix is concatenated as is, so pass "" for none.
			NodeList nodes = element.getChildNodes();
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				if( nodes.item( i ) instanceof Element item )
				{
					model.addElement( new ComboBoxItem( item.getAttribute( "id" ), prefix + item.getAttribute( "title" ) ) );
				}
			}
		}
		return model;
	}

	public static void buildComboBox( JComboBox<ComboBoxItem> comboBox, Element element, String prefix )
	{
		comboBox.setModel( buildComboBox( element, prefix ) );
	}

	/**
	 * Модель из массива JSON объектов id/title с выбранным элементом selectedId.
	 */
	public static DefaultComboBoxModel<ComboBoxItem> buildComboBox( JSONArray array, int selectedId )
	{
		DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
		if( array != null )
		{
			for( int i = 0; i < array.length(); i++ )
			{
				JSONObject item = array.getJSONObject( i );
				// For a missing id, optString gives "" and optInt gives 0, so selectedId 0 also
				// matches such items. With duplicates, the last match is selected. With no match,
				// the model keeps the first added item selected, as DefaultComboBoxModel does.
				ComboBoxItem comboBoxItem = new ComboBoxItem( item.optString( "id" ), item.optString( "title" ) );
				model.addElement( comboBoxItem );
				if( item.optInt( "id" ) == selectedId )
				{
					model.setSelectedItem( comboBoxItem );
				}
			}
		}
		return model;
	}

	/**
	 * Элементы списка из объектов (код и название у объекта) или XML-элементов (атрибуты id, title).
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public static List<BGUListItem> toBGUListItemList( Iterable<?> items )
	{
		List<BGUListItem> result = new ArrayList<>();
		if( items != null )
		{
			for( Object item : items )
			{
				// XML elements become items built from their id and title attributes; any other
				// object is passed whole to the BGUListItem constructor.
				if( item instanceof Element element )
				{
					result.add( new BGUListItem( element.getAttribute( "id" ), element.getAttribute( "title" ) ) );
				}
				else
				{
					result.add( new BGUListItem( item ) );
				}
			}
		}
		return result;
	}

	/**
	 * Заполняет список выбора из элементов item узла node.
	 */
	public static void buildList( BGControlPanelListSelect list, Node node )
	{
		List<BGUListItem> items = new ArrayList<>();
		if( node != null )
		{
			NodeList nodes = node.getChildNodes();
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				// Uses the same child-element rule as buildComboBox; the collected items replace
				// the list's data in a single setData call.
				if( nodes.item( i ) instanceof Element item )
				{
					items.add( new BGUListItem<>( item.getAttribute( "id" ), item.getAttribute( "title" ) ) );
				}
			}
		}
		list.getList().setData( items );
	}

	/**
	 * Выбирает в списке элемент с кодом id, иначе индекс defaultIndex.
	 */
	public static void setListSelection( JList<?> list, int id, int defaultIndex )
	{
		ListModel<?> model = list.getModel();
		// Ids are compared as text through idOf, so id 5 matches an item whose id reads "5".
		String idStr = String.valueOf( id );
		for( int i = 0; i < model.getSize(); i++ )
		{
			if( idStr.equals( idOf( model.getElementAt( i ) ) ) )
			{
				list.setSelectedIndex( i );
				list.ensureIndexIsVisible( i );
				return;
			}
		}
		// With no match, the fallback index is selected without being scrolled into view.
		if( defaultIndex < 0 )
		{
			list.clearSelection();
		}
		else
		{
			list.setSelectedIndex( defaultIndex );
		}
	}

	/**
	 * Код выбранной строки таблицы; нет выбора - сообщение message (если задано) и null.
	 */
	public static String getRowId( BGTable table, String message, String column )
	{
		int row = table.getSelectedRow();
		if( row < 0 )
		{
			if( message != null )
			{
				showMessageDialog( message );
			}
			return null;
		}
		// The selected row is a view index, so it is converted to a model index before the id
		// column is read.
		return table.getRowId( table.convertRowIndexToModel( row ), column );
	}

	/**
	 * Enter в поле нажимает кнопку.
	 */
	public static void addEnterDoClickDelegate( JTextField field, JButton button )
	{
		field.addActionListener( e -> button.doClick() );
	}

	/**
	 * Двойной щелчок или Enter на таблице вызывает listener.
	 */
	public static void addOpenAction( JTable table, ActionListener listener )
	{
		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) )
				{
					// A double left click sends an ActionEvent with the table as source and
					// command "open"; Enter passes the key action's own event instead.
					listener.actionPerformed( new java.awt.event.ActionEvent( table, 0, "open" ) );
				}
			}
		} );
		// Bound in the table's own map, this replaces the default Enter behaviour of moving to the
		// next row. It also fires while a cell editor inside the table has focus.
		table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "open" );
		table.getActionMap().put( "open", new javax.swing.AbstractAction()
		{
			@Override
			public void actionPerformed( java.awt.event.ActionEvent e )
			{
				listener.actionPerformed( e );
			}
		} );
	}

	/**
	 * Подсказка над элементом списка показывает его код.
	 */
	public static void addShowCodeListener( BGUList<?> list )
	{
		list.addMouseMotionListener( new MouseAdapter()
		{
			@Override
			public void mouseMoved( MouseEvent e )
			{
				// locationToIndex returns the nearest cell, so the tooltip also appears below the
				// last item; -1 comes only from an empty model.
				int index = list.locationToIndex( e.getPoint() );
				list.setToolTipText( index >= 0 ? "Код: " + idOf( list.getModel().getElementAt( index ) ) : null );
			}
		} );
	}

	/**
	 * Строки отчета (&lt;row text="..."/&gt;) через перевод строки.
	 */
	public static String linesToString( Element element )
	{
		StringBuilder result = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			if( nodes.item( i ) instanceof Element line )
			{
				// Each child element adds its text attribute and a newline: rows "a" and "b" give
				// "a\nb\n".
				result.append( line.getAttribute( "text" ) ).append( '\n' );
			}
		}
		// The result is empty only when there are no child elements, in which case the element's
		// own text is used.
		if( result.length() == 0 )
		{
			result.append( element.getTextContent() );
		}
		return result.toString();
	}

	public static void saveHtmlFile( String html, File file )
		throws IOException
	{
		// Any dot counts as an extension: "report" becomes "report.html", while "report.v2" is
		// kept.
		if( !file.getName().contains( "." ) )
		{
			file = new File( file.getPath() + ".html" );
		}
		Files.writeString( file.toPath(), html, StandardCharsets.UTF_8 );
	}

	public static void saveBinaryFile( byte[] data, File file, String extension )
		throws IOException
	{
		// The check ignores case, so "scan.PDF" with ".pdf" is kept; the extension should include
		// its dot.
		if( !file.getName().toLowerCase().endsWith( extension.toLowerCase() ) )
		{
			file = new File( file.getPath() + extension );
		}
		Files.write( file.toPath(), data );
	}

	public static void openBrowser( URI uri )
		throws IOException
	{
		// Without desktop browse support, the xdg-open command is started instead.
		if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.BROWSE ) )
		{
			Desktop.getDesktop().browse( uri );
		}
		else
		{
			exec( new String[] { "xdg-open", uri.toString() } );
		}
	}

	public static void exec( String[] command )
		throws IOException
	{
		// Starts the process and returns without waiting; its output goes to this process's
		// console.
		new ProcessBuilder( command ).inheritIO().start();
	}

	private static boolean isWindows()
	{
		return System.getProperty( "os.name", "" ).toLowerCase().startsWith( "win" );
	}

	/**
	 * Команда в окне терминала.
	 */
	public static void openTerminal( String command )
		throws IOException
	{
		if( isWindows() )
		{
			// start opens a new console window, and /k keeps it open after the command.
			exec( new String[] { "cmd", "/c", "start", "cmd", "/k", command } );
		}
		else
		{
			// The trailing read waits for Enter, so the terminal window stays open to show the
			// output.
			exec( new String[] { "x-terminal-emulator", "-e", "sh", "-c", command + "; read line" } );
		}
	}

	public static void openTelnet( String host, int port )
		throws IOException
	{
		openTerminal( "telnet " + host + " " + port );
	}
}
