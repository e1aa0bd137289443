/*
 * Modal dialog with an editable combo box of e-mail addresses, which can be filled in advance from
 * a contract's parameters. On "Отправить" a non-blank entry is trimmed and reported as a
 * "selectEmail" property change, so a caller must add a listener for that property before showing
 * the dialog. "Отмена" only disposes the dialog and reports nothing.
 */
package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import seltevo.billing.module.admin.TransferManager;

/**
 * Выбор адреса e-mail (из параметров договора или введенного); "Отправить" сообщает адрес
 * свойством "selectEmail".
 */
public class BGEmailDialog
	extends BGDialog
{
	/**
	 * Parameter type code, compared with the "pt" attribute.
	 */
	private static final String TYPE_EMAIL = "3";

	private final JComboBox<String> emails = new JComboBox<>();

	public BGEmailDialog()
	{
		super( "Отправка по e-mail", true );
		emails.setEditable( true );
		JPanel fields = new JPanel( new GridLayout( 0, 1, 2, 2 ) );
		fields.add( new JLabel( "Адрес e-mail:" ) );
		fields.add( emails );
		JButton send = new JButton( "Отправить" );
		send.addActionListener( e -> {
			// This reads the editor's text rather than the selected item, so an address that was
			// typed but not yet committed is still used.
			Object email = emails.getEditor().getItem();
			if( email == null || email.toString().isBlank() )
			{
				ClientUtils.showErrorMessageDialog( "Укажите адрес e-mail" );
				return;
			}
			// The dialog is hidden before the event fires, so listeners run with it already
			// closed; it is disposed after they return.
			setVisible( false );
			firePropertyChange( "selectEmail", null, email.toString().trim() );
			dispose();
		} );
		JButton cancel = new JButton( "Отмена" );
		cancel.addActionListener( e -> dispose() );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( send );
		buttons.add( cancel );
		getContentPane().setLayout( new BorderLayout( 5, 5 ) );
		getContentPane().add( fields, BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		pack();
		// The width is at least 400 px; the height stays as packed.
		setSize( Math.max( getWidth(), 400 ), getHeight() );
		moveWindowToCenterScreen();
	}

	/**
	 * Адреса из параметров типа e-mail договора (XML-действие contract/ContractParameters);
	 * parameterId больше 0 - только этот параметр.
	 */
	public void loadEmailListFromContractParameter( int contractId, int parameterId )
	{
		// All contract parameters are requested (all = 1). When the status check fails, the list
		// is left as it was.
		Document doc = TransferManager.getDocument( new Request().setModule( "contract" ).setAction( "ContractParameters" )
			.setContractId( contractId ).setAttribute( "all", 1 ) );
		if( !ClientUtils.checkStatus( doc ) )
		{
			return;
		}
		NodeList list = doc.getDocumentElement().getElementsByTagName( "parameter" );
		for( int i = 0; i < list.getLength(); i++ )
		{
			Element parameter = (Element)list.item( i );
			// Skips parameters whose type is not e-mail and, when parameterId > 0, those whose
			// "pid" differs. For example, parameterId 0 takes every e-mail parameter.
			if( !TYPE_EMAIL.equals( parameter.getAttribute( "pt" ) )
				|| (parameterId > 0 && !String.valueOf( parameterId ).equals( parameter.getAttribute( "pid" ) )) )
			{
				continue;
			}
			for( String email : parameter.getAttribute( "value" ).split( "[,;\\s]+" ) )
			{
				if( email.contains( "@" ) )
				{
					emails.addItem( email );
				}
			}
		}
	}
}
