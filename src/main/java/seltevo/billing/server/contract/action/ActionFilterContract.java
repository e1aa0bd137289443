/*
 * Searches contracts using many optional request filters and returns one page of id and "title [
 * comment ]" pairs, plus the total count of matches. One WHERE text is built once and reused for
 * both the page query and the count query, and setValuesToPs binds its placeholders for each
 * query. The order of appends in doAction and of binds in setValuesToPs must stay in step. Agents
 * see only contracts whose contract_parameter_type_8 row matches the pid and value stored on their
 * user. Both queries run on the slave connection.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

@ActionConType( 2 )
public class ActionFilterContract
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // A user id with no match gives null here, and the later agent checks and label filter
        // receive that null as is.
        User user = PermissionOfRoles.getUserById( userId ).orElse( null );
        boolean isAgent = PermissionOfRoles.userIsAgent( user );

        Page page = getPage();

        int id = getIntParameter( "id", -1 );
        int del = getIntParameter( "del", 0 );
        int firm = getIntParameter( "firm", 0 );
        int type = getIntParameter( "type", -1 );
        long filter = getLongParameter( "filter", -1 );
        // show_sub defaults to 1, so sub-contracts are shown unless a value of 0 or less is
        // passed.
        boolean showSub = getIntParameter( "show_sub", 1 ) > 0;
        boolean showClosed = getBooleanParameter( "show_closed", false );

        String contractMask = getParameter( "contractMask", null );
        String contractComment = getParameter( "contractComment", null );

        // Both patterns are compiled only to reject bad syntax early with a readable message; the
        // database later matches them itself with REGEXP.
        if( contractMask != null )
        {
            try
            {
                Pattern.compile( contractMask );
            }
            catch( PatternSyntaxException ex )
            {
                throw new BGMessageException( "Номер договора содержит недопустимые символы" );
            }
        }

        if( contractComment != null )
        {
            try
            {
                Pattern.compile( contractComment );
            }
            catch( PatternSyntaxException ex )
            {
                throw new BGMessageException( "Комментарий содержит недопустимые символы" );
            }
        }

        // составим запрос
        Element contracts = createElement( rootNode, "contracts" );
        StringBuilder sb = new StringBuilder( 150 );
        // Starting with "true" lets every condition be appended as " AND ...". It also keeps the
        // text non-empty, so WHERE is always written.
        StringBuilder where = new StringBuilder( "true" );
        sb.append( "SELECT id, concat( title, ' [ ', comment, ' ]' ) FROM contract " );
        // Присоединяем таблицу связей договоров с метками
        sb.append( " LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id " );
        if( isAgent )
        {
            sb.append( "LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id " );
            where
            .append( " AND par.pid=? AND par.val=?" );
        }

        // Both placeholders get the same value, so a contract matches only when every bit of
        // filter is set in gr. For example, filter 6 accepts gr 7 or 14 but not 4.
        if( filter > 0 )
        {
            where.append( " AND gr&?=?" );
        }
        // A contract counts as open when it has no date2 or one no earlier than today; today's
        // date is bound in setValuesToPs.
        if( !showClosed )
        {
            where.append( " AND (date2 IS NULL OR ?<=date2 ) " );
        }
        // A mask of only spaces adds no condition here, but it still counts as given in the gr=0
        // rule below.
        if( contractMask != null && contractMask.trim().length() > 0 )
        {
            where.append( " AND UPPER(title) REGEXP ?" );
        }
        if( contractComment != null && contractComment.trim().length() > 0 )
        {
            where.append( " AND UPPER(comment) REGEXP ?" );
        }
        if( id > 0 )
        {
            where.append( " AND contract.id = ? " );
        }
        if( firm > 0 )
        {
            where.append( " AND pfid=?" );
        }
        if( type == 1 || type == 0 )
        {
            where.append( " AND fc=?" );
        }
        // Only a filter of exactly 0 can trigger this. With the default of -1 the gr=0 limit is
        // never added, while filter=0 with no mask, comment, firm or type restricts the result to
        // contracts with gr 0.
        if( filter == 0 && contractMask == null && contractComment == null && firm == 0 && type == -1 )
        {
            where.append( " AND gr=0" );
        }

        // Appended after every condition that has a placeholder, and setValuesToPs binds nothing
        // for it.
        ContractDao.addLabelAndDomainFilter( where, user );

        if( del == 0 )
        {
            where.append( " AND del=0" );
        }
        // Keeps only contracts whose scid is 0 or -1.
        if( !showSub )
        {
            where.append( " AND scid IN ( 0, -1 )" );
        }
        if( where.length() > 0 )
        {
            sb.append( " WHERE " );
            sb.append( where );
        }
        sb.append( " ORDER BY title" );
        // The limit for the requested page is added last, after ORDER BY.
        sb.append( Page.toSqlLimit( page ) );

        String query = sb.toString();

        try( PreparedStatement ps = conSlave.prepareStatement( query ) )
        {
            int i = 1;
            // Binding starts at index 1 and follows the order of the conditions above.
            i = setValuesToPs( id, firm, type, filter, showClosed, contractMask, contractComment, user, i, ps );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    addListItem( contracts, rs.getString( 1 ), rs.getString( 2 ) );
                }
            }
        }

        // Stays 1 if the count query returns no row.
        int records = 1;
        sb = new StringBuilder( 50 );
        // The count query leaves out the label join, the ordering and the limit, but reuses the
        // same WHERE text, so it is bound by the same call.
        sb.append( "SELECT count(*) FROM contract " );
        if( isAgent )
        {
            sb.append( "LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id " );
        }

        if( where.length() > 0 )
        {
            sb.append( " WHERE " );
            sb.append( where );
        }

        query = sb.toString();

        try( PreparedStatement ps = conSlave.prepareStatement( query ) )
        {
            int i = 1;

            i = setValuesToPs( id, firm, type, filter, showClosed, contractMask, contractComment, user, i, ps );

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    records = rs.getInt( 1 );
                }
            }
        }

        // allRecord is set every time; the page attributes follow only when a page size was asked
        // for.
        contracts.setAttribute( "allRecord", String.valueOf( records ) );
        if( page.getPageSize() > 0 )
        {
            Page.setRecordCount( page, records );
            setPageAttribute( contracts, page );
        }
    }

    /**
     * Binds values in the order the conditions were appended and returns the next free index. The
     * arguments must be the same ones used to build the query, or every later value lands on the
     * wrong placeholder.
     */
    protected int setValuesToPs( int id, int firm, int type, long filter, boolean showClosed, String contractMask, String contractComment, User user, int i, PreparedStatement ps )
        throws SQLException
    {
        // Repeats the agent check on the user object, which gives the same answer as isAgent in
        // doAction.
        if( user != null && PermissionOfRoles.userIsAgent( user ) )
        {
            // par.pid takes the user's contract pid and par.val takes its contract cid.
            ps.setInt( i++, user.getContractPid() );
            ps.setInt( i++, user.getContractCid() );
        }
        if( filter > 0 )
        {
            ps.setLong( i++, filter );
            ps.setLong( i++, filter );
        }
        if( !showClosed )
        {
            // Today's date, converted for SQL, is used in the open-contract test.
            ps.setDate( i++, TimeUtils.convertDateToSqlDate( new Date() ) );
        }
        if( contractMask != null && contractMask.trim().length() > 0 )
        {
            // Upper-cased to match UPPER(title) and UPPER(comment) in the query.
            ps.setString( i++, contractMask.toUpperCase() );
        }
        if( contractComment != null && contractComment.trim().length() > 0 )
        {
            ps.setString( i++, contractComment.toUpperCase() );
        }
        if( id > 0 )
        {
            ps.setInt( i++, id );
        }
        if( firm > 0 )
        {
            ps.setInt( i++, firm );
        }
        if( type == 1 || type == 0 )
        {
            ps.setInt( i++, type );
        }
        return i;
    }
}
