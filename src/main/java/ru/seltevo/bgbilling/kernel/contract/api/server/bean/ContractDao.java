/*
 * Data access for contracts. getFromRS maps rows of the contract table to Contract beans, which
 * are read by id, title, id list, super contract, pattern or filter, and written by updateImpl;
 * parameter values go through the inherited AbstractEntityAttrDao methods. Higher operations build
 * on these: createFromPattern inserts a contract, links it into a super contract's hierarchy, sets
 * its status, tariffs and labels, and then publishes ContractCreateEvent. closeContract and
 * freeContract change dates, status and hierarchy fields. All work runs on the Connection given to
 * the constructor, which the DAO never closes; only addLabelAndDomainFilter takes its own pooled
 * connection.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.ContractCommentPatternDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.PermissionKitDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * Договоры (таблица contract) и их параметры (таблицы contract_parameter_type_N через
 * {@link AbstractEntityAttrDao}; описания параметров - contract_parameters_pref).
 * Поля: gr - маска групп, pswd - пароль, date1/date2 - период, mode - режим баланса (0 - кредит,
 * 1 - дебет), closesumma - лимит, pgid - группа параметров, fc - лицо, del - скрытый, scid -
 * суперконтракт (0 - нет, -1 - сам суперконтракт), sub_mode - режим баланса субдоговора
 * (0 - зависимый), sub_list - список зависимых субдоговоров, status/status_date - текущий статус.
 */
