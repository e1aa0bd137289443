/*
 * Returns one page of mailing messages as table rows, together with the total message count used
 * for paging. Three queries run in order. The count sets the page attributes, then a map from
 * mailing list id to title is loaded. Each message on the page is then matched in memory with its
 * list ids from mail_temp, through one prepared statement reused for every row.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionGetEmailTemp
	extends ActionBase
{
    @Override
	public void doAction()
		throws Exception
    {
    	Page page = getPage();
    	String query;
		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );

		int records = 0;

		query = " SELECT count(*) FROM mail_list_message ";
		try ( PreparedStatement ps = con.prepareStatement( query );
			  ResultSet rs = ps.executeQuery(); ) {
			while ( rs.next() ) {
				records = rs.getInt( 1 );
			}
		}
		Page.setRecordCount( page, records );
		setPageAttribute( table, page );
		table.setAttribute( "allRecord", String.valueOf( records ) );

		Map<Integer, String> mail = new HashMap<>();
		query = "SELECT id, title FROM mail_list";
		try ( PreparedStatement ps = con.prepareStatement( query );
			  ResultSet rs = ps.executeQuery(); ) {
			// Id 0 is put into the map before the list rows. An eid of 0 in mail_temp therefore
			// shows the all-mailings label, unless mail_list itself has a row with id 0, which
			// would replace it.
			mail.put( 0, "Все рассылки" );
			while ( rs.next() ) {
				mail.put( rs.getInt( "id" ), rs.getString( "title" ) );
			}
		}

		query = "SELECT eid FROM mail_temp WHERE id=?";
		try ( PreparedStatement psMail = con.prepareStatement( query ) )
		{
			// Page.toSqlLimit appends the page limit, so only the current page of messages is read
			// while the count above covers all of them.
			query = "SELECT id, subject, text FROM mail_list_message " + Page.toSqlLimit( page );
			try ( PreparedStatement ps = con.prepareStatement( query );
				  ResultSet rs = ps.executeQuery(); ) {
				while ( rs.next() ) {
					Element row = createElement( data, "row" );
					row.setAttribute( "f0", rs.getString( "id" ) );

					psMail.setInt( 1, rs.getInt( "id" ) );
					try ( ResultSet rs1 = psMail.executeQuery(); ) {
						StringBuffer delivery = new StringBuffer();
						StringBuffer delivery_id = new StringBuffer();
						while ( rs1.next() ) {
							delivery.append( mail.get( rs1.getInt( "eid" ) ) );
							delivery_id.append( rs1.getString( "eid" ) );
							delivery.append( "," );
							delivery_id.append( "," );
						}
						// Each eid adds one trailing comma to both buffers, so both are cut by one
						// character when any eid was found. Eids 0 and 5 give f4 "0,5", and f2
						// gets the two titles joined the same way.
						if ( delivery.length()!=0 ) {
							delivery.setLength( delivery.length()-1 );
							delivery_id.setLength( delivery_id.length()-1 );
						}

						row.setAttribute( "f1", rs.getString( "subject" ) );
						row.setAttribute( "f2", delivery.toString() );
						row.setAttribute( "f3", rs.getString( "text" ) );
						row.setAttribute( "f4", delivery_id.toString() );

					}
				}
			}
		}
    }
}
