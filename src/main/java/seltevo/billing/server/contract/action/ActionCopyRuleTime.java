/*
 * Loads one rule from contract_delete_time by its "tcid" id. Each matching row is written as a
 * "service" element under "rule", with id, name, both dates, time, gr and comment as attributes. A
 * missing or negative tcid writes nothing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

public class ActionCopyRuleTime
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int tcid = getIntParameter( "tcid", -1 );

        if( tcid > -1 )
        {
            // Created before the query runs, so a tcid with no row still produces an empty rule
            // element.
            Element rule = createElement( rootNode, "rule" );
            String query
                = "SELECT id, name, date1, date2, time, gr, comment FROM contract_delete_time WHERE id=?";

            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, tcid );

                try( ResultSet rs = ps.executeQuery() )
                {
                    // Attributes are taken by column positions 1 to 7 in SELECT order; changing
                    // that column list means changing these indexes too.
                    while( rs.next() )
                    {
                        Element service = createElement( rule, "service" );
                        service.setAttribute( "id", rs.getString( 1 ) );
                        service.setAttribute( "name", rs.getString( 2 ) );
                        service.setAttribute( "date1", TimeUtils.formatDate( rs.getDate( 3 ) ) );
                        service.setAttribute( "date2", TimeUtils.formatDate( rs.getDate( 4 ) ) );
                        service.setAttribute( "time", rs.getString( 5 ) );
                        service.setAttribute( "gr", rs.getString( 6 ) );
                        service.setAttribute( "comment", rs.getString( 7 ) );
                    }
                }
            }
        }
    }
}
