/*
 * Tracks a per-contract counter of web requests in web_request_count, one row per cid with a count
 * and a date. unblock sets an existing row's count to 0. zeroRuestCount does the same but also
 * creates the row if it is missing, and stamps today's date. getFromRS maps a row to the bean.
 * updateImpl does nothing, so rows change only through these two methods.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractWebRequestCount;
import ru.seltevo.common.TimeUtils;

public class ContractWebRequestCountDao
    extends AbstractDao<ContractWebRequestCount>
{
    public ContractWebRequestCountDao( Connection con )
    {
        super( con, "web_request_count" );
    }

    public void unblock( int contractId )
            throws SQLException
    {
        // Only updates an existing row. If the contract has no row yet, nothing is created and
        // nothing is reset.
        String query = "UPDATE " + tableName + " SET count=0 WHERE cid=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );

            ps.executeUpdate();
        }
    }

    @Override
    protected ContractWebRequestCount getFromRS( ResultSet rs )
            throws SQLException
    {
        // The date column is read as a SQL date, so any time of day is dropped.
        return new ContractWebRequestCount()
                .setContractId( rs.getInt( "cid" ) )
                .setCount( rs.getInt( "count" ) )
                .setDate( TimeUtils.convertSqlDateToDate( rs.getDate( "date" ) ) );
    }

    @Override
    protected void updateImpl( ContractWebRequestCount bean )
            throws SQLException
    {
        // не используется
    }

    public void zeroRuestCount ( int contractId) throws SQLException{
        // Upsert: the values are inserted, and the UPDATE part applies only when the insert hits a
        // duplicate key. So date and count are bound twice, once for each branch.
        String query = "INSERT INTO " + tableName + " SET date=?, count=?, cid=? ON DUPLICATE KEY UPDATE date=?, count=?";

        try( PreparedStatement ps = con.prepareStatement( query, Statement.NO_GENERATED_KEYS ) )
        {
            // One Date object feeds both branches, so the inserted and the updated date are
            // identical.
            Date now = new Date();

            int index = 1;
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( now ) );
            ps.setInt( index++, 0 );
            ps.setInt( index++, contractId );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( now ) );
            ps.setInt( index++, 0 );

            ps.executeUpdate();
        }
    }
}
