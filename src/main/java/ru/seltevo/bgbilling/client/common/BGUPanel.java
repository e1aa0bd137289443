/*
 * A panel that builds its actions and layout lazily: initActions then jbInit, guarded to run once.
 * Errors from jbInit are shown in a dialog rather than thrown. The context menu is also created on
 * first request and filled by a subclass hook. WebServiceHolder caches a client service proxy
 * obtained from a panel on first use.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.LayoutManager;

import javax.swing.JPopupMenu;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.function.TryClientReturn;

/**
 * Панель с действиями: сначала initActions(), затем jbInit(); выполняется один раз перед первым
 * показом или первым действием.
 */
public class BGUPanel
	extends AbstractBGUPanel
{
	protected JPopupMenu popupMenu;
	/**
	 * Guards ensureInitialized so the hooks run once per instance.
	 */
	private boolean initialized = false;

	public BGUPanel()
	{
		super();
	}

	public BGUPanel( LayoutManager layout )
	{
		super( layout );
	}

	public BGUPanel( ClientContext context )
	{
		super( context );
	}

	public BGUPanel( LayoutManager layout, ClientContext context )
	{
		super( layout );
		// Sets the context field directly because the layout-only super constructor does not take
		// a context.
		this.context = context;
	}

	@Override
	protected void ensureInitialized()
	{
		if( initialized )
		{
			return;
		}
		// Set before the hooks run, so a call back into ensureInitialized from them returns at
		// once, and a failed jbInit is not retried.
		initialized = true;
		initActions();
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			// The exception is shown but not rethrown, so the panel may stay partly built.
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Построить панель сразу (из конструктора), не дожидаясь показа.
	 */
	protected void build()
	{
		// Same guard as on first show, so calling this later does nothing more.
		ensureInitialized();
	}

	protected void jbInit()
		throws Exception
	{
	}

	protected void initActions()
	{
	}

	public <T> T tryReturn( TryClientReturn<T> tryReturn, T defaultValue )
	{
		return TryClientReturn.call( tryReturn, defaultValue );
	}

	/**
	 * Контекстное меню панели, пункты - из getPopupMenuItems().
	 */
	protected JPopupMenu getPopupMenu()
	{
		// getPopupMenuItems runs only when the menu is first created, and is expected to add items
		// to the popupMenu field.
		if( popupMenu == null )
		{
			popupMenu = new JPopupMenu();
			getPopupMenuItems();
		}
		return popupMenu;
	}

	/**
	 * Пункты контекстного меню в popupMenu.
	 */
	protected void getPopupMenuItems()
	{
	}

	/**
	 * Клиентский прокси сервиса панели, создается при первом обращении.
	 */
	public static class WebServiceHolder<T>
	{
		private final AbstractBGUPanel panel;
		private final Class<T> serviceClass;
		/**
		 * Null means the service is requested without a module id.
		 */
		private final Integer moduleId;
		private T service;

		public WebServiceHolder( AbstractBGUPanel panel, Class<T> serviceClass )
		{
			this.panel = panel;
			this.serviceClass = serviceClass;
			this.moduleId = null;
		}

		public WebServiceHolder( AbstractBGUPanel panel, Class<T> serviceClass, int moduleId )
		{
			this.panel = panel;
			this.serviceClass = serviceClass;
			this.moduleId = moduleId;
		}

		public T get()
		{
			// A null result is not cached, so the next get asks the panel again.
			if( service == null )
			{
				service = moduleId == null ? panel.getWebService( serviceClass ) : panel.getWebService( serviceClass, moduleId );
			}
			return service;
		}
	}
}
