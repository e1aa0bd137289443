/*
 * Reads and writes license records in the "license" table on top of AbstractDao, adding one
 * statement of its own that switches which record is active. getFromRS maps rows to LicenseData.
 * updateImpl writes a record as a single INSERT of seven columns.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.common.TimeUtils;

public class LicenseLocalDao
    extends AbstractDao<LicenseData>
{
    public LicenseLocalDao( Connection con )
    {
        super( con, "license" );
    }

    public LicenseData getLicenseData( int licenseId )
        throws SQLException
    {
        return getById( licenseId );
    }

    public List<LicenseData> getLicenseDataList()
        throws SQLException
    {
        return list( "", "dt", new Object[0] );
    }

    public void deleteLicenseData( int licenseId )
        throws SQLException
    {
        delete( "id=?", licenseId );
    }

    public void activateLicenseData( int licenseId )
        throws SQLException
    {
        // The comparison id=? is true for the matching row and false for every other row, so this
        // one statement activates that license and deactivates the rest. For example, with rows 1,
        // 2 and 3 and licenseId 2, only row 2 ends up active. An id with no row leaves every
        // license inactive.
        String query = "UPDATE " + tableName + " SET active=(id=?)";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, licenseId );
            ps.executeUpdate();
        }
    }

    @Override
    protected LicenseData getFromRS( ResultSet rs )
        throws SQLException
    {
        // Storage is not read from the row, so every record loaded from this table is tagged
        // DATABASE.
        return new LicenseData()
            .setId( rs.getInt( "id" ) )
            .setActive( rs.getBoolean( "active" ) )
            .setCreateDate( rs.getTimestamp( "dt" ) )
            .setCount( rs.getInt( "count" ) )
            .setStorage( Storage.DATABASE )
            .setHash( rs.getString( "hash" ) )
            .setEncryptData( rs.getString( "encryptData" ) )
            .setPlainData( rs.getString( "plainData" ) );
    }

    @Override
    protected void updateImpl( LicenseData licenseLocalData )
        throws SQLException
    {
        // A null record fails here, before any statement is prepared.
        Objects.requireNonNull( licenseLocalData );
        String query = "INSERT INTO " + tableName +
            " SET id=?, active=?, dt=?, count=?, hash=?, encryptData=?, plainData=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // Parameters are bound in the same order as the columns in the SET list, so a new
            // column needs its setter at the matching position.
            int index = 1;
            ps.setInt( index++, licenseLocalData.getId() );
            ps.setBoolean( index++, licenseLocalData.isActive() );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( licenseLocalData.getCreateDate() ) );
            ps.setInt( index++, licenseLocalData.getCount() );
            ps.setString( index++, licenseLocalData.getHash() );
            ps.setString( index++, licenseLocalData.getEncryptData() );
            ps.setString( index++, licenseLocalData.getPlainData() );
            ps.executeUpdate();
        }
    }
}
