/*
 * Base for main-window tabs. It holds a tab id, which the main window uses to find an already open
 * tab, and a title, which is pushed to the enclosing JTabbedPane when it changes. onClosing lets
 * subclasses refuse to close, and getCopyTabPanel builds a fresh panel of the same class.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ru.seltevo.common.client.AbstractBGUPanel;


/**
 * Вкладка главного окна: идентификатор и заголовок.
 */
public abstract class AbstractTabPanel
	extends AbstractBGUPanel
{
	protected String tabId;
	protected String tabTitle;

	public AbstractTabPanel()
	{
		super();
	}

	public AbstractTabPanel( ClientContext context )
	{
		super( context );
	}

	public AbstractTabPanel( ClientContext context, String tabId, String tabTitle )
	{
		super( context );
		this.tabId = tabId;
		this.tabTitle = tabTitle;
	}

	public String getTabId()
	{
		return tabId;
	}

	public void setTabId( String tabId )
	{
		this.tabId = tabId;
	}

	public String getTabTitle()
	{
		return tabTitle;
	}

	/**
	 * Заголовок вкладки, в том числе на уже открытой вкладке.
	 */
	public void setTabTitle( String tabTitle )
	{
		this.tabTitle = tabTitle;
		// Before the panel is added to a tab pane there is no ancestor, so only the field changes.
		JTabbedPane pane = (JTabbedPane)SwingUtilities.getAncestorOfClass( JTabbedPane.class, this );
		if( pane != null )
		{
			int index = pane.indexOfComponent( this );
			if( index >= 0 )
			{
				pane.setTitleAt( index, tabTitle );
			}
		}
	}

	/**
	 * Вызывается перед закрытием вкладки; false - вкладку не закрывать.
	 */
	public boolean onClosing()
	{
		return true;
	}

	/**
	 * Новая вкладка того же вида с заголовком title.
	 */
	public AbstractTabPanel getCopyTabPanel( String title )
		throws Exception
	{
		AbstractTabPanel copy;
		try
		{
			// A constructor taking ClientContext is preferred and given this panel's context;
			// otherwise the no-argument one is used, and any other failure propagates.
			copy = getClass().getConstructor( ClientContext.class ).newInstance( getContext() );
		}
		catch( NoSuchMethodException ex )
		{
			copy = getClass().getConstructor().newInstance();
		}
		// A millisecond timestamp suffix keeps the copy's id different from the original's, so the
		// main window's tab lookup treats them as separate tabs.
		copy.setTabId( getTabId() + "_" + System.currentTimeMillis() );
		copy.setTabTitle( title );
		return copy;
	}
}
