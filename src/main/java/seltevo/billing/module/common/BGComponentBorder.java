/*
 * Draws a wrapped border with a Swing component, such as a check box, sitting in place of a title.
 * The constructor adds the component to the given container. getBorderInsets widens the top inset
 * to fit the component. Each paintBorder call draws the wrapped border lower down and moves the
 * component onto its top-left edge.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Рамка с компонентом (например флажком) вместо заголовка; компонент кладется в контейнер рамки.
 */
public class BGComponentBorder
	implements Border
{
	/**
	 * Horizontal indent, in pixels, of the component from the border's left edge.
	 */
	private static final int OFFSET = 5;

	private final JComponent component;
	private final Container container;
	private final Border border;

	public BGComponentBorder( JComponent component, Container container, Border border )
	{
		this.component = component;
		this.container = container;
		this.border = border;
		// The component is added here, once; paintBorder only repositions and repaints it.
		container.add( component );
	}

	@Override
	public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
	{
		Insets borderInsets = border.getBorderInsets( c );
		Insets insets = getBorderInsets( c );
		// Centres the wrapped border's top line in the extra top space. Example: a 20 px component
		// and a wrapped top inset of 2 give an inset of 20, so top = y + (20 - 2) / 2 = y + 9.
		int top = y + (insets.top - borderInsets.top) / 2;
		border.paintBorder( c, g, x, top, width, height - top );
		// The component is drawn at its preferred size, OFFSET pixels in from the left and flush
		// with the top.
		Rectangle bounds = new Rectangle( x + OFFSET, y, component.getPreferredSize().width, component.getPreferredSize().height );
		component.setBounds( bounds );
		component.repaint();
	}

	@Override
	public Insets getBorderInsets( Component c )
	{
		Insets insets = border.getBorderInsets( c );
		int height = component.getPreferredSize().height;
		// The top inset is the larger of the wrapped inset and the component height; the other
		// three sides are unchanged.
		return new Insets( Math.max( insets.top, height ), insets.left, insets.bottom, insets.right );
	}

	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}
}
