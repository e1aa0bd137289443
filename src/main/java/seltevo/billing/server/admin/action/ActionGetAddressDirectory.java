/*
 * Returns one level of the address directory as item elements, chosen by the mode parameter's
 * address entity type code. doAction resolves the table name from the type, returns an empty
 * directory for an unknown code, and dispatches to one loader per level; street, area and quarter
 * lists may be narrowed by the city parameter, houses by area, street and quarter. For cities a
 * second table of rows with country data is also added under the root node.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;

public class ActionGetAddressDirectory
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element directory = createElement( rootNode, "directory" );

        int mode = getIntParameter( "mode", -1 );
        int cityId = getIntParameter( "city", -1 );

        // An unknown mode yields no table name, and the response keeps only an empty directory
        // element.
        String table = AddressEntityType.getAddressEntityTypeByCode( mode ).map(a -> a.getTableName() ).orElse( null );
        if( table == null )
        {
            return;
        }

        // Street and area loaders join this table to add the city title to each item.
        String cityTable = AddressEntityType.CITY.getTableName();

        if( mode == AddressEntityType.CITY.getCode() )
        {
            // The row table sits beside the directory under the root node, not inside it.
            Element tableEl = createElement(rootNode, "table");
            Element dataEl = createElement(tableEl, "data");
            loadCities( directory, dataEl, table );
        }
        else if( mode == AddressEntityType.STREET.getCode() )
        {
            loadStreets( directory, table, cityTable, cityId );
        }
        else if( mode == AddressEntityType.AREA.getCode() )
        {
            loadAreas( directory, table, cityTable, cityId );
        }
        else if( mode == AddressEntityType.QUARTER.getCode() )
        {
            // в особой конфигурации кварталы связаны с группами из register_group
            if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists( con, "register_group" ))
            {
                loadQuartersWithGroups( directory, table, cityId );
            }
            else
            {
                loadQuarters( directory, table, cityId );
            }
        }
        else if( mode == AddressEntityType.HOUSE.getCode() )
        {
            int areaId = getIntParameter( "area", -1 );
            int streetId = getIntParameter( "street", -1 );
            int quarterId = getIntParameter( "quarter", -1 );

            // Without a positive area, street or quarter id no houses are loaded, so the directory
            // stays empty.
            if( areaId > 0 || streetId > 0 || quarterId > 0 )
            {
                loadHouses( directory, areaId, streetId, quarterId );
            }
        }
    }

    private void loadCities( Element directory, Element dataEl, String table )
        throws Exception
    {
        // Row 0 is left out, and ordering is by the pos column first, then by title.
        String query = "SELECT city.id, city.title, city.pos, country.id, country.title FROM " + table + " AS city LEFT JOIN address_country AS country ON city.country_id=country.id WHERE city.id!=0 ORDER BY city.pos, city.title";

        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery())
        {
            while( rs.next() )
            {
                // Columns map to attributes out of order: f0 id, f1 pos, f2 title, f3 country
                // title, f4 country id; the LEFT JOIN keeps cities without a country.
                Element row = createElement(dataEl, "row");
                row.setAttribute("f0", rs.getString(1));
                row.setAttribute("f2", rs.getString(2));
                row.setAttribute("f1", rs.getString(3));
                row.setAttribute("f3", rs.getString(5));
                row.setAttribute("f4", rs.getString(4));

                Element item = createElement( directory, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
            }
        }
    }

    private void loadStreets( Element directory, String table, String cityTable, int cityId )
        throws Exception
    {
        String query = "SELECT a.id, a.title, a.p_index, a.cityid, b.title FROM " + table + " AS a LEFT JOIN " + cityTable + " AS b ON a.cityid=b.id WHERE a.id!=0 ";
        // A city id of -1 (absent) or 0 lists streets of every city.
        if( cityId > 0 )
        {
            query += " AND a.cityid=" + cityId;
        }
        query += " ORDER BY a.title";

        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( directory, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
                item.setAttribute( "index", rs.getString( 3 ) );
                item.setAttribute( "cityid", rs.getString( 4 ) );
                item.setAttribute( "city_name", rs.getString( 5 ) );
            }
        }
    }

    private void loadAreas( Element directory, String table, String cityTable, int cityId )
        throws Exception
    {
        // Same shape as the street query, without the postal index column.
        String query = "SELECT a.id, a.title, a.cityid, b.title FROM " + table + " AS a LEFT JOIN " + cityTable + " AS b ON a.cityid=b.id WHERE a.id!=0 ";
        if( cityId > 0 )
        {
            query += " AND a.cityid=" + cityId;
        }
        query += " ORDER BY a.title";

        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( directory, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
                item.setAttribute( "cityid", rs.getString( 3 ) );
                item.setAttribute( "city_name", rs.getString( 4 ) );
            }
        }
    }

    private void loadQuartersWithGroups( Element directory, String table, int cityId )
        throws Exception
    {
        // The LEFT JOIN keeps quarters without a group; getInt below turns a null gid or cityid
        // into "0".
        String query = "SELECT quarter.id, quarter.title, quarter.gid,quarter.cityid, gr.title as group_title FROM " + table + " as quarter LEFT JOIN register_group as gr ON quarter.gid=gr.id WHERE quarter.id!=0 ";
        if( cityId > 0 )
        {
            query += " AND cityid=" + cityId;
        }
        query += " ORDER BY title";

        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( directory, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
                item.setAttribute( "gid", String.valueOf( rs.getInt( 3 ) ) );
                item.setAttribute( "cityid", String.valueOf( rs.getInt( 4 ) ) );
                item.setAttribute( "group_title", rs.getString( 5 ) );
            }
        }
    }

    private void loadQuarters( Element directory, String table, int cityId )
        throws Exception
    {
        // This query adds a WHERE only for a positive city id and has no id!=0 condition.
        String query = "SELECT id, title, cityid FROM " + table;
        if( cityId > 0 )
        {
            query += " WHERE cityid=" + cityId;
        }
        query += " ORDER BY title";

        try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( directory, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
                item.setAttribute( "cityid", String.valueOf( rs.getInt( 3 ) ) );
            }
        }
    }

    private void loadHouses( Element directory, int areaId, int streetId, int quarterId )
        throws Exception
    {
        // "WHERE true" lets every optional condition begin with AND. Placeholders are added in the
        // order area, street, quarter, and the binding below follows the same order with a running
        // index: with only street 7 and quarter 3 given, the text holds two placeholders bound as
        // 1=7 and 2=3.
        String query = "SELECT h.id, concat( h.house, h.frac ) FROM address_house AS h WHERE true" + (areaId > 0 ? " AND h.areaid=?" : "") + (streetId > 0 ? " AND h.street_id=?" : "") + (quarterId > 0 ? " AND h.quarterid=?" : "") + " ORDER BY h.house, h.frac";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            if( areaId > 0 )
            {
                ps.setInt( index++, areaId );
            }
            if( streetId > 0 )
            {
                ps.setInt( index++, streetId );
            }
            if( quarterId > 0 )
            {
                ps.setInt( index++, quarterId );
            }

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // The title is the house number followed directly by its fraction, so 12 and
                    // "a" give "12a".
                    Element item = createElement( directory, "item" );
                    item.setAttribute( "id", rs.getString( 1 ) );
                    item.setAttribute( "title", rs.getString( 2 ) );
                }
            }
        }
    }
}
