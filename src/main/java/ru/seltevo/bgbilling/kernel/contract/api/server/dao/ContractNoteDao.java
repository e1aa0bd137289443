/*
 * Reads and writes contract notes in the contract_comment table, with one note per row. getFromRS
 * turns a row into a ContractNote, and updateImpl binds a note's fields for the save statement
 * built by the AbstractIdDao base class. The rest are per-contract helpers: a filtered list, an
 * XML export of raw rows, a row count and a bulk delete. Every query filters on the cid column.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public class ContractNoteDao
    extends AbstractIdDao<ContractNote>
{
    public ContractNoteDao( Connection con )
    {
        super( con, "contract_comment" );
    }

    @Override
    protected ContractNote getFromRS( ResultSet rs )
        throws SQLException
    {
        // Maps a row's columns to the bean. The dt timestamp is converted to LocalDateTime, and
        // the visibled column becomes the visible flag that the customer-only listing filters on.
        return new ContractNote()
                .setId( rs.getInt( "id" ) )
                .setContractId( rs.getInt( "cid" ) )
                .setDateTime( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "dt" ) ))
                .setUserId( rs.getInt( "uid" ) )
                .setTitle( rs.getString( "subject" ) )
                .setComment( rs.getString( "comment" ) )
                .setVisible( rs.getBoolean( "visibled" ) );
    }

    @Override
    protected void updateImpl( ContractNote note )
        throws SQLException
    {
        // Binding is by position, so the order of these column names must match the order of the
        // setter calls below. Reordering one without the other would write values into the wrong
        // columns.
        List<String> fields = Arrays.asList( "subject", "comment", "uid", "visibled", "dt", "cid" );

        try( PreparedStatement ps = prepareStatement( note, fields ) )
        {
            int index = 1;

            ps.setString( index++, note.getTitle() );
            ps.setString( index++, note.getComment() );
            ps.setInt( index++, note.getUserId() );
            ps.setBoolean( index++, note.isVisible() );
            // A note with no date and time is stamped with the server's current time at the moment
            // it is written.
            ps.setObject( index++, note.getDateTime() == null ? LocalDateTime.now() : note.getDateTime() );
            ps.setInt( index++, note.getContractId() );

            // After six fields, index is 7, the next free parameter position, and it is handed to
            // the base class together with the statement.
            executeUpdate( note, index, ps );
        }
    }

    public List<ContractNote> list( int contractId, boolean onlyForCustomer )
        throws SQLException
    {
        // With onlyForCustomer the filter becomes "cid=?  AND visibled=true", so hidden notes are
        // dropped. Either way the result is newest first by dt.
        return list( "cid=? " + ( onlyForCustomer ? " AND visibled=true" : "" ), "dt DESC", contractId );
    }

    public void resultSetToXML( final XMLStreamWriter xmlStreamWriter, final int contractId )
            throws Exception
    {
        // Exports only the uid, subject, comment and dt columns, with no ordering, and passes the
        // table name to ServerUtils.resultSetToXML with the rows.
        final String query = "SELECT uid, subject, comment, dt FROM " + tableName + " WHERE cid=?";
        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );

            try( final ResultSet rs = ps.executeQuery() )
            {
                ServerUtils.resultSetToXML( rs, xmlStreamWriter, tableName );
            }
        }
    }

    public int getContractNoteCount( final int contractId )
            throws SQLException
    {
        int result = 0;
        final String query = "SELECT count(*) FROM contract_comment WHERE cid=?";
        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt(  1, contractId );

            try( final ResultSet rs = ps.executeQuery() )
            {
                // count(*) yields exactly one row, so the loop runs once. result stays 0 only if
                // no row came back.
                while( rs.next() )
                {
                    result = rs.getInt(1);
                }
            }
        }
        return result;
    }

    public void deleteForContract( int contractId )
        throws SQLException
    {
        // Removes every note of the contract in one statement.
        String query = "DELETE FROM " + tableName + " WHERE cid=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.executeUpdate();
        }
    }
}
