/*
 * Builds the mailing list tree from mail_list by depth-first recursion, starting at the rows whose
 * up column is 0.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetEmailTree
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		Element tree = createElement( rootNode, "tree" );
		String table = "mail_list";
		addChilds( 0, tree, table );
	}

	void addChilds( int up, Element mainNode, String table )
		throws SQLException
	{
		String query = "SELECT id, title, flag, type FROM " + table + " WHERE up=? ORDER BY title";
		try ( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, up );
			try ( ResultSet rs = ps.executeQuery();  )
			{
				while ( rs.next() )
				{
					Element item = createElement( mainNode, "item" );
					item.setAttribute( "id", rs.getString( 1 ) );
					item.setAttribute( "title", rs.getString( 2 ) );
					item.setAttribute( "type", rs.getString( 4 ) );
					// Only rows with a non-zero type are descended into, and their id becomes the
					// next up value. A row with id 4 and type 1 gets child items from the rows
					// with up=4, ordered by title at each level.
					if ( rs.getInt( 4 ) != 0 )
						addChilds( rs.getInt( 1 ), item, table );
				}
			}
		}
	}
}
