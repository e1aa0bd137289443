/*
 * Returns the tags of one module as id and title items, read from a table whose name is built from
 * the module id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
* Получение данных для модуля Гор телефония
*/
public class ActionModuleTags
	extends ActionBase
{
	@Override
	public void doAction()
	    throws Exception
    {
		int moduleId = getIntParameter( "mid", -1 );

    	rootNode.appendChild( getListTags( moduleId ) );
    }

	/**
	 * Получить список тегов модуля
	 */
	protected Element getListTags( int moduleId )
    	throws SQLException
	{
		Element tags = createElement( null, "tags" );
		// The table name carries the module id, so mid 3 reads gorod_tag_3. The first two columns
		// of SELECT * are taken as id and title, so the list depends on that column order.
		String query = "SELECT * FROM gorod_tag_" + moduleId + " ORDER BY title";

		try( PreparedStatement ps = con.prepareStatement( query );  ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
				addListItem( tags, rs.getString( 1 ), rs.getString( 2 ) );
		}
		return tags;
	}
}
