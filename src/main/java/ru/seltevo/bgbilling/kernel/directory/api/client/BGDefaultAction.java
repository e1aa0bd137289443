package ru.seltevo.bgbilling.kernel.directory.api.client;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.function.ThrowingConsumer;

/**
 * Действие панели без значка: регистрируется в ActionMap панели под именем name.
 */
public class BGDefaultAction
	extends AbstractBGUPanel.BGAction
{
	/**
	 * Passes a null icon to BGAction. name is the key in the panel's ActionMap, and listener runs
	 * when the action fires.
	 */
	public BGDefaultAction( JComponent panel, String name, String title, ThrowingConsumer<ActionEvent> listener )
	{
		super( panel, name, title, null, listener );
	}
}
