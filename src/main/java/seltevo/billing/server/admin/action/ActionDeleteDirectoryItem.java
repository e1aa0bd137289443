/*
 * Deletes one directory item chosen by "id" and "mode". Mode 3 stands for contract parameter
 * groups: these are deleted through ContractParameterGroupNameDao only when no contract or pattern
 * uses them. Every other mode is turned into a table name by ActionDirectoryBase.getTable, and the
 * row with that id is deleted from it.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.PreparedStatement;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;

public class ActionDeleteDirectoryItem
	extends ActionDirectoryBase
{

    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );

        if( id < 0 )
            throw new BGIllegalArgumentException();

        int mode = getIntParameter( "mode", -1 );
        // Mode 3 is handled here and never reaches getTable.
        if(mode == 3)//группы параметров договора
		{
        	ContractManager contractManager = new ContractManager( con );
        	// Both maps give the number of users per group id; a group that is absent from a map,
        	// or mapped to 0, does not block the delete.
        	Map<Integer, Integer> contractMap = contractManager.getContractParameterGroupCountMap();

        	ContractPatternDao contractPatternDao = new ContractPatternDao( con );
        	Map<Integer, Integer> patternMap = contractPatternDao.getPatternParameterGroupCountMap();
        	
        	if( contractMap.containsKey( id ) && contractMap.get( id ) > 0 )
        		throw new BGMessageException("Удаление не возможно, группа используется в договорах ("+String.valueOf( contractMap.get( id ) )+")");

        	if( patternMap.containsKey( id ) && patternMap.get( id ) > 0 )
        		throw new BGMessageException("Удаление не возможно, группа используется в шаблонах ("+String.valueOf( patternMap.get( id ) )+")");

        	new ContractParameterGroupNameDao( con ).delete( id );
		}
        else
        {
        	String table = getTable( mode );
        	// A mode that getTable does not map yields null, and the request then ends without
        	// deleting anything and without an error.
        	if( table != null )
        		deleteDirectoryItem( id, table );
        }
    }

    private void deleteDirectoryItem( int id, String table ) throws Exception
    {
        // The table name comes only from getTable, because it is concatenated into the SQL text
        // while the id is bound as a parameter.
        String query = "DELETE FROM " + table + " WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }
}
