/*
 * A CardLayout panel of named forms that shows one at a time. Forms are registered with addForm;
 * the first added form, or the one named defaultForm, is shown. performAction finds a Swing Action
 * by name in the current form's component tree, then in every form. open shows a form with OK and
 * "Отмена" buttons built from its "ok" and "close" actions and sets edit to true. close goes back
 * to the default form, or hides the editor, and sets edit to false; both raise an "edit" property
 * change.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Набор форм (список, редактор...), показывается одна. Форма открывается на редактирование
 * performActionOpen() (свойство "edit" = true, кнопки OK/Отмена) и закрывается performActionClose().
 */
public class BGEditor
	extends JPanel
{
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cards = new JPanel( cardLayout );
	private final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
	private final String defaultForm;
	private Component currentForm;
	/**
	 * Changes to this are reported as the "edit" property, which firePropertyChange raises only
	 * when the value really changes.
	 */
	private boolean edit = false;

	public BGEditor()
	{
		this( null );
	}

	public BGEditor( String defaultForm )
	{
		super( new BorderLayout() );
		this.defaultForm = defaultForm;
		add( cards, BorderLayout.CENTER );
		add( buttons, BorderLayout.SOUTH );
		buttons.setVisible( false );
	}

	public void addForm( JComponent form )
	{
		// An unnamed form is named from the current card count: with two cards already added, it
		// becomes "form2".
		addForm( form, form.getName() != null ? form.getName() : "form" + cards.getComponentCount() );
	}

	public void addForm( JComponent form, String name )
	{
		form.setName( name );
		cards.add( form, name );
		// The default form takes over the display even when added after other forms.
		if( currentForm == null || name.equals( defaultForm ) )
		{
			currentForm = form;
			cardLayout.show( cards, name );
		}
	}

	public boolean isEdit()
	{
		return edit;
	}

	/**
	 * Действие name текущей формы (или вложенной в неё панели).
	 */
	public void performAction( String name )
	{
		// The current form is searched first, then every card in the order added; the first match
		// wins.
		Action action = findAction( currentForm, name );
		if( action == null )
		{
			for( Component form : cards.getComponents() )
			{
				action = findAction( form, name );
				if( action != null )
				{
					break;
				}
			}
		}
		// A missing or disabled action is ignored without notice.
		if( action != null && action.isEnabled() )
		{
			action.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, name ) );
		}
	}

	private static Action findAction( Component component, String name )
	{
		if( component instanceof AbstractBGUPanel panel )
		{
			// ensureBuilt is called before reading the action map.
			panel.ensureBuilt();
			Action action = panel.getActionMap().get( name );
			if( action != null )
			{
				return action;
			}
		}
		// The search is depth-first through children. It also reaches the children of an
		// AbstractBGUPanel whose own map has no such action.
		if( component instanceof Container container )
		{
			for( Component child : container.getComponents() )
			{
				Action action = findAction( child, name );
				if( action != null )
				{
					return action;
				}
			}
		}
		return null;
	}

	/**
	 * Открыть форму на редактирование.
	 */
	public void open( JComponent form )
	{
		// The form must already be added with addForm, since its name is the card key.
		currentForm = form;
		cardLayout.show( cards, form.getName() );
		buttons.removeAll();
		// Only the form's own action map is checked here, not nested panels.
		Action ok = form.getActionMap().get( "ok" );
		if( ok != null )
		{
			JButton okButton = new JButton( "OK" );
			okButton.addActionListener( ok );
			buttons.add( okButton );
			JButton cancelButton = new JButton( "Отмена" );
			Action cancel = form.getActionMap().get( "close" );
			// Cancel runs the form's "close" action, if any, and then closes the editor. OK only
			// runs "ok", so closing after OK is up to that action.
			cancelButton.addActionListener( e -> {
				if( cancel != null )
				{
					cancel.actionPerformed( e );
				}
				close( form );
			} );
			buttons.add( cancelButton );
		}
		// A form without an "ok" action opens with no button bar.
		buttons.setVisible( ok != null );
		setVisible( true );
		revalidate();
		repaint();
		boolean old = edit;
		edit = true;
		firePropertyChange( "edit", old, true );
	}

	/**
	 * Закрыть форму: вернуть форму по умолчанию, а без неё - скрыть редактор.
	 */
	public void close( JComponent form )
	{
		buttons.setVisible( false );
		if( defaultForm != null )
		{
			// The default card is found by name; if none matches, currentForm stays as it was.
			for( Component component : cards.getComponents() )
			{
				if( defaultForm.equals( component.getName() ) )
				{
					currentForm = component;
				}
			}
			cardLayout.show( cards, defaultForm );
			// "show" reports the switch from the closed form's name to the default form's name.
			firePropertyChange( "show", form.getName(), defaultForm );
		}
		else
		{
			// With no default form, the whole editor is hidden and currentForm is left unchanged.
			setVisible( false );
		}
		revalidate();
		repaint();
		boolean old = edit;
		edit = false;
		firePropertyChange( "edit", old, false );
	}
}
