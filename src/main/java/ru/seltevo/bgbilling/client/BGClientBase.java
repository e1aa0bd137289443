/*
 * Main window: a toolbar on top, a tab pane in the centre and a status line at the bottom. The
 * menu bar and toolbar are rebuilt from the admin/MenuAndToolBar XML response. The last instance
 * constructed is kept in a static field for getFrame, and it subscribes to UpdateMenuTolbarEvent,
 * so each such event reloads the document and rebuilds both bars. Menu items and toolbar buttons
 * call openTab with a class name. openTab loads the class by reflection and then opens it as a
 * tab, wraps a plain component in a tab, or runs it as an action; a toolbar button without a class
 * sends its command to the selected tab. create picks a screen's constructor by filling
 * ClientContext, int module code and web-service interface parameters.
 */
package ru.seltevo.bgbilling.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.BorderFactory;
import javax.swing.WindowConstants;

import jakarta.jws.WebService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateMenuTolbarEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.client.AbstractBGUPanel;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.ClosableTabbedPaneUI;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

/**
 * Главное окно клиента: меню и панель инструментов из ответа admin/MenuAndToolBar, вкладки экранов.
 */
public class BGClientBase
	extends JFrame
	implements EventSubscriber<UpdateMenuTolbarEvent>
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * The class is loaded by name, so the window still starts without it; createTabbedPane then
	 * falls back to a plain closable pane.
	 */
	private static final String CONTRACT_TABBED_PANE = "ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane";

	/**
	 * Each constructor call sets this field, so it holds the most recently built window; it is
	 * null until a window is built.
	 */
	private static BGClientBase frame;

	/**
	 * Field initialisers run before the constructor body, so the tab pane already exists when the
	 * content is laid out.
	 */
	private final BGTabbedPane tabbedPane = createTabbedPane();
	private final JToolBar toolBar = new JToolBar();
	private final JLabel statusLabel = new JLabel( " " );

	public static BGClientBase getFrame()
	{
		return frame;
	}

	protected BGClientBase( String title )
	{
		super( title );
		frame = this;
		setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
		toolBar.setFloatable( false );
		statusLabel.setBorder( BorderFactory.createEmptyBorder( 2, 5, 2, 5 ) );

		JPanel content = new JPanel( new BorderLayout() );
		content.add( toolBar, BorderLayout.NORTH );
		content.add( tabbedPane, BorderLayout.CENTER );
		content.add( statusLabel, BorderLayout.SOUTH );
		setContentPane( content );
		// From here on, each UpdateMenuTolbarEvent reloads and rebuilds the menus through onEvent.
		EventBus.subscribe( UpdateMenuTolbarEvent.class, this );
	}

	public BGTabbedPane getTabbedPane()
	{
		return tabbedPane;
	}

	/**
	 * Вкладки договоров и экранов (ContractTabbedPane: закрытие, копирование вкладок, история договоров);
	 * без неё в сборке - закрываемые вкладки.
	 */
	private static BGTabbedPane createTabbedPane()
	{
		try
		{
			// Any reflective failure or linkage error is caught and logged as a warning, e.g. a
			// missing class, no public no-argument constructor, or a failing static initialiser.
			return (BGTabbedPane)Class.forName( CONTRACT_TABBED_PANE ).getConstructor().newInstance();
		}
		catch( ReflectiveOperationException | LinkageError ex )
		{
			logger.warn( "{} is not available: {}", CONTRACT_TABBED_PANE, ex.toString() );
			// The fallback pane puts its tabs at the bottom and uses ClosableTabbedPaneUI.
			BGTabbedPane pane = new BGTabbedPane( BGTabbedPane.BOTTOM );
			pane.setUI( new ClosableTabbedPaneUI() );
			return pane;
		}
	}

	public void setStatus( String text )
	{
		statusLabel.setText( text );
	}

	@Override
	public void onEvent( UpdateMenuTolbarEvent event )
	{
		Document doc = loadMenuAndToolBar();
		// If the status check fails, the current menus and toolbar stay as they were.
		if( ClientUtils.checkStatus( doc ) )
		{
			buildMenuAndToolBar( doc );
		}
	}

	/**
	 * Ответ XML-действия admin/MenuAndToolBar (проверка входа выполняется тем же запросом).
	 */
	public static Document loadMenuAndToolBar()
	{
		return TransferManager.getDocument( new Request().setModule( "admin" ).setAction( "MenuAndToolBar" ) );
	}

	/**
	 * Меню (menuBar/menu/menuItem) и панель инструментов (toolBar) из ответа сервера.
	 */
	public void buildMenuAndToolBar( Document doc )
	{
		// Each call builds a new menu bar to replace the old one, while the toolbar is reused and
		// emptied first, so repeated calls do not duplicate items.
		Element root = doc.getDocumentElement();
		JMenuBar menuBar = new JMenuBar();
		// child searches all descendants, so the first menuBar element anywhere under the root is
		// used; only its direct menu children become top-level menus.
		Element menuBarElement = child( root, "menuBar" );
		if( menuBarElement != null )
		{
			for( Element menu : children( menuBarElement ) )
			{
				if( "menu".equals( menu.getNodeName() ) )
				{
					menuBar.add( buildMenu( menu ) );
				}
			}
		}
		// The "Окно" menu with the close-tabs and exit items is always appended last, even when
		// the response has no menuBar.
		JMenu windowMenu = new JMenu( "Окно" );
		JMenuItem closeAll = new JMenuItem( new ru.seltevo.bgbilling.client.action.ActionCloseContracts() );
		windowMenu.add( closeAll );
		JMenuItem exit = new JMenuItem( "Выход" );
		exit.addActionListener( e -> System.exit( 0 ) );
		windowMenu.add( exit );
		menuBar.add( windowMenu );
		setJMenuBar( menuBar );

		toolBar.removeAll();
		Element toolBarElement = child( root, "toolBar" );
		if( toolBarElement != null )
		{
			for( Element item : children( toolBarElement ) )
			{
				if( "separator".equals( item.getNodeName() ) )
				{
					toolBar.addSeparator();
					continue;
				}
				JButton button = new JButton( item.getAttribute( "title" ) );
				button.setIcon( ClientUtils.getIcon( item.getAttribute( "icon" ) ) );
				// Buttons do not take focus, so clicking one leaves keyboard focus in the current
				// tab.
				button.setFocusable( false );
				String command = item.getAttribute( "command" );
				String className = item.getAttribute( "className" );
				// A button with a className opens that screen with module code 0; otherwise its
				// command attribute goes to the selected tab, even when it is empty.
				if( !className.isEmpty() )
				{
					button.addActionListener( e -> openTab( className, item.getAttribute( "title" ), 0 ) );
				}
				else
				{
					button.addActionListener( e -> performOnSelectedTab( command ) );
				}
				toolBar.add( button );
			}
		}
		// Components were removed and added after the window may already be visible, so layout and
		// painting must be refreshed.
		toolBar.revalidate();
		toolBar.repaint();
		getRootPane().revalidate();
	}

	private JMenu buildMenu( Element menu )
	{
		// Nested menu elements recurse; elements with any other name are ignored.
		JMenu jMenu = new JMenu( menu.getAttribute( "title" ) );
		for( Element item : children( menu ) )
		{
			switch( item.getNodeName() )
			{
				case "menu" -> jMenu.add( buildMenu( item ) );
				case "separator" -> jMenu.addSeparator();
				case "menuItem" -> {
					// The menu label prefers the name attribute and falls back to title, but
					// openTab always receives title as the tab title.
					String title = !item.getAttribute( "name" ).isEmpty() ? item.getAttribute( "name" ) : item.getAttribute( "title" );
					JMenuItem menuItem = new JMenuItem( title );
					String className = item.getAttribute( "className" );
					// A missing or non-numeric mid becomes module code 0 through parseInt.
					int mid = parseInt( item.getAttribute( "mid" ) );
					menuItem.addActionListener( e -> openTab( className, item.getAttribute( "title" ), mid ) );
					jMenu.add( menuItem );
				}
				default -> {
				}
			}
		}
		return jMenu;
	}

	/**
	 * Команда панели инструментов (refresh, new, edit, delete) выбранной вкладке.
	 */
	public void performOnSelectedTab( String command )
	{
		// Tabs of other types, or no selected tab, ignore the command.
		Component selected = tabbedPane.getSelectedTab();
		if( selected instanceof BGUTabPanel panel )
		{
			panel.performAction( command );
		}
		else if( selected instanceof BGTabPanel panel )
		{
			// BGTabPanel gets "refresh" unchanged and every other command with "Item" appended, so
			// "new" arrives as "newItem" and "delete" as "deleteItem".
			String panelCommand = "refresh".equals( command ) ? command : command + "Item";
			panel.actionPerformed( new ActionEvent( panel, ActionEvent.ACTION_PERFORMED, panelCommand ) );
		}
	}

	/**
	 * Открыть экран className вкладкой (уже открытая вкладка с тем же идентификатором и экраном выбирается).
	 * Вкладки (AbstractTabPanel) создаются как есть, другие панели - внутри вкладки, действие
	 * (ActionListener) - выполняется.
	 */
	public void openTab( String className, String title, int moduleId )
	{
		try
		{
			Class<?> clazz = Class.forName( className );
			if( AbstractTabPanel.class.isAssignableFrom( clazz ) )
			{
				// A new instance is created before the lookup, because the tab id is only known
				// from the instance; if a matching tab exists, this instance is dropped.
				AbstractTabPanel panel = (AbstractTabPanel)create( clazz, moduleId );
				// A panel without its own id uses the class name, so opening the same screen again
				// selects the first tab.
				if( panel.getTabId() == null )
				{
					panel.setTabId( className );
				}
				if( selectTab( panel.getTabId(), clazz ) )
				{
					return;
				}
				// A null or empty title from the panel is replaced by the menu title.
				if( panel.getTabTitle() == null || panel.getTabTitle().isEmpty() )
				{
					panel.setTabTitle( title );
				}
				tabbedPane.addTab( panel.getTabTitle(), panel );
				tabbedPane.setSelectedComponent( panel );
				// вкладки BGTabPanel загружают данные сами, в конструкторе; настройки модуля - открывающий
				if( panel instanceof ServiceConfigTabbedPanel configPanel )
				{
					configPanel.trySetData();
				}
				// первая загрузка вкладки - её действие "init" (DialogConfigPanel: список ключей)
				panel.performAction( "init" );
			}
			else if( JComponent.class.isAssignableFrom( clazz ) )
			{
				// Wrapped components are matched by class name with no class check, because the
				// wrapper's tab id is that class name.
				if( selectTab( className, null ) )
				{
					return;
				}
				JComponent component = (JComponent)create( clazz, moduleId );
				// The wrapper gets a kernel ClientContext with the menu's module code, and the
				// class name as its tab id.
				BGUTabPanel panel = new BGUTabPanel( new ClientContext( "kernel", moduleId, 0, null ), className, title )
				{
					@Override
					protected void initActions()
					{
						for( String name : new String[] { "refresh", "new", "edit", "delete" } )
						{
							// Each of the four toolbar actions first builds the inner panel if it
							// is an AbstractBGUPanel, then forwards to that panel's action of the
							// same name if it has one. Without such an action, only "refresh"
							// falls back to a reflective setData call.
							new AbstractBGUPanel.BGAction( this, name, name, null, e -> {
								if( component instanceof AbstractBGUPanel inner )
								{
									inner.ensureBuilt();
								}
								if( component instanceof AbstractBGUPanel inner && inner.getActionMap().get( name ) != null )
								{
									inner.performAction( name, e.getActionCommand() );
								}
								else if( "refresh".equals( name ) )
								{
									// панель без действия "refresh" загружает данные в setData() (MenuPanel)
									setData( component );
								}
							} );
						}
					}

					@Override
					protected void jbInit()
					{
						setLayout( new BorderLayout() );
						add( component, BorderLayout.CENTER );
					}
				};
				tabbedPane.addTab( title, panel );
				tabbedPane.setSelectedComponent( panel );
			}
			else if( ActionListener.class.isAssignableFrom( clazz ) )
			{
				((ActionListener)create( clazz, moduleId )).actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, className ) );
			}
			else
			{
				// Classes that are not a tab, a component or an ActionListener are reported to the
				// user and not opened.
				ClientUtils.showErrorMessageDialog( "Класс " + className + " не является экраном клиента" );
			}
		}
		catch( ClassNotFoundException | LinkageError ex )
		{
			// A missing class or linkage error is logged with its stack trace and shown as "screen
			// not found"; other failures, including constructor errors, show the exception itself.
			logger.error( ex.getMessage(), ex );
			ClientUtils.showErrorMessageDialog( "Экран не найден: " + className );
		}
		catch( Exception ex )
		{
			logger.error( ex.getMessage(), ex );
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	private static void setData( JComponent component )
		throws Exception
	{
		try
		{
			// Only a public no-argument setData is found; getMethod also finds inherited public
			// ones.
			component.getClass().getMethod( "setData" ).invoke( component );
		}
		catch( NoSuchMethodException ex )
		{
			// нечего загружать
		}
		catch( java.lang.reflect.InvocationTargetException ex )
		{
			// An Exception thrown inside setData is rethrown unwrapped; an Error cause stays
			// wrapped in InvocationTargetException.
			throw ex.getCause() instanceof Exception cause ? cause : ex;
		}
	}

	/**
	 * Выбрать открытую вкладку tabId с экраном screen (у разных экранов бывает один идентификатор);
	 * screen null - вкладка-обёртка, её идентификатор - имя класса панели.
	 */
	private boolean selectTab( String tabId, Class<?> screen )
	{
		for( JPanel tab : tabbedPane.getTabList() )
		{
			// The first matching tab is selected and the search stops; tabs that are not
			// AbstractTabPanel never match.
			if( tab instanceof AbstractTabPanel panel && tabId.equals( panel.getTabId() ) && (screen == null || screen == panel.getClass()) )
			{
				tabbedPane.setSelectedComponent( panel );
				return true;
			}
		}
		return false;
	}

	/**
	 * Экземпляр экрана: конструктор без параметров, иначе конструктор из контекста клиента,
	 * кода модуля и интерфейсов веб-сервисов (клиентские прокси).
	 */
	private static Object create( Class<?> clazz, int moduleId )
		throws Exception
	{
		try
		{
			// A public no-argument constructor always wins; the other public constructors are
			// tried only when it is absent.
			return clazz.getConstructor().newInstance();
		}
		catch( NoSuchMethodException ex )
		{
			// конструктор с параметрами
		}
		// One context is shared by all parameters of the chosen constructor.
		ClientContext context = new ClientContext( "kernel", moduleId, 0, null );
		// Constructors are tried in the order getConstructors returns them, and the first whose
		// every parameter can be filled is used. Example: (ClientContext, int) gets the context
		// and moduleId, while a constructor with a String parameter is skipped.
		for( Constructor<?> constructor : clazz.getConstructors() )
		{
			Parameter[] parameters = constructor.getParameters();
			Object[] args = new Object[parameters.length];
			boolean resolved = true;
			for( int i = 0; i < parameters.length && resolved; i++ )
			{
				Class<?> type = parameters[i].getType();
				if( type == ClientContext.class )
				{
					args[i] = context;
				}
				else if( type == int.class )
				{
					args[i] = moduleId;
				}
				else if( type.isInterface() && type.isAnnotationPresent( WebService.class ) )
				{
					// A web-service interface parameter receives a port from the context for this
					// module code.
					args[i] = context.getPort( type, moduleId );
				}
				else
				{
					resolved = false;
				}
			}
			if( resolved )
			{
				return constructor.newInstance( args );
			}
		}
		// When no constructor fits, openTab catches this and shows it as an error.
		throw new NoSuchMethodException( "Нет подходящего конструктора у " + clazz.getName() );
	}

	private static Element child( Element parent, String name )
	{
		// getElementsByTagName searches all descendants in document order, not only direct
		// children; the result is null when there is no match.
		NodeList list = parent.getElementsByTagName( name );
		return list.getLength() > 0 ? (Element)list.item( 0 ) : null;
	}

	private static java.util.List<Element> children( Element parent )
	{
		java.util.List<Element> result = new java.util.ArrayList<>();
		// Only element nodes are kept, in document order; text, whitespace and comment nodes are
		// skipped.
		for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( node instanceof Element element )
			{
				result.add( element );
			}
		}
		return result;
	}

	private static int parseInt( String value )
	{
		try
		{
			// Surrounding spaces are allowed; empty, blank or non-numeric values give 0. A missing
			// attribute arrives here as the empty string that DOM getAttribute returns.
			return Integer.parseInt( value.trim() );
		}
		catch( NumberFormatException ex )
		{
			return 0;
		}
	}

	/**
	 * Пользователь сеанса из ответа admin/MenuAndToolBar.
	 */
	protected void applySession( Document doc, String user, String host )
	{
		Element root = doc.getDocumentElement();
		// A missing or non-numeric userId attribute becomes 0.
		ClientSetup.getInstance().setUser( parseInt( root.getAttribute( "userId" ) ), user, host );
		Element params = child( root, "params" );
		if( params != null )
		{
			for( Element param : children( params ) )
			{
				// Each param element's key and value are passed to ClientSetup, in document order.
				ClientSetup.getInstance().set( param.getAttribute( "key" ), param.getAttribute( "value" ) );
			}
		}
	}
}
