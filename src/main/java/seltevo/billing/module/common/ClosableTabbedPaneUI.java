/*
 * Adds a close cross to every tab. Each tab is widened to make room for the cross, and the title
 * is shifted left to stay centred in the rest. The cross is drawn while the title is painted. A
 * left-button release inside it closes the tab. A BGTabbedPane closes through removeTab, which
 * lets the panel refuse.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Вкладки с крестиком закрытия справа от заголовка.
 */
public class ClosableTabbedPaneUI
	extends BasicTabbedPaneUI
{
	/**
	 * Side of the square cross, in pixels.
	 */
	private static final int SIZE = 8;
	/**
	 * Space, in pixels, between the cross and the tab's right edge; SIZE + GAP = 14 px is added to
	 * each tab's width.
	 */
	private static final int GAP = 6;

	private MouseAdapter closeListener;

	@Override
	public void installUI( JComponent c )
	{
		super.installUI( c );
		// Created per installUI call and kept so uninstallUI can remove this exact listener.
		closeListener = new MouseAdapter()
		{
			@Override
			public void mouseReleased( MouseEvent e )
			{
				if( !SwingUtilities.isLeftMouseButton( e ) )
				{
					return;
				}
				// Only a release on a tab counts; tabForCoordinate returns -1 outside the tabs.
				int index = tabForCoordinate( tabPane, e.getX(), e.getY() );
				if( index >= 0 && getCloseRect( index ).contains( e.getPoint() ) )
				{
					// Closing through BGTabbedPane.removeTab gives the panel's onClosing() a
					// chance to cancel; other panes drop the tab directly.
					if( tabPane instanceof BGTabbedPane pane )
					{
						pane.removeTab( tabPane.getComponentAt( index ) );
					}
					else
					{
						tabPane.removeTabAt( index );
					}
				}
			}
		};
		c.addMouseListener( closeListener );
	}

	@Override
	public void uninstallUI( JComponent c )
	{
		// Removed before super.uninstallUI so the listener does not outlive this UI on the
		// component.
		c.removeMouseListener( closeListener );
		super.uninstallUI( c );
	}

	private Rectangle getCloseRect( int index )
	{
		// Hit testing uses getTabBounds, which is in tab pane coordinates, matching the mouse
		// event's point.
		return closeRect( getTabBounds( tabPane, index ) );
	}

	/**
	 * Крестик в прямоугольнике вкладки tab; рисуется по rects[] - в координатах области вкладок
	 * (при прокрутке вкладок они не совпадают с координатами панели вкладок).
	 */
	private static Rectangle closeRect( Rectangle tab )
	{
		// Example: a tab at x = 100, y = 0, 80 wide and 20 high gives a cross at x = 100 + 80 - 8
		// - 6 = 166, y = (20 - 8) / 2 = 6, size 8 x 8.
		return new Rectangle( tab.x + tab.width - SIZE - GAP, tab.y + (tab.height - SIZE) / 2, SIZE, SIZE );
	}

	@Override
	protected int calculateTabWidth( int tabPlacement, int tabIndex, java.awt.FontMetrics metrics )
	{
		// The tab is widened by SIZE + GAP so the cross does not overlap the title.
		return super.calculateTabWidth( tabPlacement, tabIndex, metrics ) + SIZE + GAP;
	}

	@Override
	protected void paintText( Graphics g, int tabPlacement, java.awt.Font font, java.awt.FontMetrics metrics, int tabIndex, String title,
							  Rectangle textRect, boolean isSelected )
	{
		// Shifts the text left by half the extra width (7 px), so it is centred in the part of the
		// tab left of the cross.
		Rectangle shifted = new Rectangle( textRect.x - (SIZE + GAP) / 2, textRect.y, textRect.width, textRect.height );
		super.paintText( g, tabPlacement, font, metrics, tabIndex, title, shifted, isSelected );
		// The cross is drawn here, so it appears only on tabs whose title text is painted.
		Rectangle r = closeRect( rects[tabIndex] );
		g.setColor( Color.DARK_GRAY );
		g.drawLine( r.x, r.y, r.x + SIZE, r.y + SIZE );
		g.drawLine( r.x + SIZE, r.y, r.x, r.y + SIZE );
	}
}
