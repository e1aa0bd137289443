/*
 * Lists, for the list parameter pid, each contract's custom value from contract_parameter_type_7
 * rows with val below 1, as rows under table/data carrying contract id, title and custom value. A
 * pid of 0 or more is required; -1, the default, yields no table at all.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionGetCustomListValue
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int pid = getIntParameter( "pid", -1 );
        if( pid > -1 )
        {
            Element table = createElement( rootNode, "table" );
            Element data = createElement( table, "data" );

            loadCustomListValue( data, pid );
        }
    }

    private void loadCustomListValue( Element data, int pid )
        throws Exception
    {
        // The LEFT JOIN keeps values whose contract row is missing, leaving the title column null;
        // getInt below gives "0" for a null cid.
        String query = "SELECT cid, custom_value, pid, c.title FROM contract_parameter_type_7 LEFT JOIN contract AS c ON cid=c.id WHERE pid=? AND val<1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, pid );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Element row = createElement( data, "row" );
                    row.setAttribute( "contract_id", String.valueOf( rs.getInt( 1 ) ) );
                    row.setAttribute( "contract_title", rs.getString( 4 ) );
                    row.setAttribute( "custom_value", rs.getString( 2 ) );
                }
            }
        }
    }
}
