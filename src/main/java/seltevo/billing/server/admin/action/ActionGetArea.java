/*
 * Looks up one house by street, house number and fraction and copies its area, quarter, box index
 * and id onto the address element. doAction takes the number and fraction either from separate
 * parameters or by splitting a combined string, and getArea runs the query only when both street
 * and house are known. The canCreate attribute is set from setup in every case.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionGetArea
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element address = createElement( rootNode, "address" );

        int streetid = getIntParameter( "streetid", -1 );

        int houseNumber = -1;
        String houseFrac = null;
        String houseAndFrac = getParameter( "houseAndFrac", null );
        // Leading digits become the number and everything from the first non-digit on becomes the
        // fraction: "12a" gives 12 and "a", "12/3" gives 12 and "/3", "12" gives 12 with a null
        // fraction.
        if( houseAndFrac != null )
        {
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < houseAndFrac.length(); i++ )
            {
                char ch = houseAndFrac.charAt( i );
                if( !Character.isDigit( ch ) )
                {
                    houseFrac = houseAndFrac.substring( i );
                    break;
                }
                sb.append( ch );
            }
            houseNumber = Utils.parseInt( sb.toString(), 0 );
        }
        // Values split from houseAndFrac are only defaults, so explicit house and frac parameters
        // take precedence.
        int house = getIntParameter( "house", houseNumber );
        String frac = getParameter( "frac", houseFrac );

        if( streetid != -1 && house != -1 )
        {
            getArea( address, streetid, house, frac );
        }

        address.setAttribute( "canCreate", setup.get( "address.create", null ) );
    }

    private void getArea( Element address, int streetid, int house, String frac )
        throws Exception
    {
        String query = "SELECT t1.id, t3.title AS area, t2.title AS quarter, t1.box_index FROM address_house AS t1 " + "LEFT JOIN address_quarter AS t2 ON t1.quarterid=t2.id " + "LEFT JOIN address_area AS t3 ON t1.areaid=t3.id "
            + "WHERE t1.street_id=? AND t1.house=? ";

        // A null fraction matches houses whose frac is null or empty; otherwise it must match
        // exactly.
        if( frac != null )
        {
            query += " AND t1.frac=?";
        }
        else
        {
            query += " AND ( t1.frac is null OR t1.frac='' )";
        }

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, streetid );
            ps.setInt( 2, house );

            if( frac != null )
            {
                ps.setString( 3, frac );
            }

            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first matching house is used; with none the element gets no address
                // attributes.
                if( rs.next() )
                {
                    String temp = rs.getString( "area" );
                    // The raw value, possibly null, goes to areaValue, while area gets a
                    // placeholder text for display; quarter is handled the same way.
                    address.setAttribute( "areaValue", temp );
                    if( temp == null )
                    {
                        temp = "Не указано";
                    }
                    address.setAttribute( "area", temp );

                    temp = rs.getString( "quarter" );
                    address.setAttribute( "quarterValue", temp );
                    if( temp == null )
                    {
                        temp = "Не указано";
                    }
                    address.setAttribute( "quarter", temp );

                    address.setAttribute( "box_index", rs.getString( "box_index" ) );

                    address.setAttribute( "hid", rs.getString( "id" ) );
                }
            }
        }
    }
}
