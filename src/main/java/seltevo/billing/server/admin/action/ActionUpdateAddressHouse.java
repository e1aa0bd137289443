/*
 * Creates or edits an address house after rejecting a duplicate of street, number and fraction.
 * doAction first splits an optional combined houseAndFrac value into number and fraction, which
 * serve only as defaults for the explicit house and frac parameters. It then checks for a
 * duplicate with getHouseId, builds a House bean and saves it through HouseDao. New houses report
 * their id back in an address element; existing ones go through AddressUtils.onUpdateHouse.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class ActionUpdateAddressHouse
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws Exception
    {
        //для входящего параметра houseAndFrac
        int houseNumber = -1;
        String houseFrac = "";
        // Without houseAndFrac, houseNumber stays -1, so a request that also lacks house fails the
        // validation below.
        String houseAndFrac = getParameter( "houseAndFrac", null );
        if (houseAndFrac != null)
        {
            StringBuilder str = new StringBuilder();
            // Leading digits form the number and everything from the first non-digit on is the
            // fraction: "12/3" gives 12 and "/3", "7a" gives 7 and "a", while "a7" gives 0 because
            // the empty digit string parses to the default.
            for (int i = 0; i < houseAndFrac.length(); i++)
            {
                char ch = houseAndFrac.charAt( i );
                if (!Character.isDigit( ch ))
                {
                    houseFrac = houseAndFrac.substring( i );
                    break;
                }
                else
                {
                    str.append( ch );
                }
            }

            houseNumber = Utils.parseInt( str.toString(), 0 );
        }

        String id = getParameter("id");
        int streetId = getIntParameter("streetid", -1);
        int areaId = getIntParameter("areaid", -1);
        int quarterId = getIntParameter("quarterid", -1);
        // Explicit house and frac parameters override the values parsed from houseAndFrac.
        int house = getIntParameter("house", houseNumber);
        String boxIndex = getParameter("box_index", "");
        int amount = getIntParameter("amount", 0);
        String frac = getParameter("frac", houseFrac);

        String comment = getParameter("comment", "");
        
        int houseId;

        // id, street and house number must all be present; amount defaults to 0, so only an
        // explicit -1 rejects it.
        if(id != null && streetId != -1 && house != -1 && amount != -1){
            houseId = getHouseId(streetId, house, frac);
            // A match under another id is a duplicate; a match with the same id is the house being
            // edited and passes.
            if (houseId > 0 && Utils.parseInt(id) != houseId){
                throw new BGMessageException("Дом уже имеется");
            }
        } else {
            throw new BGIllegalArgumentException();
        }

        House addressHouse = new House()
            .setId(Utils.parseInt(id, -1))
            .setAreaId(areaId)
            .setQuarterId(quarterId)
            .setStreetId(streetId)
            .setHouse(house)
            .setFrac(frac)
            .setPostIndex(boxIndex)
            .setAmount(amount)
            .setComment(comment);

        try (HouseDao houseDao = new HouseDao(con)) {
            // Captured before update so the branch below depends on the incoming id, not on
            // anything update sets on the bean.
            boolean isNew = addressHouse.getId() <= 0;
            houseDao.update(addressHouse);
            // For a new house the generated id is returned to the client in "hid"; only
            // existing houses trigger onUpdateHouse.
            if (isNew) {
                Element ael = createElement(rootNode, "address");
                ael.setAttribute("hid", String.valueOf(addressHouse.getId()));
            } else {
                AddressUtils.onUpdateHouse(setup, addressHouse.getId());
            }
        }
    }

    /**
     * Returns the id of the first house with this street, number and fraction, or 0 when none
     * exists.
     */
    private int getHouseId(int streetid, int house, String frac)
        throws SQLException
    {
        int index = 1;
        int houseId = 0;

        String query = "SELECT id FROM address_house WHERE street_id=? AND house=?";       

        // A fraction starting with a slash also matches the same text without it, so "/3" finds a
        // stored "3" too; the binds below follow the same branch.
        if (frac.startsWith("/"))
        {            	
            query += " AND ( frac=? OR frac=? )";
        }
        else
        {            	
            query += " AND frac=? ";           
        }
        
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( index++, streetid );
            ps.setInt( index++, house );     
            ps.setString( index++, frac );
            if (frac.startsWith("/"))
            {
                ps.setString(index++, frac.substring(1) );
            }        
            
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                    houseId = rs.getInt( 1 );
            }
        }
        
        return houseId;
    }
}
