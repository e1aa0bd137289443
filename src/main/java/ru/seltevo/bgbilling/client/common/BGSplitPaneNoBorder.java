/*
 * A borderless split pane; the second constructor fixes the first component's size at a pixel
 * divider position.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.BorderFactory;

/**
 * Разделенная панель без рамки, с начальным положением разделителя (пикселей от левого/верхнего края).
 */
public class BGSplitPaneNoBorder
	extends BGSplitPane
{
	public BGSplitPaneNoBorder( int orientation, Component first, Component second )
	{
		super( orientation, first, second );
		setBorder( BorderFactory.createEmptyBorder() );
	}

	public BGSplitPaneNoBorder( int orientation, Component first, Component second, long dividerLocation )
	{
		this( orientation, first, second );
		// A weight of 0 gives all resize space to the second component, so the divider stays where
		// it was set.
		setResizeWeight( 0 );
		// The long position is narrowed to int.
		setDividerLocation( (int)dividerLocation );
	}
}
