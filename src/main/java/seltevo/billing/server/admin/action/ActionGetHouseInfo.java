/*
 * Reads one house by houseid and writes its address details as a single row of a table element. It
 * then adds the extra address parameters listed in setup that have a value for this house. When
 * pid is positive, it passes an AddressStruct to getFormatAddressTable. That struct is built from
 * the house plus the optional flat, room, pod and floor request values. If the house is not found,
 * the table stays empty and an empty AddressStruct is formatted instead.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;

public class ActionGetHouseInfo extends ActionBase
{
    @Override
	public void doAction() throws SQLException, BGException
    {
        // houseid defaults to 0 and pid to -1. With the default pid, the formatting step at the
        // end is skipped.
        int houseid = getIntParameter( "houseid", 0 );
        int pid = getIntParameter( "pid", -1 );

        String flat = getParameter( "flat", null );
        String room = getParameter( "room", null );
        String pod = getParameter( "pod", null );
        String floor = getParameter( "floor", null );
        boolean isObject = getBooleanParameter( "isObject", false );

        // Stays null unless the house lookup succeeds. The call at the end substitutes an empty
        // AddressStruct in that case.
        AddressStruct addressStruct = null;

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        // try-with-resources closes the DAO when this block ends. The parameter lookup below
        // creates its own ParameterDao on the same connection.
        try(HouseDao houseDao = new HouseDao( con ))
        {
            House house = houseDao.get( houseid );

            // With no house, no row is written, but extraParams and the address formatting still
            // run.
            if( house != null )
            {
                Element row = createElement( data, "row" );
                row.setAttribute( "f0", "" + houseid );
                row.setAttribute( "f1", house.getPostIndex() );
                row.setAttribute( "f2", house.optCity().map(IdTitle::getTitle).orElse( "" ) );
                // Area and quarter fall back to a fixed placeholder text when absent, while city
                // and street fall back to an empty string.
                row.setAttribute( "f3", house.optArea().map(IdTitle::getTitle).orElse( "Не указан" ) );
                row.setAttribute( "f4", house.optQuarter().map(IdTitle::getTitle).orElse( "Не указан" ) );
                row.setAttribute( "f5", house.optStreet().map(IdTitle::getTitle).orElse( "" ) );

                int houseNumber = house.getHouse();

                // A house number of 0 or less is left out, leaving only the fraction. For example,
                // house 12 with frac "a" gives "12a", and house 0 with frac "/1" gives "/1". No f8
                // column is written.
                row.setAttribute( "f6", ( houseNumber > 0 ? ""+houseNumber : "" ) + house.getFrac() );
                row.setAttribute( "f7", ""+house.getAmount() );
                row.setAttribute( "f9", house.getComment() );
                // f10 to f13 hold the numeric ids of city, area, quarter and street, matching the
                // titles in f2, f3, f4 and f5.
                row.setAttribute( "f10", String.valueOf( house.getCity().getId() ) );
                row.setAttribute( "f11", String.valueOf( house.getArea().getId() ) );
                row.setAttribute( "f12", String.valueOf( house.getQuarter().getId() ) );
                row.setAttribute( "f13", String.valueOf( house.getStreet().getId() ) );

                // Unlike the display row, missing country, city, area and quarter become null
                // here, and only street falls back to "". The house number is converted
                // unconditionally, so 0 becomes "0" rather than being omitted as in f6. Flat,
                // room, pod and floor are kept only when non-empty.
                addressStruct = new AddressStruct()
                                    .setIndex( house.getPostIndex() )
                                    .setCountry( house.optCountry().map(IdTitle::getTitle).orElse( null ) )
                                    .setCity( house.optCity().map(IdTitle::getTitle).orElse( null ) )
                                    .setArea( house.optArea().map(IdTitle::getTitle).orElse( null ) )
                                    .setQuarter( house.optQuarter().map(IdTitle::getTitle).orElse( null ) )
                                    .setStreet( house.optStreet().map(IdTitle::getTitle).orElse( "" ))
                                    .setHouse( String.valueOf( house.getHouse() ) )
                                    .setFrac( house.getFrac() )
                                    .setFlat( Utils.notEmptyString( flat ) ? String.valueOf( flat ) : null )
                                    .setRoom( Utils.notEmptyString( room ) ? String.valueOf( room ) : null )
                                    .setPod( Utils.notEmptyString( pod ) ? String.valueOf( pod ) : null )
                                    .setFloor( Utils.notEmptyString( floor ) ? String.valueOf( floor ) : null )
                                    .setComment( house.getComment() );
            }
        }

        // The setup key holds a list of parameter ids. Each id's title is read from the key
        // "address.house.<id>.title".
        String paramString = "address.house";
        List<String> paramList = Utils.toList( setup.get( paramString, null ) );
        // Values of this house's address parameters, keyed by parameter id.
        Map<String, String> paramMap = new ParameterDao( con ).getAddressParams( "address_house", houseid );

        Element extraParams = createElement( rootNode, "extraParams" );

        for( String paramId : paramList )
        {
            // Only ids with a value for this house produce a param element. The output order
            // follows the setup list, not the map.
            if( paramMap.get( paramId ) != null )
            {
                Element param = createElement( extraParams, "param" );
                param.setAttribute( "param_id", paramId );
                param.setAttribute( "param_title", setup.get( paramString + "." + paramId + ".title", null ) );
                param.setAttribute( "param_value", paramMap.get( paramId ) );
            }
        }

        // библиотека отображения адреса по шаблону
        if( pid > 0 )
        {
            getFormatAddressTable( ( addressStruct != null ? addressStruct : new AddressStruct() ), pid, null, isObject );
        }
    }
}
