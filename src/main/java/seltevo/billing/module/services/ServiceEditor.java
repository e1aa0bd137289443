/*
 * Shows a hidden form for one contract service: a service list, a period and a comment. setData
 * fills the list from the contract/ModuleServices reply and clears the fields when no record is
 * being edited. setEditData then fills them for an existing record. The OK button sends every
 * field through contract/UpdateContractService. Both a successful save and the Cancel button hide
 * the panel and fire "closeEditor", so the host knows when to put its own view back.
 */
package seltevo.billing.module.services;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

/**
 * Редактор услуги договора: услуга модуля, период, комментарий (contract/ModuleServices,
 * contract/ContractService, contract/UpdateContractService); закрытие - свойство "closeEditor".
 */
public class ServiceEditor
	extends BGPanel
{
	/**
	 * Selection holds the service code that save sends as "sid"; setServicesBoxEnable can lock it
	 * so an existing record keeps its service.
	 */
	private final BGComboBox<ComboBoxItem> services = new BGComboBox<>();
	private final BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private final BGTextField comment = new BGTextField( 40 );

	public ServiceEditor()
	{
		super( new GridBagLayout() );
		module = "contract";
		setBorder( new BGTitleBorder( " Услуга " ) );
		// Starts hidden; the host shows it when a record is added or edited and hides it again on
		// the "closeEditor" event.
		setVisible( false );

		JButton ok = new JButton( "OK" );
		ok.addActionListener( e -> save() );
		JButton cancel = new JButton( "Отмена" );
		cancel.addActionListener( e -> close() );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( ok );
		buttons.add( cancel );

		add( new JLabel( "Услуга:" ), constraints( 0, 0, 0 ) );
		add( services, constraints( 1, 0, 1 ) );
		add( new JLabel( "Период:" ), constraints( 0, 1, 0 ) );
		add( period, constraints( 1, 1, 1 ) );
		add( new JLabel( "Комментарий:" ), constraints( 0, 2, 0 ) );
		add( comment, constraints( 1, 2, 1 ) );
		add( buttons, constraints( 1, 3, 1 ) );
	}

	/**
	 * Grid helper: x is the column, y is the row, and weight is how much spare width the cell
	 * takes.
	 */
	private static GridBagConstraints constraints( int x, int y, double weight )
	{
		// With weight 0 (the labels) a cell keeps its natural size at the west edge. With weight 1
		// (the fields and the button row) it stretches across the free width.
		return new GridBagConstraints( x, y, 1, 1, weight, 0, GridBagConstraints.WEST,
			weight > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, new Insets( 3, 5, 3, 5 ), 0, 0 );
	}

	/**
	 * Список услуг модуля.
	 */
	@Override
	public void setData()
	{
		Document doc = getDocument( new Request().setModule( "contract" ).setAction( "ModuleServices" )
			.setModuleId( getModuleId() ).setAttribute( "mid", getModuleId() ) );
		if( ClientUtils.checkStatus( doc ) )
		{
			// Only the first "services" element of the reply is used to build the list; the third
			// argument is passed to buildComboBox as given.
			Element element = (Element)doc.getDocumentElement().getElementsByTagName( "services" ).item( 0 );
			ClientUtils.buildComboBox( services, element, "" );
		}
		// An id of zero or less means a new record, so the period and comment are cleared. For an
		// existing record they are left for setEditData to fill.
		if( id <= 0 )
		{
			period.setPeriod( null );
			comment.setText( "" );
		}
	}

	public void setServicesBoxEnable( boolean enable )
	{
		services.setEnabled( enable );
	}

	/**
	 * Данные редактируемой услуги: код услуги, комментарий, период "дд.мм.гггг-дд.мм.гггг".
	 */
	public void setEditData( String serviceId, String commentText, String date )
	{
		ClientUtils.setComboBoxSelection( services, serviceId );
		comment.setText( commentText == null ? "" : commentText );
		// The period is cleared first, so a null date string, or a part that does not parse,
		// leaves that end empty rather than keeping the previous record's date.
		period.setPeriod( null );
		if( date != null )
		{
			// For a string "A-", split drops the trailing empty piece, so the array has one
			// element. The end date then gets parse("") and becomes null.
			String[] dates = date.split( "-" );
			period.setDateFrom( parse( dates.length > 0 ? dates[0] : "" ) );
			period.setDateTo( parse( dates.length > 1 ? dates[1] : "" ) );
		}
	}

	private static java.util.Date parse( String value )
	{
		try
		{
			// A blank part gives null without parsing; text that does not match dd.MM.yyyy also
			// gives null through the catch below.
			return value.isBlank() ? null : new java.text.SimpleDateFormat( "dd.MM.yyyy" ).parse( value.trim() );
		}
		catch( java.text.ParseException ex )
		{
			return null;
		}
	}

	private void save()
	{
		// A null id means no service is selected; the request is not sent and the form stays open.
		String serviceId = ClientUtils.getIdFromComboBox( services );
		if( serviceId == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите услугу" );
			return;
		}
		// "id" is the edited record's id (zero or less for a new one); both dates come from the
		// period control as strings.
		Request request = new Request().setModule( "contract" ).setAction( "UpdateContractService" )
			.setContractId( getContractId() ).setModuleId( getModuleId() )
			.setAttribute( "id", id ).setAttribute( "sid", serviceId ).setAttribute( "cid", getContractId() )
			.setAttribute( "date1", period.getDateString1() ).setAttribute( "date2", period.getDateString2() )
			.setAttribute( "comment", comment.getText() );
		// If the server status check fails, the editor stays open with the entered values so the
		// user can correct them.
		if( ClientUtils.checkStatus( getDocument( request ) ) )
		{
			close();
		}
	}

	private void close()
	{
		setVisible( false );
		// The old value false and the new value true always differ, so listeners receive the event
		// on every close.
		firePropertyChange( "closeEditor", false, true );
	}
}
