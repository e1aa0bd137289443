/*
 * Returns a module's services, chosen by the treeMode parameter: either as a tree through
 * treeServices, or as a flat id and title list under a services element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Получение списка услуг модуля
 */
public class ActionModuleServices
	extends ActionBase
{
	@Override
	public void doAction()
	    throws Exception
    {
		// mid defaults to -1. In list mode that value is bound into the query as it is, so rows
		// come back only for services stored with mid -1.
		int moduleId = getIntParameter( "mid", -1 );
        boolean treeMode = getBooleanParameter( "treeMode", false );

        if( treeMode )
        {
        	int onlyUsing = getIntParameter( "onlyUsing", 0 );
            treeServices( moduleId, onlyUsing );
        }
        else
        	rootNode.appendChild( getListServicesFromModule( moduleId ) );
    }

	/**
	 * Получить список подключаемых сервисов модуля
	 */
	protected Element getListServicesFromModule( int moduleId )
    	throws SQLException
	{
		// XML для ответа
		Element services = createElement( null, "services" );

		// Ordering by title sets the list order. The detached services element is returned to
		// doAction, which appends it to rootNode.
		String query = "SELECT id, title FROM service WHERE mid=? ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, moduleId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while(rs.next())
                    addListItem( services, rs.getString( 1 ), rs.getString( 2 ) );
			}
		}
		return services;
	}
}
