/*
 * Reads, writes and re-titles address attribute values: a house reference plus flat, room, pod,
 * floor, comment, a formatted address and its format key. The house, title and format-key column
 * names come from the support, so one DAO serves both the base and contract layouts; the other
 * five names are fixed. onUpdate keeps stored titles current after an address directory element
 * changes: it finds every row pointing at an affected house and rewrites its title.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Адреса: дом справочника с квартирой, комнатой, подъездом, этажом и собранным по формату адресом
 * (столбец {@link EntityAttrDaoSupport#addressTitleName()}).
 */
public class EntityAttrAddressDao
    extends EntityAttrValueDao<EntityAttrAddress>
{
    final String addressHouseIdName;
    private final String titleName;
    private final String formatKeyName;

    public EntityAttrAddressDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        super( con, support, table );
        this.addressHouseIdName = support.addressHouseIdName();
        this.titleName = support.addressTitleName();
        this.formatKeyName = support.addressFormatKeyName();
    }

    @Override
    protected String[] valueColumns()
    {
        // The order must match setValues, which binds these eight values in the same order
        // starting from the given index.
        return new String[] { addressHouseIdName, "flat", "room", "pod", "floor", "comment", titleName, formatKeyName };
    }

    @Override
    protected void setValues( PreparedStatement ps, int index, EntityAttrAddress attr )
        throws SQLException
    {
        // Post-increment moves one parameter per value; starting at 3, the house id goes to 3 and
        // the format key to 10.
        ps.setInt( index++, attr.getHouseId() );
        ps.setString( index++, attr.getFlat() );
        ps.setString( index++, attr.getRoom() );
        ps.setInt( index++, attr.getPod() );
        ps.setInt( index++, attr.getFloor() );
        ps.setString( index++, attr.getComment() );
        ps.setString( index++, attr.getTitle() );
        ps.setString( index++, attr.getFormatKey() );
    }

    @Override
    protected EntityAttrAddress getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // Columns are read by name, so this also works with the SELECT * in onUpdate.
        return new EntityAttrAddress( entityId, entitySpecAttrId )
            .setHouseId( rs.getInt( addressHouseIdName ) )
            .setFlat( rs.getString( "flat" ) )
            .setRoom( rs.getString( "room" ) )
            .setPod( rs.getInt( "pod" ) )
            .setFloor( rs.getInt( "floor" ) )
            .setComment( rs.getString( "comment" ) )
            .setTitle( rs.getString( titleName ) )
            .setFormatKey( rs.getString( formatKeyName ) );
    }

    /**
     * Пересобирает адреса (title) у значений, чьи дома относятся к изменённому элементу справочника.
     *
     * @param clazz класс элемента: City, Street, Area, Quarter или House.
     * @param id id элемента.
     */
    public void onUpdate( ServerContext context, Class<?> clazz, int id )
        throws SQLException, BGException
    {
        // Holds the IN list of affected house ids; every branch leaves exactly one placeholder,
        // which is bound to id below.
        String houses;
        if( clazz == House.class )
        {
            // For a house, the IN list is just the bound id itself.
            houses = "?";
        }
        else if( clazz == Street.class )
        {
            houses = "SELECT id FROM address_house WHERE street_id=?";
        }
        else if( clazz == Area.class )
        {
            houses = "SELECT id FROM address_house WHERE areaid=?";
        }
        else if( clazz == Quarter.class )
        {
            houses = "SELECT id FROM address_house WHERE quarterid=?";
        }
        else if( clazz == City.class )
        {
            // The query has no city column on houses, so it reaches the city through each house's
            // street.
            houses = "SELECT h.id FROM address_house AS h INNER JOIN address_street AS s ON s.id=h.street_id WHERE s.cityid=?";
        }
        else
        {
            // Other directory classes do not affect stored addresses; nothing is read or written.
            return;
        }

        List<EntityAttrAddress> list = new ArrayList<>();
        // With the base layout and a street this becomes WHERE houseId IN (SELECT id FROM
        // address_house WHERE street_id=?).
        String query = "SELECT * FROM " + table + " WHERE " + addressHouseIdName + " IN (" + houses + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // Entity and attribute ids come from the support's column names, which the
                    // UPDATE below uses as its key.
                    list.add( getFromRS( rs, rs.getInt( support.idName() ), rs.getInt( support.typeName() ) ) );
                }
            }
        }
        // Returns early, so no AddressUtils or HouseDao is created when no value refers to an
        // affected house.
        if( list.isEmpty() )
        {
            return;
        }

        AddressUtils addressUtils = new AddressUtils( context );
        HouseDao houseDao = new HouseDao( con );
        // Only the title column is rewritten; the house id, format key and other fields stay as
        // stored.
        String update = "UPDATE " + table + " SET " + titleName + "=? WHERE " + support.idName() + "=? AND " + support.typeName() + "=?";
        try( PreparedStatement ps = con.prepareStatement( update ) )
        {
            for( EntityAttrAddress attr : list )
            {
                // Each row fetches its house with current directory data, and AddressUtils builds
                // the new title from it and the value. No commit is issued here.
                House house = houseDao.get( attr.getHouseId() );
                ps.setString( 1, addressUtils.getAddress( context.getSetup(), house, attr ) );
                ps.setInt( 2, attr.getEntityId() );
                ps.setInt( 3, attr.getEntitySpecAttrId() );
                ps.executeUpdate();
            }
        }
    }
}
