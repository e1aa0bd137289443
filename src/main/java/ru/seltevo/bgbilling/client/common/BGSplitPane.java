/*
 * A split pane with continuous layout and one-touch arrows that splits extra space evenly.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Разделенная панель с непрерывной перерисовкой.
 */
public class BGSplitPane
	extends JSplitPane
{
	public BGSplitPane( int orientation, Component first, Component second )
	{
		super( orientation, true, first, second );
		setOneTouchExpandable( true );
		setResizeWeight( 0.5 );
	}
}
