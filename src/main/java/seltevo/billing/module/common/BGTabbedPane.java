/*
 * A scrolling tab pane that refreshes a panel whenever its tab is selected. Its change listener
 * sends the "refresh" action with the "refreshTab" argument to either kind of framework panel.
 * addCopyTab selects the new tab, so a new tab is refreshed at once. removeTab lets an
 * AbstractTabPanel veto its own closing; removeSelectedTab and the closable tab UI both go through
 * it.
 */
package seltevo.billing.module.common;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;

/**
 * Вкладки: при выборе вкладки-панели с действиями выполняется её "refresh" с командой "refreshTab".
 */
public class BGTabbedPane
	extends JTabbedPane
{
	public BGTabbedPane()
	{
		this( JTabbedPane.TOP );
	}

	public BGTabbedPane( int tabPlacement )
	{
		super( tabPlacement, JTabbedPane.SCROLL_TAB_LAYOUT );
		// Runs on every selection change, including the one caused by adding the first tab or
		// removing the selected tab.
		addChangeListener( e -> {
			Component selected = getSelectedComponent();
			if( selected instanceof BGUPanel panel )
			{
				panel.performAction( "refresh", "refreshTab" );
			}
			else if( selected instanceof BGUTabPanel panel )
			{
				panel.performAction( "refresh", "refreshTab" );
			}
		} );
	}

	/**
	 * Gives the same result as getSelectedComponent(); null when there are no tabs.
	 */
	public Component getSelectedTab()
	{
		return getSelectedComponent();
	}

	/**
	 * Вкладки-панели в порядке вкладок.
	 */
	public JPanel[] getTabs()
	{
		// Tabs whose component is not a JPanel are skipped, so an array index can differ from the
		// tab index.
		JPanel[] tabs = new JPanel[getTabCount()];
		int count = 0;
		for( int i = 0; i < getTabCount(); i++ )
		{
			if( getComponentAt( i ) instanceof JPanel panel )
			{
				tabs[count++] = panel;
			}
		}
		return java.util.Arrays.copyOf( tabs, count );
	}

	/**
	 * Вкладки-панели списком.
	 */
	public java.util.List<JPanel> getTabList()
	{
		// Returns a new modifiable list, so changing it does not change the tabs.
		return new java.util.ArrayList<>( java.util.Arrays.asList( getTabs() ) );
	}

	/**
	 * Добавить вкладку (заголовок вкладки-панели) и выбрать её.
	 */
	public void addCopyTab( AbstractTabPanel panel )
	{
		addTab( panel.getTabTitle(), panel );
		// Selecting the tab fires the change listener, which refreshes the new panel.
		setSelectedComponent( panel );
	}

	/**
	 * Закрыть вкладку, если панель не возражает (onClosing).
	 */
	public boolean removeTab( Component panel )
	{
		// Components that are not AbstractTabPanel are always removed; a panel whose onClosing()
		// returns false stays open and false is returned.
		if( panel instanceof AbstractTabPanel tabPanel && !tabPanel.onClosing() )
		{
			return false;
		}
		remove( panel );
		return true;
	}

	public void removeSelectedTab()
	{
		Component selected = getSelectedComponent();
		if( selected != null )
		{
			removeTab( selected );
		}
	}
}
