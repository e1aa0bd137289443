/*
 * Stores contract status history in contract_status_log. Each row records who (uid) set which
 * status for a contract, and optionally an object of it (object_id), over date1 to date2 with a
 * comment and a timestamp. updateImpl only inserts new rows. The read methods filter on cid and
 * object_id and return rows newest first, either as a full list or as a page inside a
 * SearchResult.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusLogDao
    extends AbstractIdDao<ContractStatusLog>
{
    public ContractStatusLogDao( Connection con )
    {
        super( con, "contract_status_log" );
    }

    @Override
    protected ContractStatusLog getFromRS( ResultSet rs )
        throws SQLException
    {
        // The date column is read as a timestamp, while date1 and date2 are read as plain dates.
        return new ContractStatusLog()
                .setId( rs.getInt( "id" ) )
                .setDate( rs.getTimestamp( "date" ) )
                .setUserId( rs.getInt( "uid" ) )
                .setContractId( rs.getInt( "cid" ) )
                .setObjectId( rs.getInt( "object_id" ) )
                .setStatus( rs.getInt( "status" ) )
                .setDate1( rs.getDate( "date1" ) )
                .setDate2( rs.getDate( "date2" ) )
                .setComment( rs.getString( "comment" ) );
    }

    @Override
    protected void updateImpl( ContractStatusLog contractStatusLog )
        throws SQLException
    {
        // Always inserts a new row: the bean's id is never bound, so saving an existing log entry
        // adds another row instead of changing it.
        String query = "INSERT INTO " + tableName + " SET date=?, status=?, comment=?, uid=?, date1=?, date2=?, cid=?, object_id=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;

            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( contractStatusLog.getDate() ) );
            ps.setInt( index++, contractStatusLog.getStatus() );
            ps.setString( index++, contractStatusLog.getComment() );
            ps.setInt( index++, contractStatusLog.getUserId() );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractStatusLog.getDate1() ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractStatusLog.getDate2() ) );
            ps.setInt( index++, contractStatusLog.getContractId() );
            ps.setInt( index++, contractStatusLog.getObjectId() );

            ps.executeUpdate();
        }
    }

    public List<ContractStatusLog> getLogList( int contractId )
        throws SQLException
    {
        // Uses object_id 0, so only rows with object_id 0 are returned, not every row of the
        // contract.
        return getLogList( contractId, 0 );
    }
    
    public List<ContractStatusLog> getLogList( int contractId, int objectId )
        throws SQLException
    {
        return list( "cid=? AND object_id=?", "date desc", contractId, objectId );
    }

    public void searchContractStatusLog( SearchResult<ContractStatusLog> searchResult, int contractId, int objectId )
            throws SQLException
    {
        // Runs the paged query using the caller's Page, then copies both the rows and the returned
        // page back into searchResult.
        Result<ContractStatusLog> result = list( searchResult.getPage(), "cid=? AND object_id=?", "date desc", contractId, objectId );

        searchResult.setList( result.getList() );
        searchResult.setPage( result.getPage() );
    }
}
