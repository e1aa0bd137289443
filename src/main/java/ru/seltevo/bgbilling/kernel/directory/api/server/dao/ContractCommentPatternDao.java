/*
 * Reads and writes contract comment patterns in the contract_comment_patterns table, and expands
 * one pattern into the comment text for one contract. transformValueToComment loads the pattern
 * text by id and passes it through a ContractCommentPatternEvent, so a handler can return
 * replacement text. It then fills ${param_N} placeholders from the contract's parameter values and
 * ${client:key} placeholders from the linked customer's JSON data. A failure in the event or in
 * either substitution step is logged, and the text built so far is returned. Saving an existing
 * pattern queues a CommentUpdater task for its id.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.dao;

import seltevo.billing.server.admin.bean.CommentUpdater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.CustomerDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.ContractCommentPattern;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractCommentPatternEvent;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ContractCommentPatternDao
    extends AbstractIdDao<ContractCommentPattern>
{
    public ContractCommentPatternDao( Connection con )
    {
        super( con, "contract_comment_patterns" );
    }

    @Override
    public List<ContractCommentPattern> list() throws SQLException
    {
        // Leaves out the row with id 0 and sorts by title. getContractCommentPatternList below has
        // no such filter, so it also returns id 0.
        return list( "id!=0", "title", new Object[0] );
    }

    public List<IdTitle> getContractCommentPatternList()
        throws SQLException
    {
        // Returns the id and title of every row, ordered by title, without reading the pattern
        // text.
        final List<IdTitle> list = new ArrayList<>();

        final String query = "SELECT id, title FROM " + tableName + " ORDER BY title";
        try( PreparedStatement psSelect = con.prepareStatement( query ) )
        {
            try(ResultSet rs = psSelect.executeQuery())
            {
                while( rs.next() )
                    list.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }

        return list;
    }

    public String transformValueToComment( int patternId, int contractId ) throws SQLException
    {
        // Stays empty when no row has patternId, and the event is still sent with that empty text.
        String rawValue = "";

        String query = "SELECT pat FROM " + tableName + " WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, patternId );
            try ( ResultSet rs = ps.executeQuery() )
            {
                if ( rs.next() )
                    rawValue = rs.getString(1);

            }
        }

        var event = new ContractCommentPatternEvent( contractId, rawValue );
        try
        {
            // The text returned by the handler replaces the loaded text. If the request throws
            // BGException, the loaded text is kept and the error is only logged.
            rawValue = EventProcessor.getInstance().request( event ).getCommentPattern();
        }
        catch( BGException ex )
        {
            logError( ex );
        }
        // Param placeholders are replaced before client ones, so a parameter value that itself
        // contains ${client:...} is then expanded as a client placeholder.
        if(Utils.notBlankString(rawValue))
        {
            // pids keeps the order ids are first seen and drops duplicates, so each parameter is
            // looked up and replaced once. replaceAll then covers every occurrence of it.
            Set<Integer> pids = getPids(rawValue);
            if(!pids.isEmpty())
            {
                try (ContractDao contractDao = new ContractDao(con, 0))
                {
                    // One query fetches every needed parameter value for the contract. An id
                    // missing from the map has no stored value.
                    Map<Integer, String> values  = contractDao.getContractParameterValuesForParameterIds(contractId, pids);
                    for( int key : pids)
                    {
                        // Matcher.quoteReplacement keeps any $ or backslash in the value literal
                        // instead of treating it as a group reference. values.get gives null for a
                        // missing id, and maskNull receives that null.
                        rawValue = rawValue.replaceAll("\\$\\{param_"+key+"\\}", Matcher.quoteReplacement(Utils.maskNull(values.get(key))));
                    }
                }
                catch (Exception ex)
                {
                    // Placeholders already replaced before the failure stay replaced, and
                    // processing goes on to the client placeholders.
                    logError(ex);
                }
            }
            Set<String> clientKeys = getClientKeys(rawValue);
            if(!clientKeys.isEmpty())
            {
                var customerDao = new CustomerDao(con);
                try
                {
                    // The customer link is taken as of the current moment. With no link present,
                    // client placeholders are left as they are.
                    var customerLink = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
                    if(customerLink.isPresent())
                    {
                        JSONObject customer = customerDao.getCustomerDataJson( customerLink.get().getCustomerId() );
                        for( String key : clientKeys )
                        {
                            // optQuery reads the key as a JSON Pointer, so ${client:/name} queries
                            // /name. A key with no match yields null, which String.valueOf writes
                            // as the text null.
                            rawValue = rawValue.replaceAll("\\$\\{client:"+key+"\\}", Matcher.quoteReplacement( String.valueOf( customer.optQuery( key ) ) ) );
                        }
                    }
                }
                catch (Exception ex)
                {
                    logError(ex);
                }
            }
        }

        return rawValue;
    }

    /**
     * Collects the text between each ${param_ and the next closing brace. For example, "a
     * ${param_12} b ${param_5} ${param_12}" gives [12, 5]: the first marker is at 2, last becomes
     * 10, and the brace at 12 ends the substring "12".
     */
    private Set<Integer> getPids(String val)
    {
        Set<Integer> result = new LinkedHashSet<>();
        int found;
        int last = 0;
        while( ( found = val.indexOf("${param_", last) ) != -1)
        {
            // 8 is the length of ${param_, so last points at the first character after the marker.
            last = found+8;
            // An opening "${param_" with no closing '}' ends the scan.
            found = val.indexOf("}", last);
            if( found == -1 )
                break;
            Integer pid = Utils.parseInt(val.substring(last, found));
            result.add(pid);
        }
        return result;
    }

    /**
     * Same scan as getPids, but for ${client: markers; 9 is that marker's length. Each key is kept
     * as raw text, in the order first seen.
     */
    private Set<String> getClientKeys(String val)
    {
        Set<String> result = new LinkedHashSet<>();
        int found;
        int last = 0;
        while( ( found = val.indexOf("${client:", last) ) != -1)
        {
            last = found+9;
            found = val.indexOf("}", last);
            if( found == -1 )
                break;
            result.add(val.substring(last, found));
        }
        return result;
    }

    @Override
    protected ContractCommentPattern getFromRS( ResultSet rs )
        throws SQLException
    {
        return new ContractCommentPattern()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setPattern( rs.getString( "pat" ) );
    }

    @Override
    protected void updateImpl( ContractCommentPattern contractCommentPattern )
        throws SQLException
    {
        Objects.requireNonNull( contractCommentPattern, "contractCommentPattern must be not null" );

        // An id below 1 marks a new row. A follow-up task is queued only for an existing row.
        final boolean insert = contractCommentPattern.getId() < 1;
        List<String> fields = Arrays.asList( "title", "pat" );
        // The inherited prepareStatement builds the statement for the listed columns. title and
        // pat are bound at indexes 1 and 2, and index, now 3, is passed on to the inherited
        // executeUpdate.
        try( PreparedStatement ps = prepareStatement( contractCommentPattern, fields ))
        {
            int index = 1;
            ps.setString( index++, contractCommentPattern.getTitle() );
            ps.setString( index++, contractCommentPattern.getPattern() );
            ContractCommentPatternDao.this.executeUpdate( contractCommentPattern, index, ps );
        }
        if(!insert)
        {
            // Runs after the row is written, and queues a CommentUpdater for the changed pattern
            // id through RunTaskDataManager on the same connection.
            new RunTaskDataManager(con).addTask(new CommentUpdater(contractCommentPattern.getId()));
        }
    }
}
