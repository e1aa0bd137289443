/*
 * Editable combo box that reports typing through property change events and leaves filling the
 * list to the listener. Each key release in the editor fires textEntered on Enter, resetAllText
 * when the field is empty, or fillText once the text reaches minLength. The listener answers by
 * calling initPopup and adding items. While the filling flag is set, selection changes are
 * blocked, so clearing the list does not overwrite the typed text.
 */
package seltevo.billing.module.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Выпадающий список с поиском: набранный текст (не короче minLength) сообщается свойством
 * "fillText" - владелец заполняет список; Enter - свойство "textEntered", очистка поля - "resetAllText".
 */
public class BGComboBoxWithSearch
	extends BGComboBox<ComboBoxItem>
{
	private final int minLength;
	private boolean filling = false;

	public BGComboBoxWithSearch( int minLength )
	{
		super();
		this.minLength = minLength;
		setEditable( true );
		JTextField editor = getEditorField();
		editor.addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyReleased( KeyEvent e )
			{
				int code = e.getKeyCode();
				if( code == KeyEvent.VK_ENTER )
				{
					// An old value of null makes firePropertyChange fire even when the same text
					// is sent twice.
					firePropertyChange( "textEntered", null, editor.getText() );
					return;
				}
				// Arrow up, arrow down and Escape fire nothing, so moving through the popup does
				// not start a new search.
				if( code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_ESCAPE )
				{
					return;
				}
				String text = editor.getText();
				if( text.isEmpty() )
				{
					firePropertyChange( "resetAllText", null, "" );
				}
				else if( text.length() >= minLength )
				{
					// Fires only for text of at least minLength: with minLength 3, typing ab fires
					// nothing, and abc fires fillText.
					firePropertyChange( "fillText", null, text );
				}
			}
		} );
	}

	private JTextField getEditorField()
	{
		return (JTextField)getEditor().getEditorComponent();
	}

	/**
	 * Очистить список перед заполнением, сохранив набранный текст.
	 */
	public void initPopup( String text )
	{
		// While filling is true, setSelectedItem does nothing, so selection calls made during
		// clearing are ignored; the typed text is written back afterwards.
		filling = true;
		removeAllItems();
		getEditorField().setText( text );
		filling = false;
		// The popup opens on a later event-queue pass, so items the caller adds in the same
		// handler are already in place, and only if the box is still on screen.
		SwingUtilities.invokeLater( () -> {
			if( isShowing() )
			{
				showPopup();
			}
		} );
	}

	/**
	 * Очистить поле и список.
	 */
	public void resetTextFromEditor()
	{
		filling = true;
		removeAllItems();
		getEditorField().setText( "" );
		filling = false;
	}

	@Override
	public void setSelectedItem( Object item )
	{
		if( filling )
		{
			return;
		}
		super.setSelectedItem( item );
	}

	/**
	 * Код выбранного элемента; нет выбора - пустая строка.
	 */
	public String getSelectedId()
	{
		Object selected = getSelectedItem();
		// Returns the item's object as text through String.valueOf; no selection, a typed string
		// or an item with a null object gives an empty string.
		if( selected instanceof ComboBoxItem item && item.getObject() != null )
		{
			return String.valueOf( item.getObject() );
		}
		return "";
	}
}
