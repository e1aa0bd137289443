/*
 * Base class for the directory actions, holding the mapping from a numeric mode to a table name
 * and two helpers. Both helpers build XML from "address."-prefixed setup keys. getComboBoxValue
 * lists the configured parameter keys with their titles, and getTableValueI joins these keys with
 * the stored values that ParameterDao returns.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

public abstract class ActionDirectoryBase
    extends ActionBase
{
	
    /**
     * Modes 0, 1, 9, 11 and 15 have fixed tables, and 1 and 9 share one. Any other mode is looked
     * up as an AddressEntityType code, and null is returned when no type matches; callers treat
     * null as nothing to do.
     */
    protected String getTable( int mode )
    {
        String table = null;
        switch( mode )
        {
            case 0:
                table = "contract_charge_types";
                break;
            case 1:
            case 9:
                table = "contract_payment_types";
                break;
            case 11:
                table = "contract_parameter_type_4_directory";
                break;
            case 15:
                table = "script";
                break;
            default:
                table = AddressEntityType.getAddressEntityTypeByCode( mode )
			            	.map( entityType -> entityType.getTableName() )
			                .orElse( null );
        }
        return table;
    }

    protected void getComboBoxValue( String paramString, String tableId, int id, Element data )
    {
        // Example: paramString "street" reads the key list from "address.street", and the title of
        // key "x" from "address.street.x.title".
        paramString = "address."+paramString;
        List<String> paramList = Utils.toList(setup.get( paramString, null ));

        Element params = createElement( data, "params" );
        for( String param : paramList )
        {
            Element item = createElement( params, "item" );
            // A key with no configured title gets a null title.
            String titleParam = setup.get( paramString + "." + param + ".title", null );
            item.setAttribute( "id", param );
            item.setAttribute( "title", titleParam );
        }
    }

    /**
     * The rootNode parameter shadows the inherited field, so the table is built under whatever
     * element the caller passes in.
     */
    protected void getTableValueI( String paramString, String tableId, int id, Element rootNode )
    {
        paramString = "address."+paramString;
        List<String> paramList = Utils.toList(setup.get( paramString, null ));

        // Stored values for the address record with this table id and id, keyed by parameter key.
        Map<String,String>  paramMap =      new ParameterDao( con ).
        									getAddressParams( tableId, id );

        Element tableEl = createElement( rootNode, "table" );
        Element dataEl = createElement( tableEl,  "data"  );
        for( String param : paramList )
        {
            // Only keys that are listed in the setup and have a stored value produce a row; stored
            // values for keys that are not configured are left out.
            if( paramMap.get( param ) != null )
            {
                Element row = createElement( dataEl, "row" );
                row.setAttribute( "id", param );
                row.setAttribute( "title", setup.get( paramString + "." + param + ".title", null ) );
                row.setAttribute( "value", paramMap.get( param ) );
                row.setAttribute( "type", setup.get( paramString + "." + param + ".type", null ) );
            }
        }
    }
}
