/*
 * Manages the rows of contract_script that bind a script (script_id) to a contract (cid) over a
 * date period (date1 to date2). Reads cover all of a contract's bindings, those active on a given
 * date, a lookup by row id and a lookup by contract and script. Writes go through updateImpl,
 * which the AbstractIdDao save machinery calls, and through targeted deletes, closing open
 * bindings and exporting a contract's rows. Every read builds beans through getFromRS, so the
 * Period mapping lives in one place.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Работа с таблицей contract_script.
 *
 */
public class ContractScriptDao
    extends AbstractIdDao<ContractScript>
{
    public ContractScriptDao( Connection con )
    {
        super( con, "contract_script" );
    }


    /**
     * Возвращает список привязок скриптов для договора.
     *
     * @param contractId идентификатор договора.
     * @return список привязок скриптов для договора.
     * @throws SQLException
     */
    public List<ContractScript> getContractScriptList( int contractId )
        throws SQLException
    {
        List<ContractScript> result = new ArrayList<>();

        // Sorted by start date so bindings come back in chronological order.
        String query = "SELECT * FROM " + tableName + " WHERE cid=? ORDER BY date1";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }

        return result;
    }

    /**
     * Возвращает список привязок скриптов для договора.
     *
     * @param contractId идентификатор договора.
     * @return список привязок скриптов для договора.
     * @throws SQLException
     */
    public List<ContractScript> getContractScriptList( int contractId, Date date )
        throws SQLException
    {
        List<ContractScript> result = new ArrayList<>();

        // Both bounds are inclusive and a null bound is open. A row with date1 NULL and date2
        // equal to the given day matches that day but not the following one.
        String query = "SELECT * FROM " + tableName + " WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );
            // The same date is bound twice, once for the date1 check and once for the date2 check.
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( date ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( date ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
        }

        return result;
    }

    /**
     * Возвращет привязку скрипта с определенным идентификатором.
     *
     * @param id идентификатор привязки скрипта.
     * @return привязка скрипта с определенным идентификатором.
     * @throws SQLException
     */
    public ContractScript getContractScriptById( int id )
            throws SQLException
    {
        ContractScript result = null;

        String query = "SELECT * FROM " + tableName + " WHERE id=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, id );

            try( ResultSet rs = ps.executeQuery() )
            {
                // id is looked up singly, so only the first row is read. null is returned when no
                // row matches.
                if( rs.next() )
                {
                    result = getFromRS( rs );
                }
            }
        }

        return result;
    }

    public ContractScript getContractScriptByScriptId( int contractId, int scriptId )
            throws SQLException
    {
        ContractScript result = null;

        final String query = "SELECT * FROM " + tableName + " WHERE cid=? AND script_id=?";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.setInt( index++, scriptId );

            try( final ResultSet rs = ps.executeQuery() )
            {
                // If a contract has several bindings of the same script, the loop leaves the last
                // row returned. The result is null when none exist.
                while ( rs.next() )
                {
                    result = getFromRS( rs );
                }
            }
        }

        return result;
    }

    /**
     * Удаляет привязку скрипта с определенным идентификатором.
     *
     * @param id идентификатор привязки скрипта.
     * @throws SQLException
     */
    public void deleteContractScript( int id )
            throws SQLException
    {
        final String query = "DELETE FROM " + tableName + " WHERE id=?";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, id );
            ps.executeUpdate();
        }
    }

    /**
     * Сбрасывает связь с указанным скриптом, если она существует.
     *
     * @param scriptId id скрипта
     * @throws SQLException
     */
    public void deleteScript( int scriptId )
        throws SQLException
    {
        // Not limited to one contract: removes the script's bindings from every contract.
        final String query = "DELETE FROM " + tableName + " WHERE script_id=?";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, scriptId );
            ps.executeUpdate();
        }
    }

    public void deleteScript( int scriptId, List<Integer> cids )
            throws SQLException
    {
        // A null or empty list returns without touching the database, so no statement with an
        // empty IN () list is ever built.
        if( Utils.isEmptyCollection( cids ) )
        {
            return;
        }

        // The contract ids go into the SQL text through Utils.toString rather than as bound
        // parameters. Only scriptId is bound.
        final String query = "DELETE FROM contract_script WHERE script_id=? AND cid IN ("
                + Utils.toString( cids ) + ")";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, scriptId );
            ps.executeUpdate();
        }
    }

    @Override
    protected ContractScript getFromRS( ResultSet rs )
        throws SQLException
    {
        // Both period ends come straight from nullable DATE columns, so a Period may have either
        // end null, meaning open.
        return new ContractScript()
                .setId(          rs.getInt( "id" ) )
                .setContractId(  rs.getInt( "cid" ) )
                .setPeriod( new Period( rs.getDate( "date1" ), rs.getDate( "date2" ) ) )
                .setScriptId(    rs.getInt( "script_id" ))
                .setComment(     rs.getString( "comment" ) );
    }

    @Override
    protected void updateImpl( ContractScript contractScript )
        throws SQLException
    {
        Objects.requireNonNull( contractScript, "contractScript must be not null" );

        // These names are paired by position with the bind calls below, so both lists must change
        // together.
        List<String> fields = Arrays.asList(
                "cid",
                "date1",
                "date2",
                "script_id",
                "comment" );

        try( PreparedStatement ps = prepareStatement( contractScript, fields ) )
        {
            Period period = contractScript.getPeriod();
            int index = 1;

            ps.setInt( index++, contractScript.getContractId() );
            // When the bean has no period, null is passed to the conversion for both date1 and
            // date2.
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( period != null ? period.getDateFrom() : null) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( period != null ? period.getDateTo() : null) );
            ps.setInt( index++, contractScript.getScriptId() );
            // A null comment is stored as an empty string.
            ps.setString( index++, contractScript.getComment() == null ? "" : contractScript.getComment() );

            // index is 6 here: five fields were bound from position 1.
            executeUpdate( contractScript, index, ps );
        }
    }

    public void deleteForContract( int contractId )
        throws SQLException
    {
        String query = "DELETE FROM " + tableName + " WHERE cid=?";

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, contractId );
            ps.executeUpdate();
        }
    }

    /**
     * Проставляет дату завершения привязки скриптов.
     *
     * @param contractId id договора
     * @param date дата окончания действия
     * @throws SQLException
     */
    public void updateDateTo( int contractId, Date date )
        throws SQLException
    {
        // Only open-ended bindings (date2 NULL) of the contract get the end date. Bindings that
        // already end keep their own date2.
        final String query = "UPDATE " + tableName + " SET date2=? WHERE isNull( date2 ) AND cid=?";

        try( final PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( date ) );
            ps.setInt( index++, contractId );

            ps.executeUpdate();
        }
    }

    public void serializeContract( final Element tables, final int contractId )
        throws SQLException, XMLStreamException
    {
        // Exports the contract_script rows whose cid equals contractId under the given DOM
        // element. The id is passed as text to match the generic helper.
        ServerUtils.addItemsFromRS( con, tables, tableName, "cid",
                String.valueOf( contractId ), null, false, null, null );
    }
}
