/*
 * A dialog that shows HTML read-only in a scroll pane of the given size, with Print and Close
 * buttons. The constructor builds the content and then shows the dialog itself, so callers only
 * create it.
 */
package seltevo.billing.module.common.print;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGDialog;

/**
 * Просмотр HTML с печатью; окно открывается сразу.
 */
public class HtmlPrinter
	extends BGDialog
{
	public HtmlPrinter( String html, int width, int height )
	{
		super( "Печать", false );
		JEditorPane pane = new JEditorPane( "text/html", html );
		pane.setEditable( false );
		JScrollPane scroll = new JScrollPane( pane );
		// width and height size the visible viewport, not the HTML content.
		scroll.setPreferredSize( new Dimension( width, height ) );

		JButton print = new JButton( "Печать" );
		print.addActionListener( e -> {
			try
			{
				// JEditorPane.print() opens the system print dialog and blocks until printing is
				// done or cancelled.
				pane.print();
			}
			catch( PrinterException ex )
			{
				// Print failures are shown to the user rather than thrown out of the listener.
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		JButton close = new JButton( "Закрыть" );
		close.addActionListener( e -> dispose() );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( print );
		buttons.add( close );

		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( scroll, BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		// Called last, after all content is added, so the dialog is laid out with its full
		// content.
		showDialog();
	}
}