public class ContractDao
    extends AbstractEntityAttrDao<Contract>
    implements AutoCloseable
{
    /**
     * Concatenated into every query of this class, so queries here always target this one table.
     */
    private static final String TABLE = "contract";

    /**
     * The base class keeps userId; createFromPattern later hands it to the status change and the
     * creation event. The static getContract passes 0.
     */
    public ContractDao( Connection con, int userId )
    {
        super( con, TABLE, null, CONTRACT_SUPPORT, 0, userId );
    }

    /**
     * Договор по коду или null.
     */
    public static Contract getContract( Connection con, int contractId )
        throws BGException
    {
        // A DAO is built per call. Since close does nothing, the caller's connection stays open
        // after the try block.
        try( ContractDao dao = new ContractDao( con, 0 ) )
        {
            return dao.get( contractId );
        }
    }

    @Override
    protected Directory<? extends Id> getEntitySpecAttrDirectory()
        throws BGException
    {
        // Created lazily on first use and kept in the inherited field, so later calls share one
        // ContractParameterGroupAttrDao on the same connection.
        if( entitySpecAttrDirectory == null )
        {
            entitySpecAttrDirectory = new ContractParameterGroupAttrDao( con );
        }
        return entitySpecAttrDirectory;
    }

    @Override
    protected Contract getFromRS( ResultSet rs, boolean loadAttributes )
        throws SQLException
    {
        // A NULL closesumma becomes BigDecimal.ZERO, and only del equal to 1 counts as hidden; any
        // other value reads as visible.
        Contract contract = new Contract()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setComment( rs.getString( "comment" ) )
            .setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) )
            .setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) )
            .setPassword( rs.getString( "pswd" ) )
            .setGroups( rs.getLong( "gr" ) )
            .setStatus( rs.getInt( "status" ) )
            .setStatusTimeChange( TimeUtils.convertSqlDateToDate( rs.getDate( "status_date" ) ) )
            .setSuperContractId( rs.getInt( "scid" ) )
            .setBalanceMode( rs.getInt( "mode" ) )
            .setBalanceSubMode( rs.getInt( "sub_mode" ) )
            .setDependSubList( rs.getString( "sub_list" ) )
            .setBalanceLimit( Optional.ofNullable( rs.getBigDecimal( "closesumma" ) ).orElse( BigDecimal.ZERO ) )
            .setPersonType( rs.getInt( "fc" ) )
            .setParamGroupId( rs.getInt( "pgid" ) )
            .setHidden( rs.getInt( "del" ) == 1 )
            .setDomainId( rs.getInt( "domainId" ) )
            .setPatternId( rs.getInt( "title_pattern_id" ) );
        // The entity id used for parameter values is the contract id itself, so the attribute
        // methods can find this contract's parameters.
        contract.setEntityId( contract.getId() );
        return contract;
    }

    public Contract getByTitle( String title )
        throws BGException
    {
        // When several rows share the title, the one with the highest id wins; no match gives
        // null.
        return getOne( "SELECT * FROM " + TABLE + " WHERE title=? ORDER BY id DESC LIMIT 1", title );
    }

    private Contract getOne( String query, Object param )
        throws BGException
    {
        // Binds exactly one parameter with setObject and maps only the first row, passing
        // loadAttributes as false.
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setObject( 1, param );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? getFromRS( rs, false ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Parameters are bound in order from index 1, so the query's placeholders must match params
     * one to one; with none, the query runs as written.
     */
    private List<Contract> getList( String query, Object... params )
        throws SQLException
    {
        List<Contract> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs, false ) );
                }
            }
        }
        return result;
    }

    public List<Contract> getContracts( List<Integer> ids )
        throws BGException
    {
        // Null or empty ids return a fresh empty list without a query, which also avoids sending
        // an empty IN () to the database.
        if( ids == null || ids.isEmpty() )
        {
            return new ArrayList<>();
        }
        try
        {
            // The Integer ids are joined into the IN list instead of being bound. Rows come back
            // sorted by title, not in the order of ids.
            return getList( "SELECT * FROM " + TABLE + " WHERE id IN (" + Utils.toString( ids ) + ") ORDER BY title" );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public List<Contract> getContractsByTitles( List<String> titles )
        throws BGException
    {
        List<Contract> result = new ArrayList<>();
        try
        {
            // Runs one query per title. Blank titles are skipped and the rest trimmed, and results
            // are appended in the order of titles. A title given twice therefore yields its
            // contracts twice, and a title shared by several rows yields all of them.
            for( String title : titles )
            {
                if( Utils.notBlankString( title ) )
                {
                    result.addAll( getList( "SELECT * FROM " + TABLE + " WHERE title=?", title.trim() ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Субдоговоры суперконтракта; subMode = -1 - все, иначе только с данным режимом баланса.
     */
    public List<Contract> getSubContracts( int superContractId, int subMode )
        throws SQLException
    {
        // Any negative subMode, not just -1, selects every sub-contract; both branches sort by
        // title.
        return subMode < 0
            ? getList( "SELECT * FROM " + TABLE + " WHERE scid=? ORDER BY title", superContractId )
            : getList( "SELECT * FROM " + TABLE + " WHERE scid=? AND sub_mode=? ORDER BY title", superContractId, subMode );
    }

    public List<Integer> getContractIdsByPatternId( int patternId )
        throws SQLException
    {
        List<Integer> result = new ArrayList<>();
        // Reads only ids, matched on title_pattern_id, the column getFromRS maps to patternId.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM " + TABLE + " WHERE title_pattern_id=?" ) )
        {
            ps.setInt( 1, patternId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( rs.getInt( 1 ) );
                }
            }
        }
        return result;
    }

    public int getCountByParameterGroupId( int parameterGroupId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + TABLE + " WHERE pgid=?" ) )
        {
            ps.setInt( 1, parameterGroupId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // COUNT(*) gives one row; the 0 fallback covers the case of no row at all.
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    /**
     * Список договоров по фильтру: заголовок и комментарий - регулярные выражения, faceType -1/-2 -
     * любое лицо, groupMask - хотя бы одна из групп.
     */
    public List<Contract> list( ContractFilters filters, Page page, String orderBy, Date onDate )
        throws SQLException
    {
        // Starting with 1=1 lets each filter append its AND clause without tracking whether it is
        // the first condition.
        StringBuilder where = new StringBuilder( " WHERE 1=1" );
        List<Object> params = new ArrayList<>();
        // Title and comment are matched with REGEXP, which matches anywhere in the value unless
        // anchored, so 'ab' matches 'xaby'.
        if( Utils.notBlankString( filters.getTitle() ) )
        {
            where.append( " AND title REGEXP ?" );
            params.add( filters.getTitle() );
        }
        if( Utils.notBlankString( filters.getComment() ) )
        {
            where.append( " AND comment REGEXP ?" );
            params.add( filters.getComment() );
        }
        // Any negative faceType, such as -1 or -2, leaves face unfiltered.
        if( filters.getFaceType() >= 0 )
        {
            where.append( " AND fc=?" );
            params.add( filters.getFaceType() );
        }
        // Bitwise test: a groupMask of 6 (bits 1 and 2) matches gr values of 2, 4 or 7, but not 1
        // or 8.
        if( filters.getGroupMask() > 0 )
        {
            where.append( " AND (gr & ?) > 0" );
            params.add( filters.getGroupMask() );
        }
        // Without sub-contracts, only rows with scid 0 (no hierarchy) and scid -1 (super
        // contracts) remain.
        if( !filters.isSubContracts() )
        {
            where.append( " AND scid IN (0, -1)" );
        }
        if( !filters.isHidden() )
        {
            where.append( " AND del=0" );
        }
        // A contract counts as open if it has no end date or ends on or after the date. The date
        // is onDate, or the current time when onDate is null.
        if( !filters.isClosed() )
        {
            Date date = onDate != null ? onDate : new Date();
            where.append( " AND (date2 IS NULL OR date2>=?)" );
            params.add( TimeUtils.convertDateToSqlDate( date ) );
        }
        // orderBy is appended verbatim when not blank, and Page.toSqlLimit adds the limit.
        // SQL_CALC_FOUND_ROWS asks the server to count all matches regardless of that limit.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + TABLE + where
            + ( Utils.notBlankString( orderBy ) ? " ORDER BY " + orderBy : "" ) + Page.toSqlLimit( page );
        List<Contract> result = getList( query, params.toArray() );
        // Read right after the select, on the same connection, to store the full match count in
        // page. For example, 230 matches shown 25 per page still record 230.
        Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        return result;
    }

    /**
     * Сохраняет основные поля договора (новый договор - при id &lt;= 0).
     */
    @Override
    protected void updateImpl( Contract contract )
        throws SQLException
    {
        // One shared column list serves both statements, so the bind order below is the same for
        // INSERT and UPDATE up to the sixteenth placeholder.
        String set = " SET title=?, comment=?, date1=?, date2=?, pswd=?, gr=?, mode=?, closesumma=?, pgid=?, fc=?, del=?,"
            + " scid=?, sub_mode=?, sub_list=?, domainId=?, title_pattern_id=?";
        boolean insert = contract.getId() <= 0;
        // status and status_date are written only on insert; an update through this method leaves
        // them as they are.
        String query = insert ? "INSERT INTO " + TABLE + set + ", status=?, status_date=?" : "UPDATE " + TABLE + set + " WHERE id=?";
        // Generated keys are requested for both statements but read only after an insert.
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setString( index++, contract.getTitle() );
            ps.setString( index++, Utils.maskNull( contract.getComment() ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateFrom() ) );
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateTo() ) );
            ps.setString( index++, Utils.maskNull( contract.getPassword() ) );
            ps.setLong( index++, contract.getGroups() );
            ps.setInt( index++, contract.getBalanceMode() );
            ps.setBigDecimal( index++, contract.getBalanceLimit() );
            ps.setInt( index++, contract.getParamGroupId() );
            ps.setInt( index++, contract.getPersonType() );
            ps.setInt( index++, contract.isHidden() ? 1 : 0 );
            ps.setInt( index++, contract.getSuperContractId() );
            ps.setInt( index++, contract.getBalanceSubMode() );
            ps.setString( index++, Utils.maskNull( contract.getDependSubList() ) );
            ps.setInt( index++, contract.getDomainId() );
            ps.setInt( index++, contract.getPatternId() );
            // The trailing placeholders differ: the seventeenth and eighteenth carry the status
            // fields for an insert, while the seventeenth is the WHERE id for an update.
            if( insert )
            {
                ps.setInt( index++, contract.getStatus() );
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getStatusTimeChange() ) );
            }
            else
            {
                ps.setInt( index++, contract.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The new key becomes both the id and the entity id. The same bean can then be
                // passed to update again, as createFromPattern does after the first save.
                contract.setId( ServerUtils.lastInsertId( ps ) );
                contract.setEntityId( contract.getId() );
            }
        }
    }

    /**
     * Закрывает договор датой date: дата окончания и статус "Закрыт" с date + 1.
     */
    public void closeContract( int contractId, int userId, int objectId, Date date )
        throws SQLException, BGException
    {
        // A missing contract raises a BGMessageException with a message for the user, instead of
        // returning.
        Contract contract = get( contractId );
        if( contract == null )
        {
            throw new BGMessageException( "Договор не найден." );
        }
        contract.setDateTo( date );
        // The end date is saved through update before the closed status is added.
        update( contract );
        // The status starts the day after date. Closing on 31 December gives a closed status from
        // 1 January, because Calendar.add rolls over into the next year.
        Calendar next = TimeUtils.convertDateToCalendar( date );
        next.add( Calendar.DAY_OF_YEAR, 1 );
        // Uses the two-argument changeStatus, whereas createFromPattern calls a three-argument
        // form with false.
        new ContractStatusDao( con ).changeStatus( new ContractStatus()
            .setContractId( contractId )
            .setObjectId( objectId )
            .setStatus( StatusCache.STATUS_CLOSED )
            .setDateFrom( next.getTime() )
            .setComment( "Договор закрыт" ), userId );
    }

    /**
     * Выводит субдоговор из подчинения суперконтракту; возвращает текст ошибки или null.
     */
    public String freeContract( int contractId )
        throws SQLException, BGException
    {
        // Errors come back as message text instead of exceptions; null means the contract was
        // freed.
        Contract contract = get( contractId );
        if( contract == null )
        {
            return "Договор не найден.";
        }
        // A super contract can leave only when it has no sub-contracts; a contract that is neither
        // super nor sub is refused.
        if( contract.isSuper() )
        {
            if( !getSubContracts( contractId, -1 ).isEmpty() )
            {
                return "У суперконтракта есть субдоговоры.";
            }
        }
        else if( !contract.isSub() )
        {
            return "Договор не входит в иерархию.";
        }
        // Read before the reset below clears scid. The follow-up branch runs only when this value
        // is positive, meaning the contract had a real super contract.
        int superContractId = contract.getSuperContractId();
        // Clears all three hierarchy fields in one statement: scid, sub_mode and the dependent sub
        // list.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE + " SET scid=0, sub_mode=0, sub_list='' WHERE id=?" ) )
        {
            ps.setInt( 1, contractId );
            ps.executeUpdate();
        }
        if( superContractId > 0 )
        {
            // The former super contract's dependent list is rebuilt. When its last sub-contract
            // has left, its scid returns from -1 to 0; the scid=-1 condition leaves any other
            // value untouched.
            updateSuperContractDependSubList( superContractId );
            if( getSubContracts( superContractId, -1 ).isEmpty() )
            {
                try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE + " SET scid=0 WHERE id=? AND scid=-1" ) )
                {
                    ps.setInt( 1, superContractId );
                    ps.executeUpdate();
                }
            }
        }
        return null;
    }

    /**
     * Пересчитывает у суперконтракта список зависимых (sub_mode=0) субдоговоров.
     */
    public void updateSuperContractDependSubList( int superContractId )
        throws SQLException
    {
        // Collects the ids of dependent sub-contracts (sub_mode 0) in title order and stores them,
        // joined by Utils.toString, in the super contract's sub_list.
        List<Integer> ids = new ArrayList<>();
        for( Contract sub : getSubContracts( superContractId, 0 ) )
        {
            ids.add( sub.getId() );
        }
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE + " SET sub_list=? WHERE id=?" ) )
        {
            ps.setString( 1, Utils.toString( ids ) );
            ps.setInt( 2, superContractId );
            ps.executeUpdate();
        }
    }

    /**
     * Смена пароля; pswd1 и pswd2 должны совпадать. checkOld - не менять на такой же пароль.
     * Возвращает true, если пароль изменён.
     */
    public boolean updatePassword( int contractId, String pswd1, String pswd2, boolean checkOld )
        throws SQLException, BGException
    {
        // Both entries must be non-null and equal before anything is read; otherwise a
        // BGMessageException is thrown.
        if( pswd1 == null || !pswd1.equals( pswd2 ) )
        {
            throw new BGMessageException( "Пароли не совпадают!" );
        }
        // A missing contract returns false, as does an unchanged password when checkOld is set.
        // True means the UPDATE changed at least one row.
        Contract contract = get( contractId );
        if( contract == null )
        {
            return false;
        }
        if( checkOld && pswd1.equals( contract.getPassword() ) )
        {
            return false;
        }
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE + " SET pswd=? WHERE id=?" ) )
        {
            ps.setString( 1, pswd1 );
            ps.setInt( 2, contractId );
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Пересчитывает комментарий договора по шаблону комментария, заданному в шаблоне договора.
     */
    public void updateContractComment( int contractId )
        throws Exception
    {
        // Contracts without a positive title_pattern_id are left unchanged. That value is passed
        // to ContractCommentPatternDao as the pattern id.
        Contract contract = get( contractId );
        if( contract == null || contract.getPatternId() <= 0 )
        {
            return;
        }
        String comment = new ContractCommentPatternDao( con ).transformValueToComment( contract.getPatternId(), contractId );
        // A null result keeps the stored comment.
        if( comment != null )
        {
            try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE + " SET comment=? WHERE id=?" ) )
            {
                ps.setString( 1, comment );
                ps.setInt( 2, contractId );
                ps.executeUpdate();
            }
        }
    }

    /**
     * Создаёт договор по шаблону: поля договора, статус, тарифы, метки; публикует ContractCreateEvent.
     */
    public Contract createFromPattern( ContractCreateData data, boolean check )
        throws Exception
    {
        // An unknown pattern stops creation before anything is written.
        ContractPattern pattern = new ContractPatternDao( con ).getPattern( data.getPatternId() );
        if( pattern == null )
        {
            throw new BGMessageException( "Шаблон договора не найден." );
        }

        // The start date is the given date, or today, with the time cleared to midnight. The
        // initial status and tariff periods also start from it.
        Date dateFrom = TimeUtils.clear_HOUR_MIN_MIL_SEC( data.getDateFrom() != null ? data.getDateFrom() : new Date() );
        Date dateTo = null;
        // daysToLive above 0 sets the end date; for example, 1 March plus 30 days gives 31 March.
        // Otherwise dateTo stays null and the contract has no end.
        if( pattern.getDaysToLive() > 0 )
        {
            Calendar calendar = TimeUtils.convertDateToCalendar( dateFrom );
            calendar.add( Calendar.DAY_OF_YEAR, pattern.getDaysToLive() );
            dateTo = calendar.getTime();
        }

        // Title sources in order: the trimmed custom title, then the plain title, then a title
        // built for dateFrom from the name pattern of the pattern's generator.
        String title = Utils.notBlankString( data.getCustomTitle() ) ? data.getCustomTitle().trim() : data.getTitle();
        if( Utils.isBlankString( title ) && pattern.getNamePatternId() > 0 )
        {
            // If the generator is not found, getContractTitle receives an empty pattern string.
            String namePattern = new BGGeneratorDao( con ).opt( pattern.getNamePatternId() ).map( generator -> generator.getPattern() ).orElse( "" );
            title = new ContractPatternDao( con ).getContractTitle( namePattern, dateFrom );
        }
        // Duplicate titles are refused before the insert. A blank title skips the check, because
        // the id will become the title.
        if( Utils.notBlankString( title ) && getByTitle( title ) != null )
        {
            throw new BGMessageException( "Договор с номером \"" + title + "\" уже существует." );
        }

        Contract contract = new Contract()
            .setTitle( Utils.notBlankString( title ) ? title : "" )
            .setComment( "" )
            .setPassword( data.getPassword() )
            .setDateFrom( dateFrom )
            .setDateTo( dateTo )
            .setGroups( pattern.getGroups() )
            .setBalanceMode( pattern.getMode() )
            .setBalanceLimit( pattern.getClosesumma() )
            .setParamGroupId( pattern.getParamsGroupId() )
            .setPersonType( pattern.getFc() )
            .setHidden( pattern.isHidden() )
            .setDomainId( pattern.getDomainId() )
            .setPatternId( pattern.getPatternId() )
            .setStatus( pattern.getStatus() )
            .setStatusTimeChange( dateFrom );
        // Only a positive super id makes the new contract a sub-contract with the requested
        // sub_mode; otherwise both fields keep their initial values.
        if( data.getContractSuperId() > 0 )
        {
            contract.setSuperContractId( data.getContractSuperId() ).setBalanceSubMode( data.getContractSubMode() );
        }
        // The first save inserts the row and assigns the id that the steps below depend on.
        update( contract );

        // With no title at all, the id becomes the title and the row is saved again; for example,
        // id 1523 gives title "1523".
        if( contract.getTitle().isEmpty() )
        {
            contract.setTitle( String.valueOf( contract.getId() ) );
            update( contract );
        }

        if( contract.isSub() )
        {
            // Marks the super contract with scid -1 only if it had scid 0, so an existing super
            // contract keeps its value.
            try( PreparedStatement ps = con.prepareStatement( "UPDATE " + TABLE + " SET scid=-1 WHERE id=? AND scid=0" ) )
            {
                ps.setInt( 1, contract.getSuperContractId() );
                ps.executeUpdate();
            }
            // Rebuilt after the insert, so a new dependent sub-contract is already included in the
            // list.
            updateSuperContractDependSubList( contract.getSuperContractId() );
            // the parameters chosen in the dialog are copied from the super contract
            if( data.getCopyParameterIds() != null )
            {
                for( EntityAttr attr : getContractParameters( contract.getSuperContractId(), new HashSet<>( data.getCopyParameterIds() ) ).values() )
                {
                    // Parameters the super contract has no value for come back as null and are
                    // skipped. updateContractParameter moves each copied attribute onto the new
                    // contract's id.
                    if( attr != null )
                    {
                        updateContractParameter( contract.getId(), attr );
                    }
                }
            }
        }

        // Writes the first status row: the pattern's status from dateFrom, using the
        // three-argument changeStatus with false.
        new ContractStatusDao( con ).changeStatus( new ContractStatus()
            .setContractId( contract.getId() )
            .setStatus( pattern.getStatus() )
            .setDateFrom( dateFrom )
            .setComment( "Договор создан по шаблону" ), userId, false );

        ContractTariffDao contractTariffDao = new ContractTariffDao( con );
        if( pattern.getTariffPlanList() != null )
        {
            for( String item : pattern.getTariffPlanList() )
            {
                // Each entry has the form plan:position. For example, "12:3" links plan 12 at
                // position 3, "12" uses position 0, and an entry whose plan part parses to 0 or
                // less is skipped. Every link gets the contract's own period.
                String[] parts = item.split( ":" );
                int tariffPlanId = Utils.parseInt( parts[0], 0 );
                if( tariffPlanId <= 0 )
                {
                    continue;
                }
                contractTariffDao.update( new ContractTariff()
                    .setContractId( contract.getId() )
                    .setTariffPlanId( tariffPlanId )
                    .setPosition( parts.length > 1 ? Utils.parseInt( parts[1], 0 ) : 0 )
                    .setPeriod( new ru.seltevo.common.model.Period( dateFrom, dateTo ) )
                    .setComment( "" ) );
            }
        }

        Set<Integer> labels = new HashSet<>();
        if( pattern.getContractLabels() != null )
        {
            labels.addAll( pattern.getContractLabels() );
        }
        // Each set bit of the 64-bit group mask adds a label, bit i giving label i + 2; groups 5
        // (bits 0 and 2) add labels 2 and 4. The set merges these with the pattern's labels
        // without duplicates.
        for( int i = 0; i < 64; i++ )
        {
            if( ( pattern.getGroups() & ( 1L << i ) ) != 0 )
            {
                labels.add( i + 2 );
            }
        }
        // Labels are written only when at least one was collected.
        if( !labels.isEmpty() )
        {
            new ContractLabelDao( con ).setContractLabelIds( contract.getId(), new ArrayList<>( labels ) );
        }

        // Published last, after every row is written, with the creating user, the pattern and the
        // check flag.
        EventProcessor.getInstance().publish( new ContractCreateEvent( userId, contract.getId(), pattern, check ) );

        return contract;
    }

    //*********************************** ПАРАМЕТРЫ ******************************************************//

    public EntityAttr getContractParameter( int contractId, int parameterId )
        throws BGException
    {
        // The parameter accessors delegate to AbstractEntityAttrDao, using the contract id as the
        // entity id.
        return getEntityAttribute( contractId, parameterId );
    }

    public Map<Integer, EntityAttr> getContractParameters( int contractId, Set<Integer> parameterIds )
        throws Exception
    {
        return getEntityAttributes( contractId, parameterIds );
    }

    public Map<Integer, String> getContractParameterValuesForParameterIds( int contractId, Set<Integer> parameterIds )
        throws Exception
    {
        return getEntityValueForIds( contractId, parameterIds );
    }

    public boolean updateContractParameter( int contractId, EntityAttr attr )
        throws SQLException, BGException
    {
        // The entity id is set before saving, so an attribute read from another contract, as in
        // createFromPattern's copy, is stored under contractId.
        attr.setEntityId( contractId );
        return updateEntityAttribute( contractId, attr );
    }

    public boolean deleteContractParameter( int contractId, int parameterId )
        throws BGException
    {
        return deleteEntityAttribute( contractId, parameterId );
    }

    private <T extends EntityAttr> Optional<T> opt( int contractId, int parameterId, Class<T> clazz )
        throws BGException
    {
        EntityAttr attr = getEntityAttribute( contractId, parameterId );
        // isInstance is false for null, so a missing value and a value of another attribute class
        // both give Optional.empty.
        return clazz.isInstance( attr ) ? Optional.of( clazz.cast( attr ) ) : Optional.empty();
    }

    public Optional<String> optContractParameterTextAsString( int contractId, int parameterId )
        throws BGException
    {
        return opt( contractId, parameterId, EntityAttrText.class ).map( EntityAttrText::getValue );
    }

    public Optional<String> optContractParameterEmailAsString( int contractId, int parameterId )
        throws BGException
    {
        // E-mail, multi-list and address values are turned into text by their toString; list
        // values use their title instead.
        return opt( contractId, parameterId, EntityAttrEmail.class ).map( EntityAttrEmail::toString );
    }

    public Optional<EntityAttrEmail> getContractParameterEmail( int contractId, int parameterId )
        throws BGException
    {
        return opt( contractId, parameterId, EntityAttrEmail.class );
    }

    public Optional<EntityAttrPhone> getContractParameterPhone( int contractId, int parameterId )
        throws BGException
    {
        return opt( contractId, parameterId, EntityAttrPhone.class );
    }

    public Boolean getContractParameterBoolean( int contractId, int parameterId, boolean def )
        throws BGException
    {
        // Falls back to def when the parameter has no value or is not a boolean attribute.
        return opt( contractId, parameterId, EntityAttrBoolean.class ).map( EntityAttrBoolean::getValue ).orElse( def );
    }

    public Optional<String> getContractParameterListAsString( int contractId, int parameterId )
        throws BGException
    {
        return opt( contractId, parameterId, EntityAttrList.class ).map( EntityAttrList::getTitle );
    }

    public Optional<String> getContractParameterMultiListAsString( int contractId, int parameterId )
        throws BGException
    {
        return opt( contractId, parameterId, EntityAttrMultiList.class ).map( EntityAttrMultiList::toString );
    }

    public Optional<String> getContractParameterAddressAsString( int contractId, int parameterId )
        throws BGException
    {
        return opt( contractId, parameterId, EntityAttrAddress.class ).map( EntityAttrAddress::toString );
    }

    /**
     * Ограничивает выборку договоров (таблица contract) наборами разрешений роли пользователя:
     * метками договоров и доменами, заданными в наборах. Параметров в запрос не добавляет.
     */
    public static void addLabelAndDomainFilter( StringBuilder where, User user )
    {
        // No user, or a role id of 0 or less, adds no restriction.
        if( user == null || user.getRoleId() <= 0 )
        {
            return;
        }
        Set<Integer> labels = new HashSet<>();
        Set<Integer> domains = new HashSet<>();
        // The method is static and receives no connection, so it takes one from the pool;
        // try-with-resources closes it.
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            List<Integer> kitIds = new ArrayList<>();
            try( PreparedStatement ps = con.prepareStatement( "SELECT permission_kit_ids FROM role WHERE id=?" ) )
            {
                ps.setInt( 1, user.getRoleId() );
                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                    {
                        // permission_kit_ids is parsed by Utils.toIntegerList. A missing role row
                        // leaves no kits, and therefore no restriction.
                        kitIds.addAll( Utils.toIntegerList( rs.getString( 1 ) ) );
                    }
                }
            }
            if( !kitIds.isEmpty() )
            {
                // Labels and domains are unioned over all kits of the role.
                for( PermissionKit kit : new PermissionKitDao( con ).getByIds( kitIds ) )
                {
                    if( kit.getContractLabels() != null )
                    {
                        labels.addAll( kit.getContractLabels() );
                    }
                    if( kit.getDomenIds() != null )
                    {
                        domains.addAll( kit.getDomenIds() );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // On any failure the filter appends AND 1=0, so the query matches nothing instead of
            // returning unfiltered rows.
            LogManager.getLogger().error( ex.getMessage(), ex );
            where.append( " AND 1=0" );
            return;
        }
        // Empty label or domain sets add no condition. The clauses refer to contract.id and
        // contract.domainId, so the surrounding query must expose the table under the name
        // contract.
        if( !labels.isEmpty() )
        {
            where.append( " AND contract.id IN (SELECT contract_id FROM contract_label_link WHERE label_id IN (" )
                .append( Utils.toString( labels ) ).append( "))" );
        }
        if( !domains.isEmpty() )
        {
            where.append( " AND contract.domainId IN (" ).append( Utils.toString( domains ) ).append( ")" );
        }
    }

    /**
     * Соединение принадлежит вызывающему; закрывать нечего, метод нужен для try-with-resources.
     */
    @Override
    public void close()
        throws BGException
    {
    }
}
