/*
 * Returns the street list for one city, or every street when the city parameter is 0 or absent,
 * with a placeholder item of id 0 at the top.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;

import org.w3c.dom.Element;

public class ActionGetStreetsByCity
	extends ActionBase
{
	@Override
	public void doAction()
	    throws Exception
    {
		int city = getIntParameter( "city", 0 );

		Element item = createElement( null, "item" );
		item.setAttribute( "id", "0" );
		item.setAttribute( "title", "-----------" );

		String query = city == 0 ? "SELECT id, title FROM address_street ORDER BY title" :
			"SELECT id, title FROM address_street WHERE cityid=? ORDER BY title";

		Element streets;
		if ( city  == 0 )
		{
			streets = buildListItem( query, "streets" );
		}
		else
		{
			try ( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, city );
				streets = buildListItem( ps, "streets" );
			}
		}

		// When buildListItem returns null, nothing is added. Otherwise the placeholder goes before
		// the first street, or alone into an empty list.
		if ( streets == null )
			return;

		if ( streets.hasChildNodes() )
			streets.insertBefore( item, streets.getFirstChild() );
		else
			streets.appendChild( item );
    }
}
