/*
 * Reads and writes tariff option groups in the tariff_option_group table, keyed by string ids.
 * list sorts by group_title, while get and delete each match a single id.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.TariffOptionGroup;
import ru.seltevo.common.Utils;

public class TariffOptionGroupDao
        extends AbstractDao<TariffOptionGroup>
{
    public TariffOptionGroupDao(Connection con )
    {
        super(con, "tariff_option_group");
    }

    public List<TariffOptionGroup> list()
            throws SQLException
    {
        return list(null, "group_title", new Object[0]);
    }

    public TariffOptionGroup get(String id)
            throws SQLException
    {
        return get("id=?", id);
    }

    public void delete(String id)
            throws SQLException
    {
        delete("id=?", id);
    }

    @Override
    protected TariffOptionGroup getFromRS(ResultSet rs)
            throws SQLException
    {
        return new TariffOptionGroup()
                .setId(rs.getString("id"))
                .setTitle(rs.getString("group_title"))
                .setDescription(rs.getString("group_description"));
    }

    @Override
    protected void updateImpl(TariffOptionGroup tariffOptionGroup) throws SQLException
    {
        Objects.requireNonNull(tariffOptionGroup, "tariffOptionGroup must be not null");

        // A null id means a new row. Such a group gets a fresh UUIDv7 string id, which is set on
        // the passed object so the caller can see it after saving.
        final boolean update = tariffOptionGroup.getId() != null;

        if(!update)
        {
            tariffOptionGroup.setId( Utils.randomUUIDv7().toString());
        }

        // Both forms use MySQL-style SET syntax and put the id last, so one binding order serves
        // both. The update is UPDATE tariff_option_group SET group_title=?, group_description=?
        // WHERE id=?, and the insert is INSERT INTO tariff_option_group SET group_title=?,
        // group_description=?, id=?.
        final String query = (update ? "UPDATE " : "INSERT INTO ") + tableName
                + " SET group_title=?, group_description=?" + (update ? " WHERE id=?" : ", id=?");
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setString(index++, tariffOptionGroup.getTitle());
            ps.setString(index++, tariffOptionGroup.getDescription());
            ps.setString(index++, tariffOptionGroup.getId());
            ps.executeUpdate();
        }
    }
}
