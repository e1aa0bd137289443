package ru.seltevo.bgbilling.client.common;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Панель инструментов; кнопки действий - со значком (подпись - подсказкой) либо с подписью.
 */
public class BGToolBar
	extends JToolBar
{
	private final boolean hideText;

	public BGToolBar()
	{
		this( false, false );
	}

	/**
	 * @param floatable панель можно отстыковать
	 * @param hideText у кнопок со значком не показывать подпись
	 */
	public BGToolBar( boolean floatable, boolean hideText )
	{
		super();
		setFloatable( floatable );
		this.hideText = hideText;
	}

	@Override
	public JButton add( Action action )
	{
		JButton button = super.add( action );
		// The label is hidden only when an icon exists, so buttons without an icon keep their
		// text.
		button.setHideActionText( hideText && action.getValue( Action.SMALL_ICON ) != null );
		// The action name is always the tooltip, even when the label is shown.
		button.setToolTipText( (String)action.getValue( Action.NAME ) );
		// Not focusable, so clicking a tool button leaves focus where it was.
		button.setFocusable( false );
		return button;
	}
}
