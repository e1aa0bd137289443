/*
 * Keeps a log of contract password changes in log_contract_pswd, with rows holding dt, uid and
 * cid. addContractPasswordLogItem appends a row. searchContractPasswordLogItemByContractId fills a
 * caller-supplied SearchResult with one sorted, limited page and then stores the total match count
 * in its Page. The fields map, set in the constructor, lets sort keys from the client be
 * translated to column names when the ORDER BY clause is built.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ContractPasswordLogDao
    extends AbstractDao<ContractPasswordLogItem>
{

    private static final String TABLE_LOG_CONTRACT_PSWD = "log_contract_pswd";

    public ContractPasswordLogDao( Connection con )
    {
        super( con, TABLE_LOG_CONTRACT_PSWD );

        // Sort-key to column map used by getSQLOrder. lastUpdate sorts by dt and userName by uid.
        fields = new HashMap<String, String>();
        fields.put( "lastUpdate", "dt" );
        fields.put( "userName", "uid" );
    }

    @Override
    protected ContractPasswordLogItem getFromRS( ResultSet rs )
        throws SQLException
    {
        // Reads only dt, cid and uid, so the result is the same for a plain row or a joined search
        // row.
        return new ContractPasswordLogItem().setDatetime( rs.getTimestamp( "dt" ) ).setContractId( rs.getInt( "cid" ) ).setUserId( rs.getInt( "uid" ) );
    }

    @Override
    protected void updateImpl( ContractPasswordLogItem item )
        throws SQLException
    {
        // не используется
    }

    public void addContractPasswordLogItem( ContractPasswordLogItem item )
        throws SQLException
    {
        // A null item fails here with NullPointerException, before any statement is prepared.
        Objects.requireNonNull( item );

        String query = "INSERT INTO " + tableName + " SET dt=?, uid=?, cid=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;

            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( item.getDatetime() ) );
            ps.setInt( index++, item.getUserId() );
            ps.setInt( index++, item.getContractId() );

            ps.executeUpdate();
        }
    }

    public void searchContractPasswordLogItemByContractId( SearchResult<ContractPasswordLogItem> searchResult, int contractId )
            throws SQLException
    {
        Objects.requireNonNull( searchResult );
        Page page = searchResult.getPage();
        List<ContractPasswordLogItem> list = searchResult.getList();
        // SQL_CALC_FOUND_ROWS makes the server count all matching rows ignoring the LIMIT. The
        // LEFT JOIN keeps log rows whose uid has no user. contractId is an int concatenated into
        // the text, so only a number can reach the SQL.
        String query = "SELECT SQL_CALC_FOUND_ROWS log.*, user.name AS userName"
                + " FROM " + tableName + " AS log"
                + " LEFT JOIN user ON user.id=log.uid " + " WHERE cid=" + contractId
                + getSQLOrder( searchResult.getSort(), fields ) + Page.toSqlLimit( page );

        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( query.toString() ) )
            {
                while( rs.next() )
                {
                    list.add( getFromRS( rs ) );
                }
            }

            // The total is read only after the page's rows are consumed, on the same connection
            // that ran the SELECT, which is what ties the count to that query.
            Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        }
    }
}
