/*
 * Lists the rows of user_module_action under an actions element, optionally only those of the
 * module given in the mod parameter, sorted by description; each item carries id, module, action,
 * description and a combined title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

/** 
* Действия в модулях
*/
public class ActionModuleAct
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		String mod = getParameter( "mod" );
		
		Element actions = createElement( rootNode, "actions" );
		
		loadActions(actions, mod);
	}
	
	private void loadActions(Element actions, String mod)
		throws Exception
	{
		// Without mod the WHERE clause and its parameter are both left out, so all rows are
		// listed.
		final String query = "SELECT id, description, module, action" +
			" FROM user_module_action " +
			(mod==null ?"":"WHERE module=? ") +
			"ORDER BY description";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( mod != null )
				ps.setString( 1, mod );
				
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					Element element = createElement( actions, "item" );
					element.setAttribute( "id", rs.getString( 1 ) );
					// Title joins module and action: module m with action a gives "m + a".
					element.setAttribute( "title", rs.getString( 3 ) + " + " + rs.getString( 4 ) );
					element.setAttribute( "mod", rs.getString( 3 ) );
					element.setAttribute( "act", rs.getString( 4 ) );
					element.setAttribute( "des", rs.getString( 2 ) );
				}
			}
		}
	}
}
