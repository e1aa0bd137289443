/*
 * A base for a modal editor of one data object. A subclass builds its fields into panel in
 * doDialogPanel, with addFieldV or addFieldH, saves in doApply and cleans up in doCancel. open()
 * builds the panel, adds OK and "Отмена", makes Enter press OK and sends Escape and the window
 * close box to cancel(), then shows the dialog. ok() closes only when doApply returns true, and it
 * sets applied first so callers can check isDoApply afterwards.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.function.TryCall;

/**
 * Модальный редактор объекта data: doDialogPanel() заполняет panel, OK вызывает doApply()
 * и закрывает окно, если тот вернул true.
 */
public class BGEditorDialog<T>
	extends BGDialog
{
	protected T data;
	protected ClientContext clientContext;
	protected JPanel panel = new JPanel( new GridBagLayout() );
	protected JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

	/**
	 * This is reset by open() and set only by a successful ok(), so a cancel, a refused apply or a
	 * failure leaves it false.
	 */
	private boolean applied = false;

	public BGEditorDialog( String title, T data )
	{
		this( title, data, null );
	}

	public BGEditorDialog( String title, T data, ClientContext clientContext )
	{
		super( title, true );
		this.data = data;
		this.clientContext = clientContext;
	}

	@Override
	public ClientContext getContext()
	{
		// Without its own context, the dialog uses the one BGDialog provides.
		return clientContext != null ? clientContext : super.getContext();
	}

	/**
	 * Поля редактора в panel.
	 */
	public void doDialogPanel()
	{
	}

	/**
	 * Сохранение; true - закрыть окно.
	 */
	public boolean doApply()
		throws Exception
	{
		return true;
	}

	/**
	 * Редактируемый объект (и до подтверждения); отмену видно по isDoApply() или по тому, что оставил doCancel().
	 */
	public T getData()
	{
		return data;
	}

	/**
	 * Подтверждено ли редактирование (doApply() вернул true).
	 */
	public boolean isDoApply()
	{
		return applied;
	}

	/**
	 * Поле с подписью сверху.
	 */
	public void addFieldV( String label, Component field )
	{
		// The label and the field go in separate rows of column 0, with the field stretched across
		// the width.
		panel.add( new JLabel( label ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		panel.add( field, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 0, 5 ), 0, 0 ) );
	}

	/**
	 * Поле с подписью слева.
	 */
	public void addFieldH( String label, Component field )
	{
		// The label keeps its width at the left, and the field fills the rest of the row.
		JPanel row = new JPanel( new BorderLayout( 5, 0 ) );
		row.add( new JLabel( label ), BorderLayout.WEST );
		row.add( field, BorderLayout.CENTER );
		panel.add( row, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
	}

	public boolean tryCall( TryCall tryCall )
	{
		// Both tryCall variants delegate to the same TryCall.call and return its result.
		return TryCall.call( tryCall );
	}

	public boolean tryCallBoolean( TryCall tryCall )
	{
		return TryCall.call( tryCall );
	}

	protected void ok()
	{
		try
		{
			// A false result keeps the dialog open with applied still false.
			if( doApply() )
			{
				applied = true;
				setVisible( false );
				dispose();
			}
		}
		catch( Exception ex )
		{
			// A thrown exception is shown, and the dialog stays open for correction.
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Отмена редактирования, перед закрытием окна.
	 */
	public void doCancel()
	{
	}

	protected void cancel()
	{
		// doCancel runs while the dialog is still visible, before it is hidden and disposed;
		// applied is not changed.
		doCancel();
		setVisible( false );
		dispose();
	}

	/**
	 * Построение и показ окна (модально).
	 */
	public void open()
	{
		// applied is reset so that a reopened dialog doesn't report an earlier confirmation.
		applied = false;
		doDialogPanel();

		JButton okButton = new JButton( "OK" );
		okButton.addActionListener( e -> ok() );
		JButton cancelButton = new JButton( "Отмена" );
		cancelButton.addActionListener( e -> cancel() );
		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );

		panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( panel, BorderLayout.CENTER );
		getContentPane().add( buttonPanel, BorderLayout.SOUTH );
		getRootPane().setDefaultButton( okButton );
		getRootPane().registerKeyboardAction( e -> cancel(), KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
			JComponent.WHEN_IN_FOCUSED_WINDOW );
		// Closing from the window frame doesn't hide the dialog on its own; the listener below
		// sends it through cancel() like the other cancel paths.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				cancel();
			}
		} );

		showDialog();
	}
}
