/*
 * Holds a per-contract web request limit in web_request_limit, stored in the lim column and keyed
 * by cid. getByContractId reads a contract's limit through getFromRS. updateImpl writes it as an
 * insert-or-update, so saving works the same whether or not a row already exists.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractWebRequestLimit;

public class ContractWebRequestLimitDao
    extends AbstractDao<ContractWebRequestLimit>
{

    public ContractWebRequestLimitDao( Connection con )
    {
        super( con, "web_request_limit" );
    }


    public ContractWebRequestLimit getByContractId( int contractId )
            throws SQLException
    {
        // Stays null when the contract has no row. If several rows match, the loop keeps the last
        // one returned.
        ContractWebRequestLimit contractWebRequestLimit = null;

        String query = "SELECT * FROM " + tableName + " WHERE cid=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;

            ps.setInt( index++, contractId );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    contractWebRequestLimit = getFromRS( rs );
                }
            }
        }

        return contractWebRequestLimit;
    }

    @Override
    protected ContractWebRequestLimit getFromRS( ResultSet rs )
        throws SQLException
    {
        // The limit is stored in the column named lim.
        return new ContractWebRequestLimit()
                .setContractId( rs.getInt( "cid" ) )
                .setLimit( rs.getInt( "lim" ) );
    }

    @Override
    protected void updateImpl( ContractWebRequestLimit contractWebRequestLimit )
        throws SQLException
    {
        // A null bean fails here with NullPointerException, carrying this message, before any SQL
        // runs.
        Objects.requireNonNull( contractWebRequestLimit, "contractWebRequestLimit must be not null" );

        // The update branch runs only when inserting would duplicate a key. It then replaces lim
        // and leaves cid as is.
        String query = "INSERT INTO " + tableName + " SET cid=?, lim=?"
                + " ON DUPLICATE KEY UPDATE lim=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, contractWebRequestLimit.getContractId() );
            ps.setInt( index++, contractWebRequestLimit.getLimit() );

            // The limit is bound a second time, for the lim=? in the ON DUPLICATE KEY UPDATE part.
            ps.setInt( index++, contractWebRequestLimit.getLimit() );

            ps.executeUpdate();
        }
    }
}
