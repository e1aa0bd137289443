/*
 * Loads one rule from contract_delete_money by its "tcid" id. Each matching row becomes a
 * "service" child of a "rule" element, carrying id, name, both dates, time, gr, comment and money
 * as attributes. A missing or negative tcid leaves the reply untouched.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;

public class ActionCopyRuleMoney
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int tcid = getIntParameter( "tcid", -1 );

        if( tcid > -1 )
        {
            // The rule element is added before the query, so an unknown id still yields an empty
            // rule.
            Element rule = createElement( rootNode, "rule" );
            String query = "SELECT id, name, date1, date2, time, gr, "
                           + "comment, money FROM contract_delete_money WHERE id=?";

            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, tcid );

                try( ResultSet rs = ps.executeQuery() )
                {
                    // Columns are read by position, so each index has to match the column order in
                    // the SELECT above; reordering that list shifts every attribute.
                    while( rs.next() )
                    {
                        Element service = createElement( rule, "service" );
                        service.setAttribute( "id", rs.getString( 1 ) );
                        service.setAttribute( "name", rs.getString( 2 ) );
                        // Dates go through formatDate, while time, gr and money are passed on as
                        // raw strings.
                        service.setAttribute( "date1", TimeUtils.formatDate( rs.getDate( 3 ) ) );
                        service.setAttribute( "date2", TimeUtils.formatDate( rs.getDate( 4 ) ) );
                        service.setAttribute( "time", rs.getString( 5 ) );
                        service.setAttribute( "gr", rs.getString( 6 ) );
                        service.setAttribute( "comment", rs.getString( 7 ) );
                        service.setAttribute( "money", rs.getString( 8 ) );
                    }
                }
            }
        }
    }
}
