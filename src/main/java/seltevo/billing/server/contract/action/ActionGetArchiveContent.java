/*
 * Returns the text of one named file from a contract archive folder, split into lines under an
 * archive element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import org.w3c.dom.Element;

public class ActionGetArchiveContent
	extends ActionBase
{
	@Override
	public void doAction()
	    throws Exception
    {
		String file = getParameter( "file" );
   		String folder = getParameter( "folder" );

    	// Nothing is written when file or folder is missing or empty. The try-with-resources
    	// closes the ContractRemover after reading.
    	if( file != null && folder!=null && file.length() > 0 && folder.length()>0 )
        {
    		try ( ContractRemover contractRemover = new ContractRemover( con, folder ) )
    		{
    			String archive = contractRemover.getArchiveContent( file );
    			Element archiveEl = createElement( rootNode, "archive" );
    			stringToLines( archiveEl, archive );
        	}
        }
	}
}
