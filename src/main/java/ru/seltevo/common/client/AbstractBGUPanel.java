/*
 * Base Swing panel that finds a client context and passes service, port, directory and module
 * lookups to it. The context is the panel's own, else that of the nearest enclosing panel of this
 * type, else the current one, else the kernel one. Named actions live in the panel's ActionMap:
 * DefaultAction registers itself there when it is constructed, performAction looks actions up by
 * name and otherwise asks an editor found among the child components, and getActionsPopupMenu
 * turns the titled ones into a menu. ensureInitialized runs before the panel is shown and before
 * an action is performed, so a subclass that builds itself lazily has its actions registered in
 * time.
 */
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.function.ThrowingConsumer;
import ru.seltevo.common.function.TryCall;

/**
 * Базовая панель клиента: контекст, именованные действия панели (в её ActionMap) и вызовы с показом ошибки.
 */
public abstract class AbstractBGUPanel
	extends JPanel
{
	/**
	 * Null means the panel has no context of its own, and getContext then searches the enclosing
	 * panels.
	 */
	protected ClientContext context;

	public AbstractBGUPanel()
	{
		super();
	}

	public AbstractBGUPanel( LayoutManager layout )
	{
		super( layout );
	}

	public AbstractBGUPanel( ClientContext context )
	{
		super();
		this.context = context;
	}

	/**
	 * Построение панели до первого действия или показа (переопределяют панели с отложенной сборкой).
	 */
	protected void ensureInitialized()
	{
	}

	/**
	 * Построить панель, если она ещё не построена.
	 */
	public void ensureBuilt()
	{
		ensureInitialized();
	}

	@Override
	public void addNotify()
	{
		// The content is built before super.addNotify, so it exists by the time the panel becomes
		// displayable.
		ensureInitialized();
		super.addNotify();
	}

	/**
	 * Контекст панели; без своего - контекст панели, в которую она вложена, иначе текущий.
	 */
	public ClientContext getContext()
	{
		// The lookup is recursive: a nested panel with no context asks the nearest enclosing
		// AbstractBGUPanel, which may in turn ask its own. Only the outermost panel falls back to
		// ClientContext.get() and then to the kernel context.
		if( context == null )
		{
			AbstractBGUPanel parent = (AbstractBGUPanel)SwingUtilities.getAncestorOfClass( AbstractBGUPanel.class, this );
			if( parent != null )
			{
				return parent.getContext();
			}
			ClientContext current = ClientContext.get();
			return current != null ? current : ClientContext.getKernelContext();
		}
		return context;
	}

	public void setContext( ClientContext context )
	{
		this.context = context;
	}

	public ClientContext getKernelContext()
	{
		return ClientContext.getKernelContext();
	}

	public int getModuleId()
	{
		// Every delegate calls getContext() afresh, so a later setContext, or a move to another
		// parent, takes effect at once without any caching.
		return getContext().getModuleId();
	}

	public int getContractId()
	{
		return getContext().getContractId();
	}

	public <T> T getWebService( Class<T> serviceClass )
	{
		return getContext().getWebService( serviceClass );
	}

	public <T> T getWebService( Class<T> serviceClass, int moduleId )
	{
		return getContext().getWebService( serviceClass, moduleId );
	}

	public <T> T getPort( Class<T> serviceClass )
	{
		return getContext().getPort( serviceClass );
	}

	public <T> T getPort( Class<T> serviceClass, int moduleId )
	{
		return getContext().getPort( serviceClass, moduleId );
	}

	public <K extends Id> Directory<K> getDirectory( Class<K> itemClass )
		throws BGException
	{
		return getContext().getDirectory( itemClass );
	}

	public <K extends Id> Directory<K> getDirectory( Class<K> itemClass, int moduleId )
		throws BGException
	{
		return getContext().getDirectory( itemClass, moduleId );
	}

	/**
	 * Имя пользователя по коду (справочник пользователей); неизвестный - код.
	 */
	public String getUserName( int userId )
	{
		return userName( getContext(), userId );
	}

	public static String userName( ClientContext context, int userId )
	{
		// A code of 0 or below gives an empty string without touching the directory. Any failure
		// of the lookup is swallowed and the code is returned as text, e.g. 17 gives "17".
		if( userId <= 0 )
		{
			return "";
		}
		try
		{
			// The user directory is always requested with module 0, whatever the module of the
			// panel.
			UserInfo user = context.getDirectory( UserInfo.class, 0 ).getDirectoryItem( userId );
			return user != null ? user.getName() : String.valueOf( userId );
		}
		catch( Exception ex )
		{
			return String.valueOf( userId );
		}
	}

	/**
	 * Выполнение действия панели по имени.
	 */
	public void performAction( String name )
	{
		performAction( name, name );
	}

	public void performAction( String name, String command )
	{
		// Lazily built panels register their actions in ensureInitialized, so this call must come
		// before the ActionMap lookup, or a panel not yet shown would find nothing.
		ensureInitialized();
		Action action = getActionMap().get( name );
		// An action that exists but is disabled does nothing and is not passed on to the editor
		// either; only a missing action goes to the editor.
		if( action != null && action.isEnabled() )
		{
			// The event source is the panel, and the command is the action name when the
			// one-argument overload is used.
			action.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, command ) );
		}
		else if( action == null )
		{
			BGEditor editor = findEditor( this );
			if( editor != null )
			{
				// The editor receives only the name; the command argument is not passed on.
				editor.performAction( name );
			}
		}
	}

	/**
	 * Редактор панели (не вложенной панели), чьи формы держат действия, которых нет у самой панели.
	 */
	private static BGEditor findEditor( Container container )
	{
		// The search is depth-first in component order, and the first BGEditor found is returned.
		for( Component child : container.getComponents() )
		{
			if( child instanceof BGEditor editor )
			{
				return editor;
			}
			// Nested AbstractBGUPanel subtrees are skipped, so the editor of a child panel is not
			// taken for this panel's own.
			if( child instanceof Container nested && !(child instanceof AbstractBGUPanel) )
			{
				BGEditor editor = findEditor( nested );
				if( editor != null )
				{
					return editor;
				}
			}
		}
		return null;
	}

	/**
	 * Открыть эту панель на редактирование во включающем её редакторе.
	 */
	public void performActionOpen()
	{
		// This searches the ancestors, whereas performAction searches the descendants; nothing
		// happens when the panel is not inside an editor.
		BGEditor editor = (BGEditor)SwingUtilities.getAncestorOfClass( BGEditor.class, this );
		if( editor != null )
		{
			editor.open( this );
		}
	}

	/**
	 * Закрыть редактирование этой панели.
	 */
	public void performActionClose()
	{
		BGEditor editor = (BGEditor)SwingUtilities.getAncestorOfClass( BGEditor.class, this );
		if( editor != null )
		{
			editor.close( this );
		}
	}

	public boolean tryCall( TryCall tryCall )
	{
		return TryCall.call( tryCall );
	}

	/**
	 * Both overloads return the boolean from TryCall.call unchanged.
	 */
	public boolean tryCallBoolean( TryCall tryCall )
	{
		return TryCall.call( tryCall );
	}

	/**
	 * Всплывающее меню из действий панели с заголовками.
	 */
	public JPopupMenu getActionsPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		// ActionMap.keys() covers only this map's own entries, not its parent's, and can be null
		// when there are none, which is why it is checked.
		Object[] keys = getActionMap().keys();
		if( keys != null )
		{
			for( Object key : keys )
			{
				Action action = getActionMap().get( key );
				// Only DefaultAction instances with a non-empty title go into the menu, so plain
				// Swing actions and untitled actions stay out of it.
				if( action instanceof DefaultAction && action.getValue( Action.NAME ) != null
					&& !String.valueOf( action.getValue( Action.NAME ) ).isEmpty() )
				{
					menu.add( action );
				}
			}
		}
		return menu;
	}

	/**
	 * Действие панели: регистрируется в ActionMap компонента под именем name.
	 */
	public static class DefaultAction
		extends AbstractAction
	{
		/**
		 * Component whose ActionMap holds this action.
		 */
		protected final JComponent panel;
		private final String name;

		public DefaultAction( JComponent panel, String name, String title )
		{
			this( panel, name, title, null );
		}

		public DefaultAction( JComponent panel, String name, String title, Icon icon )
		{
			super( title, icon );
			this.panel = panel;
			this.name = name;
			// The command key equals the name, so buttons built on this action send the name as
			// their action command.
			putValue( Action.ACTION_COMMAND_KEY, name );
			// Registration happens in the constructor: creating the action is enough to make it
			// reachable by performAction and by the popup menu. A second action with the same name
			// on the same component replaces the first one.
			panel.getActionMap().put( name, this );
		}

		public String getActionName()
		{
			return name;
		}

		public void setIcon( Icon icon )
		{
			putValue( Action.SMALL_ICON, icon );
		}

		@Override
		public final void actionPerformed( ActionEvent e )
		{
			try
			{
				actionPerformedImpl( e );
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		}

		/**
		 * Does nothing by default, so a bare DefaultAction is a titled action with no effect.
		 */
		public void actionPerformedImpl( ActionEvent e )
			throws Exception
		{
		}
	}

	/**
	 * Действие с обработчиком.
	 */
	public static class BGAction
		extends DefaultAction
	{
		private final ThrowingConsumer<ActionEvent> listener;

		public BGAction( JComponent panel, String name, String title, Icon icon, ThrowingConsumer<ActionEvent> listener )
		{
			super( panel, name, title, icon );
			this.listener = listener;
		}

		@Override
		public void actionPerformedImpl( ActionEvent e )
			throws Exception
		{
			listener.acceptThrows( e );
		}
	}

	public static class BGActionRefresh
		extends BGAction
	{
		public BGActionRefresh( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			// The names "refresh", "new", "edit" and "delete" are the ones
			// BGSwingUtilites.buildToolBar looks up, and "edit" is the default action of
			// handleEdit.
			super( panel, "refresh", "Обновить", ClientUtils.getIcon( "refresh" ), listener );
		}
	}

	public static class BGActionNew
		extends BGAction
	{
		public BGActionNew( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			super( panel, "new", "Создать", ClientUtils.getIcon( "item_add" ), listener );
		}
	}

	public static class BGActionEdit
		extends BGAction
	{
		public BGActionEdit( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			super( panel, "edit", "Редактировать", ClientUtils.getIcon( "item_edit" ), listener );
		}
	}

	public static class BGActionDelete
		extends BGAction
	{
		public BGActionDelete( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			super( panel, "delete", "Удалить", ClientUtils.getIcon( "item_delete" ), listener );
		}
	}

	public static class BGActionInit
		extends BGAction
	{
		public BGActionInit( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			// This is the only preset with no icon.
			super( panel, "init", "Инициализировать", null, listener );
		}
	}

	public static class BGActionItemAdd
		extends BGAction
	{
		public BGActionItemAdd( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			// The item.* names differ from new, edit and delete, so buildToolBar does not pick
			// these actions up.
			super( panel, "item.add", "Добавить", ClientUtils.getIcon( "item_add" ), listener );
		}
	}

	public static class BGActionItemEdit
		extends BGAction
	{
		public BGActionItemEdit( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			super( panel, "item.edit", "Редактировать", ClientUtils.getIcon( "item_edit" ), listener );
		}
	}

	public static class BGActionItemDelete
		extends BGAction
	{
		public BGActionItemDelete( JComponent panel, ThrowingConsumer<ActionEvent> listener )
		{
			super( panel, "item.delete", "Удалить", ClientUtils.getIcon( "item_delete" ), listener );
		}
	}
}
