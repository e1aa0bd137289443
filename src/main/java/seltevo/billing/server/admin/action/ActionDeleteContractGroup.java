/*
 * Removes one or more contract groups, given as the "groups" request parameter, by clearing the
 * matching bit in the gr bitmask of every contract.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Удаление группы.
 *
 */
@Deprecated
public class ActionDeleteContractGroup
    extends ActionBase
{

    /**
     * Удаление группы.
     *
     */
    @Override
    public void doAction() throws Exception
    {
        String groups = getParameter( "groups" );

        // An empty or missing list is rejected before any update runs.
        if( Utils.isEmptyString( groups ) )
            throw new BGIllegalArgumentException();

        deleteGroups(groups);
    }

    private void deleteGroups( String groups ) throws Exception
    {
        {
        	 // XOR flips bit n, so the WHERE clause limits it to rows where the bit is set and the
        	 // flip can only clear it. Example: gr=13 (binary 1101) and group 2 give mask 4,
        	 // 13&4=4 so the row matches, and 13^4=9.
        	 String query = "UPDATE contract SET gr=gr^(1<<?) WHERE (gr&(1<<?))>0";
             try( PreparedStatement ps = con.prepareStatement( query ) )
             {
                 // One prepared statement is reused, with both placeholders rebound for each group
                 // number.
                 for( Integer gr : Utils.toIntegerList( groups ) )
                 {
                	 ps.setInt( 1, gr );
                	 ps.setInt( 2, gr );
                	 ps.executeUpdate();
                 }
             }
        }
    }
}
