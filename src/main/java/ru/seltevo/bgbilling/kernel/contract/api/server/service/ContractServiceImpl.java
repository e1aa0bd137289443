/*
 * Serves the contract web service over the connection from getConnection, with most bodies run
 * through the inherited tryCall or tryReturn. Changes to the contract row go either through
 * ContractDao or through updateField, which writes one column of the contract row and logs mode
 * and face changes. Most changing methods queue a ContractModifiedEvent with publishAfterCommit,
 * carrying the acting userId and the contract id. Contract search builds its WHERE clause and its
 * list of bound values side by side in the same order, runs one paged query, then reads the total
 * match count on the same connection.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailSendWebPassword;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractPasswordLogDao;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.ContractCommentPatternDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.ContractModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import seltevo.billing.server.contract.ContractRemover;

/**
 * Published as a JAX-WS endpoint whose operations come from the ContractService interface named in
 * endpointInterface, so the public signatures here must match that interface.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService")
public class ContractServiceImpl
    extends AbstractService
    implements ContractService
{
    /**
     * Turns a missing contract into a user-facing message, so callers that go on to change the
     * contract can rely on a non-null result; the DAO passed in stays owned and closed by the
     * caller.
     */
    private Contract loadContract( ContractDao dao, int contractId )
        throws BGException
    {
        Contract contract = dao.get( contractId );
        if( contract == null )
        {
            throw new BGMessageException( "Договор не найден." );
        }
        return contract;
    }

    @Override
    public Contract contractGet( int contractId )
        throws BGException
    {
        // No not-found check is made here; the result is returned exactly as the inherited
        // getContract gives it, unlike loadContract.
        return getContract( contractId );
    }

    @Override
    public int contractCreate( ContractCreateData data )
        throws BGException
    {
        // A new contract is built from the given pattern, so a null request or a pattern id of
        // zero or less is rejected before any database work.
        if( data == null || data.getPatternId() <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn( () -> {
            // The DAO is opened with the current userId and is closed by try-with-resources before
            // the new id is handed back.
            try( ContractDao dao = new ContractDao( getConnection(), userId ) )
            {
                Contract contract = dao.createFromPattern( data, false );
                // The event is handed to publishAfterCommit rather than published at once, so it
                // is tied to the transaction's commit.
                context.publishAfterCommit( new ContractModifiedEvent( userId, contract.getId() ) );
                return contract.getId();
            }
        } );
    }

    @Override
    public void contractDelete( int contractId, boolean save, String folder )
        throws BGException
    {
        tryCall( () -> {
            // The remover gets the folder argument as given and is closed whether removal returns
            // or throws.
            try( ContractRemover remover = new ContractRemover( getConnection(), folder ) )
            {
                String error = remover.removeContract( contractId, save, userId );
                // Removal reports problems as a returned string rather than an exception; any
                // non-blank text is rethrown as a BGMessageException so the caller sees the
                // failure.
                if( Utils.notBlankString( error ) )
                {
                    throw new BGMessageException( error );
                }
            }
        } );
    }

    /**
     * Writes one column of the contract row. The column name is placed into the SQL text, and
     * callers in this class pass only the literals fc, mode and domainId. The value is bound as a
     * parameter.
     */
    private void updateField( int contractId, String field, Object value )
        throws BGException
    {
        tryCall( () -> {
            try( PreparedStatement ps = getConnection().prepareStatement( "UPDATE contract SET " + field + "=? WHERE id=?" ) )
            {
                ps.setObject( 1, value );
                ps.setInt( 2, contractId );
                // Zero affected rows is reported with the same message loadContract uses, and it
                // stops the method before the log insert and the event.
                if( ps.executeUpdate() == 0 )
                {
                    throw new BGMessageException( "Договор не найден." );
                }
            }
            // mode and face changes are logged for contract/ContractMode and contract/ContractFace
            if( "mode".equals( field ) || "fc".equals( field ) )
            {
                // The log table name is derived from the column: fc writes to log_contract_face
                // and mode writes to log_contract_mode. Each log row gets the contract id, the
                // database time from NOW(), the acting userId and the same new value.
                try( PreparedStatement ps = getConnection().prepareStatement( "INSERT INTO log_contract_" + ("fc".equals( field ) ? "face" : field) + " (cid, dt, uid, value) VALUES (?, NOW(), ?, ?)" ) )
                {
                    ps.setInt( 1, contractId );
                    ps.setInt( 2, userId );
                    ps.setObject( 3, value );
                    ps.executeUpdate();
                }
            }
            // Queued only after both statements succeed, so a not-found error above means no event
            // is queued.
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        } );
    }

    @Override
    public void contractFaceUpdate( int contractId, ContractFace face )
        throws BGException
    {
        if( face == null )
        {
            throw new BGIllegalArgumentException();
        }
        // The enum's code, not its name, is what goes into the fc column and the face log.
        updateField( contractId, "fc", face.getCode() );
    }

    @Override
    public void contractModeUpdate( int contractId, ContractMode mode )
        throws BGException
    {
        if( mode == null )
        {
            throw new BGIllegalArgumentException();
        }
        updateField( contractId, "mode", mode.getCode() );
    }

    @Override
    public void contractDomainUpdate( int contractId, int domainId )
        throws BGException
    {
        // domainId gets no range check here and is written as given.
        updateField( contractId, "domainId", domainId );
    }

    @Override
    public void contractsDomainUpdate( List<Integer> contractIds, int domainId )
        throws BGException
    {
        if( contractIds == null )
        {
            throw new BGIllegalArgumentException();
        }
        // Each id goes through updateField on its own, with its own not-found check and its own
        // event; processing stops at the first id that has no contract.
        for( int contractId : contractIds )
        {
            updateField( contractId, "domainId", domainId );
        }
    }

    @Override
    public JSONObject contractTitleAndCommentGet( int contractId )
        throws BGException
    {
        Contract contract = getContract( contractId );
        if( contract == null )
        {
            throw new BGMessageException( "Договор не найден." );
        }
        return new JSONObject().put( "title", contract.getTitle() ).put( "comment", Utils.maskNull( contract.getComment() ) );
    }

    @Override
    public void contractTitleAndCommentUpdate( int contractId, String title, String comment, int commentPatternId )
        throws BGException
    {
        // Blank titles are rejected before any database work. The stored title is the trimmed
        // text, and the uniqueness check below uses that same trimmed text.
        if( Utils.isBlankString( title ) )
        {
            throw new BGMessageException( "Номер договора не может быть пустым." );
        }
        tryCall( () -> {
            try( ContractDao dao = new ContractDao( getConnection(), userId ) )
            {
                Contract other = dao.getByTitle( title.trim() );
                // A match is only a conflict when it is a different contract, so saving a contract
                // under its own title passes. Example: contract 5 renamed to " A-1 " looks up
                // "A-1"; if that title belongs to contract 7, the update is refused.
                if( other != null && other.getId() != contractId )
                {
                    throw new BGMessageException( "Договор с номером \"" + title.trim() + "\" уже существует." );
                }
                Contract contract = loadContract( dao, contractId );
                // A negative pattern id is stored as 0, the same id the pattern list offers for
                // manual entry.
                contract.setTitle( title.trim() ).setPatternId( Math.max( commentPatternId, 0 ) );
                // With a pattern id above 0, the comment text is generated from that pattern for
                // this contract and the comment argument is ignored; with 0 or less, the given
                // comment is stored as is.
                contract.setComment( commentPatternId > 0
                    ? new ContractCommentPatternDao( getConnection() ).transformValueToComment( commentPatternId, contractId )
                    : comment );
                dao.update( contract );
            }
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        } );
    }

    @Override
    public JSONObject contractCommentPatternList( int contractId )
        throws BGException
    {
        return tryReturn( () -> {
            Contract contract = getContract( contractId );
            JSONArray patterns = new JSONArray();
            // The entry with id 0 always comes first and stands for manual entry, which matches
            // how contractTitleAndCommentUpdate treats a pattern id of 0 or less.
            patterns.put( new JSONObject().put( "id", 0 ).put( "title", "Вручную" ) );
            for( IdTitle pattern : new ContractCommentPatternDao( getConnection() ).getContractCommentPatternList() )
            {
                patterns.put( new JSONObject().put( "id", pattern.getId() ).put( "title", pattern.getTitle() ) );
            }
            // If getContract returns null, the reported current pattern is 0, the manual entry.
            return new JSONObject().put( "contractPatternId", contract != null ? contract.getPatternId() : 0 ).put( "patterns", patterns );
        } );
    }

    @Override
    public String contractCommentPatternValue( int contractId, int patternId )
        throws BGException
    {
        // Makes the same transformValueToComment call that contractTitleAndCommentUpdate makes
        // when a pattern is chosen.
        return tryReturn( () -> new ContractCommentPatternDao( getConnection() ).transformValueToComment( patternId, contractId ) );
    }

    @Override
    public List<ContractCard> contractCardList( int contractId )
        throws BGException
    {
        // Delegates to the ContractCardService that the context returns for id 0; this call is not
        // wrapped in tryReturn.
        return context.getService( ContractCardService.class, 0 ).contractCardList( contractId );
    }

    @Override
    public void contractModuleAdd( int contractId, List<Integer> moduleIds )
        throws BGException
    {
        tryCall( () -> {
            ContractModuleDao dao = new ContractModuleDao( getConnection() );
            // Modules are added one at a time in list order. Only one event is queued for the
            // whole list, after the loop finishes.
            for( int moduleId : moduleIds )
            {
                dao.addContractModule( new ContractModule().setContractId( contractId ).setModuleId( moduleId ) );
            }
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        } );
    }

    @Override
    public void contractModuleDelete( int contractId, List<Integer> moduleIds )
        throws BGException
    {
        tryCall( () -> {
            ContractModuleDao dao = new ContractModuleDao( getConnection() );
            for( int moduleId : moduleIds )
            {
                // Each module link is deleted in list order, followed by a single event for the
                // contract.
                dao.deleteContractModule( contractId, moduleId );
            }
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        } );
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A extends EntityAttr> A contractParameterGet( int contractId, int parameterId )
        throws BGException
    {
        return tryReturn( () -> {
            try( ContractDao dao = new ContractDao( getConnection(), userId ) )
            {
                // Unchecked cast: the type A the caller expects is not checked here, so a mismatch
                // shows up as a ClassCastException where the caller uses the result.
                return (A)dao.getContractParameter( contractId, parameterId );
            }
        } );
    }

    @Override
    public MapHolder<Integer, EntityAttr> contractParameterMapByType( int contractId, int entityAttrType )
        throws BGException
    {
        return tryReturn( () -> {
            // LinkedHashMap keeps the parameters in the order directoryItems returns them.
            Map<Integer, EntityAttr> result = new LinkedHashMap<>();
            try( ContractDao dao = new ContractDao( getConnection(), userId ) )
            {
                for( ContractParameterGroupAttr attr : new ContractParameterGroupAttrDao( getConnection() ).directoryItems() )
                {
                    // Only attributes whose type equals entityAttrType are read, with one
                    // getContractParameter call for each match.
                    if( attr.getType() == entityAttrType )
                    {
                        result.put( attr.getId(), dao.getContractParameter( contractId, attr.getId() ) );
                    }
                }
            }
            return new MapHolder<>( result );
        } );
    }

    @Override
    public void contractParameterUpdate( int contractId, EntityAttr attr )
        throws BGException
    {
        if( attr == null )
        {
            throw new BGIllegalArgumentException();
        }
        tryCall( () -> {
            try( ContractDao dao = new ContractDao( getConnection(), userId ) )
            {
                // Called only for its check: a missing contract stops the update before anything
                // is written.
                loadContract( dao, contractId );
                dao.updateContractParameter( contractId, attr );
                // Runs after the parameter write, so the comment refresh sees the new value.
                dao.updateContractComment( contractId );
            }
            context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
        } );
    }

    @Override
    public void contractParameterAddressUpdate( int contractId, EntityAttrAddress attr )
        throws BGException
    {
        // Address updates share the general path, including its null check, contract check and
        // comment refresh.
        contractParameterUpdate( contractId, attr );
    }

    @Override
    public void contractParameterPhoneUpdate( int contractId, EntityAttrPhone attr )
        throws BGException
    {
        // Phone updates take the same general path as address updates.
        contractParameterUpdate( contractId, attr );
    }

    @Override
    public SearchResult<ContractPasswordLogItem> contractPasswordLogs( int contractId, String[] sort, Page page )
        throws BGException
    {
        return tryReturn( () -> {
            // The result carries the page and sort in, the DAO fills it in place, and the same
            // object is returned.
            SearchResult<ContractPasswordLogItem> result = new SearchResult<>( page, sort );
            new ContractPasswordLogDao( getConnection() ).searchContractPasswordLogItemByContractId( result, contractId );
            return result;
        } );
    }

    @Override
    public void sendWebPasswordOfContractToEmail( String emails, int contractId )
        throws BGException
    {
        tryCall( () -> {
            Contract contract = getContract( contractId );
            if( contract == null )
            {
                throw new BGMessageException( "Договор не найден." );
            }
            // The login is the contract title. Newlines in the recipient text become commas, so
            // two addresses on separate lines become one comma-separated list. web.server.url
            // defaults to an empty string when it is not set.
            MailSendWebPassword mail = new MailSendWebPassword()
                .setContract( contract )
                .setLogin( contract.getTitle() )
                .setPassword( contract.getPassword() )
                .setServerUrl( getSetup().get( "web.server.url", "" ) )
                .setRecipients( emails.replace( '\n', ',' ) );
            String report = new MailMsg( getSetup() ).sendMessage( mail );
            // Sending reports failure in its text rather than by exception; a report containing
            // the error marker is rethrown whole as the message.
            if( report.contains( "=> ОШИБКА" ) )
            {
                throw new BGMessageException( report );
            }
        } );
    }

    @Override
    public SearchResult<ContractSearchDto> searchContractList( ContractSearchParam param )
        throws BGException
    {
        if( param == null )
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn( () -> {
            Connection con = getConnection();
            // WHERE 1=1 lets every later filter start with AND, whichever filters end up applied.
            StringBuilder where = new StringBuilder( " WHERE 1=1" );
            // Values are added in the same order as their placeholders and bound by position
            // below, so any new filter must add its text and its value together.
            List<Object> values = new ArrayList<>();
            if( param.getContractId() > 0 )
            {
                where.append( " AND c.id=?" );
                values.add( param.getContractId() );
            }
            if( Utils.notBlankString( param.getTitle() ) )
            {
                where.append( " AND c.title LIKE ?" );
                // Title and comment match as substrings: the title A-1 becomes the pattern %A-1%.
                values.add( "%" + param.getTitle() + "%" );
            }
            if( Utils.notBlankString( param.getComment() ) )
            {
                where.append( " AND c.comment LIKE ?" );
                values.add( "%" + param.getComment() + "%" );
            }
            // A negative face type means any face; 0 and above filters on fc.
            if( param.getFaceType() >= 0 )
            {
                where.append( " AND c.fc=?" );
                values.add( param.getFaceType() );
            }
            // When closed contracts are hidden, only contracts with no end date or an end date of
            // today or later remain.
            if( !param.isShowClosed() )
            {
                where.append( " AND (c.date2 IS NULL OR c.date2>=CURDATE())" );
            }
            if( !param.isShowHidden() )
            {
                where.append( " AND c.del=0" );
            }
            // Without sub-contracts, only rows whose scid is 0 or -1 pass.
            if( !param.isShowSubContracts() )
            {
                where.append( " AND c.scid IN (0, -1)" );
            }
            // In all-labels mode, the number of distinct linked labels among the requested ids
            // must equal the size of the list. Example: ids 3 and 8 need both links, so a contract
            // with only label 3 counts 1 and is dropped. Otherwise one matching label is enough.
            if( param.getContractLabelsIds() != null && !param.getContractLabelsIds().isEmpty() )
            {
                String labels = Utils.toString( param.getContractLabelsIds() );
                where.append( param.isInAllLabels()
                    ? " AND (SELECT COUNT(DISTINCT l.label_id) FROM contract_label_link AS l WHERE l.contract_id=c.id AND l.label_id IN (" + labels + "))="
                        + param.getContractLabelsIds().size()
                    : " AND c.id IN (SELECT l.contract_id FROM contract_label_link AS l WHERE l.label_id IN (" + labels + "))" );
            }
            Page page = param.getPage();
            // SQL_CALC_FOUND_ROWS makes MySQL keep the total match count without the LIMIT, and
            // that count is read back after the query; rows come sorted by title and cut to the
            // page.
            String query = "SELECT SQL_CALC_FOUND_ROWS c.id, c.title, c.comment, c.fc, c.date1, c.date2, c.status FROM contract AS c" + where
                + " ORDER BY c.title" + Page.toSqlLimit( page );
            SearchResult<ContractSearchDto> result = new SearchResult<>( page );
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                for( int i = 0; i < values.size(); i++ )
                {
                    ps.setObject( i + 1, values.get( i ) );
                }
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        result.getList().add( new ContractSearchDto()
                            .setContractId( rs.getInt( 1 ) )
                            .setContractTitle( rs.getString( 2 ) )
                            .setComment( rs.getString( 3 ) )
                            .setPersonType( rs.getInt( 4 ) )
                            .setDateFrom( rs.getDate( 5 ) )
                            .setDateTo( rs.getDate( 6 ) )
                            .setStatus( rs.getInt( 7 ) ) );
                    }
                }
            }
            // The count is read on the same connection after the query, because the found-rows
            // value belongs to that connection's last SELECT; it is stored on the page.
            Page.setRecordCount( page, ServerUtils.foundRows( con ) );
            return result;
        } );
    }

    @Override
    public void updateContractHistoryRecord( int contractId )
        throws BGException
    {
        tryCall( () -> {
            // The first open inserts a row. If the insert collides with an existing key, only
            // last_open is refreshed.
            String query = "INSERT INTO contract_open_history SET uid=?, cid=?, last_open=? ON DUPLICATE KEY UPDATE last_open=?";
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                // One timestamp is bound to both the insert branch and the update branch, so both
                // branches write the same time.
                java.sql.Timestamp now = new java.sql.Timestamp( new Date().getTime() );
                ps.setInt( 1, userId );
                ps.setInt( 2, contractId );
                ps.setTimestamp( 3, now );
                ps.setTimestamp( 4, now );
                ps.executeUpdate();
            }
        } );
    }
}
