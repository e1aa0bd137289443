/*
 * Loads payment or charge registers from Base64-encoded text files into payment_register and
 * payment_register_item, lists them, and posts or reverts them as contract payments or charges.
 * getLoadPatternList offers the configured patterns, and loadRegister parses each file line by the
 * chosen pattern, storing the valid lines plus a log of rejected ones. processRegister turns every
 * stored line into a Payment or Charge, remembers its id in balance_item_id, recalculates the
 * contract balance and sets the register status to 1. rollbackRegister deletes those entries and
 * returns the status to 0, and deleteRegister works only on status 0. The status column is the
 * shared state that getStatus checks before each of these operations.
 */
package ru.seltevo.bgbilling.kernel.integration.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

/**
 * Реестры платежей (type 0) и расходов (type 1): строки файла по шаблону из конфигурации ядра
 * (integration.payment.pattern.N.* / integration.charge.pattern.N.*: title, typeId - тип платежа/расхода,
 * columns - имена колонок через запятую: contract, summa, date (дд.мм.гггг), comment, прочие - доп. параметры,
 * delimiter - по умолчанию ";", charset - по умолчанию UTF-8), проводка в платежи/расходы договоров и откат.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService")
public class IntegrationServiceImpl
    extends AbstractService
    implements IntegrationService
{
    /**
     * Register type code for payments; every method here treats any other type value as charges,
     * and the SQL in registerItems tests r.type=0 the same way.
     */
    private static final int PAYMENT = 0;

    /**
     * Indexed by the status column: 0 after loading, 1 after posting, the only two values
     * setStatus is called with here.
     */
    private static final String[] STATUS_TITLES = { "Загружен", "Проведен" };

    /**
     * Builds the config prefix, e.g. type 1 and pattern "2" give "integration.charge.pattern.2.",
     * so keys such as "typeId" or "columns" are read without the prefix.
     */
    private ParameterMap getPattern( int type, String patternId )
    {
        return getSetup().sub( "integration." + (type == PAYMENT ? "payment" : "charge") + ".pattern." + patternId + "." );
    }

    @Override
    public SearchResult<Register> searchRegistersRowList( int type, Period period )
        throws BGException
    {
        return tryReturn( () -> {
            // LEFT JOIN keeps registers with no items in the list, with a NULL summa; IFNULL(?,
            // r.dt) compares r.dt with itself when a bound is null, so a null period or null bound
            // drops that limit.
            String query = "SELECT r.*, SUM(i.summa) AS summa FROM payment_register r LEFT JOIN payment_register_item i ON i.register_id=r.id"
                + " WHERE r.type=? AND r.dt>=IFNULL(?, r.dt) AND r.dt<=IFNULL(?, r.dt) GROUP BY r.id ORDER BY r.dt, r.id";
            List<Register> list = new ArrayList<>();
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                ps.setInt( 1, type );
                // With a null period both bounds are null and every register of the given type is
                // returned.
                ps.setDate( 2, period != null ? TimeUtils.convertDateToSqlDate( period.getDateFrom() ) : null );
                ps.setDate( 3, period != null ? TimeUtils.convertDateToSqlDate( period.getDateTo() ) : null );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        Register register = new Register();
                        register.setId( rs.getInt( "id" ) );
                        register.setDate( rs.getDate( "dt" ) );
                        register.setPatternTitle( rs.getString( "pattern_title" ) );
                        register.setTitle( rs.getString( "title" ) );
                        // A status outside 0..1 would not fit this array.
                        register.setStatus( STATUS_TITLES[rs.getInt( "status" )] );
                        register.setStringsCount( rs.getInt( "strings_count" ) );
                        register.setErrorCount( rs.getInt( "error_count" ) );
                        // SUM gives NULL for a register without items, so the value goes through
                        // Utils.maskNull before it is set.
                        register.setSumm( Utils.maskNull( rs.getBigDecimal( "summa" ) ) );
                        list.add( register );
                    }
                }
            }
            SearchResult<Register> result = new SearchResult<>();
            result.setList( list );
            return result;
        } );
    }

    @Override
    public List<KeyValue> getLoadPatternList( int type )
        throws BGException
    {
        List<KeyValue> result = new ArrayList<>();
        // Placeholder entry with key "0" comes before the configured patterns.
        result.add( new KeyValue( "0", "----" ) );
        getSetup().subIndexed( "integration." + (type == PAYMENT ? "payment" : "charge") + ".pattern." )
            .forEach( ( id, pattern ) -> result.add( new KeyValue( String.valueOf( id ), pattern.get( "title", "Шаблон " + id ) ) ) );
        return result;
    }

    @Override
    public int loadRegister( String patternId, int type, String data, Date date, String title )
        throws BGException
    {
        ParameterMap pattern = getPattern( type, patternId );
        int typeId = pattern.getInt( "typeId", 0 );
        // Checked before any parsing or database work, so a pattern without a positive typeId
        // leaves nothing behind.
        if( typeId <= 0 )
        {
            throw new BGMessageException( "Не задан тип " + (type == PAYMENT ? "платежа" : "расхода") + " в шаблоне " + patternId );
        }
        if( data == null || date == null )
        {
            throw new BGMessageException( "Нет файла или даты реестра" );
        }
        return tryReturn( () -> {
            // Column names map by position to the fields of each line; without a columns key the
            // layout is contract, summa, comment.
            String[] columns = pattern.get( "columns", "contract,summa,comment" ).split( "," );
            // The MIME decoder accepts Base64 split into lines; the pattern's charset name goes to
            // Charset.forName, and an unknown name makes it throw.
            String text = new String( Base64.getMimeDecoder().decode( data ), Charset.forName( pattern.get( "charset", "UTF-8" ) ) );

            List<Item> items = new ArrayList<>();
            StringBuilder log = new StringBuilder();
            // Counts blank lines too, so the numbers in the log match the lines of the file.
            int lineNumber = 0;
            int errors = 0;
            try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
            {
                // Splits on LF or CRLF; String.split drops trailing empty lines.
                for( String line : text.split( "\r?\n" ) )
                {
                    lineNumber++;
                    if( Utils.isBlankString( line ) )
                    {
                        continue;
                    }
                    // The delimiter is quoted so characters such as "|" or "." match literally;
                    // limit -1 keeps trailing empty fields, e.g. "A1;100;" gives three values, so
                    // positions stay aligned with columns.
                    String[] values = line.split( Pattern.quote( pattern.get( "delimiter", ";" ) ), -1 );
                    Contract contract = null;
                    BigDecimal summa = null;
                    // Lines start with the register date, and a "date" column overrides it; if
                    // parsing yields null the line fails the check below.
                    Date itemDate = date;
                    String comment = "";
                    JSONObject extra = new JSONObject();
                    // Stops at the shorter of columns and values: extra values are ignored, and
                    // missing ones leave their fields at the defaults above.
                    for( int i = 0; i < columns.length && i < values.length; i++ )
                    {
                        String column = columns[i].trim();
                        String value = values[i].trim();
                        switch( column )
                        {
                            case "contract" -> contract = contractDao.getByTitle( value );
                            case "summa" -> summa = Utils.parseBigDecimal( value, null );
                            case "date" -> itemDate = TimeUtils.parseDate( value, "dd.MM.yyyy" );
                            case "comment" -> comment = value;
                            // An empty column name skips that position, e.g. "contract,,summa"
                            // ignores the second value.
                            case "" -> {}
                            // Any other column name is kept as an extra parameter and stored as a
                            // JSON string.
                            default -> extra.put( column, value );
                        }
                    }
                    // Only the first failing field is reported, checked in the order contract,
                    // summa, date.
                    if( contract == null || summa == null || itemDate == null )
                    {
                        errors++;
                        log.append( "Строка " ).append( lineNumber ).append( ": " )
                            .append( contract == null ? "договор не найден" : summa == null ? "неверная сумма" : "неверная дата" )
                            .append( ": " ).append( line ).append( '\n' );
                        continue;
                    }
                    // Id and balanceItemId are 0 because the line is neither stored nor posted
                    // yet.
                    items.add( new Item( 0, itemDate, contract.getId(), summa, typeId, comment, extra.toString(), 0 ) );
                }
            }
            // The summary is prepended here because the counts are known only after the loop; e.g.
            // 10 non-blank lines with 2 rejected give "Строк: 10, загружено: 8, ошибок: 2".
            log.insert( 0, "Строк: " + (items.size() + errors) + ", загружено: " + items.size() + ", ошибок: " + errors + "\n" );

            int registerId;
            // The register row is written with status 0 even when every line was rejected, so the
            // log is kept.
            String query = "INSERT INTO payment_register (type, dt, pattern_id, pattern_title, title, status, strings_count, error_count, load_log, uid)"
                + " VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?)";
            try( PreparedStatement ps = getConnection().prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setInt( 1, type );
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
                ps.setString( 3, patternId );
                ps.setString( 4, pattern.get( "title", "Шаблон " + patternId ) );
                ps.setString( 5, Utils.maskNull( title ) );
                ps.setInt( 6, items.size() + errors );
                ps.setInt( 7, errors );
                ps.setString( 8, log.toString() );
                ps.setInt( 9, userId );
                ps.executeUpdate();
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    // The generated register id is needed to link the item rows below.
                    rs.next();
                    registerId = rs.getInt( 1 );
                }
            }

            query = "INSERT INTO payment_register_item (register_id, dt, cid, type_id, summa, comment, extra_params) VALUES (?, ?, ?, ?, ?, ?, ?)";
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                for( Item item : items )
                {
                    ps.setInt( 1, registerId );
                    ps.setDate( 2, TimeUtils.convertDateToSqlDate( item.date() ) );
                    ps.setInt( 3, item.contractId() );
                    ps.setInt( 4, item.typeId() );
                    ps.setBigDecimal( 5, item.summa() );
                    ps.setString( 6, item.comment() );
                    ps.setString( 7, item.extraParams() );
                    ps.executeUpdate();
                }
            }
            return registerId;
        } );
    }

    @Override
    public Result<RegisterItem> registerItems( int registerId )
        throws BGException
    {
        return tryReturn( () -> {
            Result<RegisterItem> result = new Result<>();
            // IF(r.type=0, ...) takes the type title from the payment or the charge type table by
            // register type; the LEFT JOINs keep items whose contract or type row is missing, with
            // null titles.
            String query = "SELECT i.*, c.title AS contract_title, IF(r.type=0, pt.title, ct.title) AS type_title FROM payment_register_item i"
                + " INNER JOIN payment_register r ON r.id=i.register_id LEFT JOIN contract c ON c.id=i.cid"
                + " LEFT JOIN contract_payment_types pt ON pt.id=i.type_id LEFT JOIN contract_charge_types ct ON ct.id=i.type_id"
                + " WHERE i.register_id=? ORDER BY i.id";
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                ps.setInt( 1, registerId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        RegisterItem item = new RegisterItem();
                        item.setBalanceItemId( rs.getInt( "balance_item_id" ) );
                        item.setDate( rs.getDate( "dt" ) );
                        item.setContract( rs.getString( "contract_title" ) );
                        item.setOperationTypeTitle( rs.getString( "type_title" ) );
                        item.setSumma( rs.getBigDecimal( "summa" ) );
                        item.setBalanceItemComment( rs.getString( "comment" ) );
                        // A null or blank extra_params is read as "{}", and every key is copied
                        // with its value as a string.
                        JSONObject extra = new JSONObject( Utils.maskBlank( rs.getString( "extra_params" ), "{}" ) );
                        for( String key : extra.keySet() )
                        {
                            item.getExtraParametersMap().put( key, extra.optString( key ) );
                        }
                        result.getList().add( item );
                    }
                }
            }
            // The load log travels as the "load_log" attribute; for an unknown register id neither
            // items nor attribute are set.
            try( PreparedStatement ps = getConnection().prepareStatement( "SELECT load_log FROM payment_register WHERE id=?" ) )
            {
                ps.setInt( 1, registerId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                    {
                        result.setAttribute( "load_log", rs.getString( 1 ) );
                    }
                }
            }
            return result;
        } );
    }

    @Override
    public void processRegister( int type, int registerId )
        throws BGException
    {
        tryCall( () -> {
            // Only a loaded register (status 0) may be posted; getStatus also throws if the id
            // does not exist for this type.
            if( getStatus( type, registerId ) != 0 )
            {
                throw new BGMessageException( "Реестр уже проведен" );
            }
            PaymentDao paymentDao = new PaymentDao( getConnection() );
            ChargeDao chargeDao = new ChargeDao( getConnection() );
            try( BalanceUtils balanceUtils = new BalanceUtils( getConnection() );
                 PreparedStatement ps = getConnection().prepareStatement( "UPDATE payment_register_item SET balance_item_id=? WHERE id=?" ) )
            {
                // Items are re-read from the table in id order rather than taken from the load.
                for( Item item : getItems( registerId ) )
                {
                    Date date = item.date();
                    int contractId = item.contractId();
                    BigDecimal summa = item.summa();
                    int balanceItemId;
                    if( type == PAYMENT )
                    {
                        Payment payment = new Payment().setContractId( contractId ).setTypeId( item.typeId() ).setDate( date ).setSum( summa )
                            .setComment( item.comment() ).setUserId( userId );
                        paymentDao.update( payment );
                        // The bean's id after update is written to balance_item_id below, which is
                        // what rollbackRegister deletes by.
                        balanceItemId = payment.getId();
                        context.publishAfterCommit( new PaymentEvent( userId, payment ) );
                        // Events go out only after commit; the second argument is 3 for payments
                        // and 4 for charges, with the positive sum.
                        context.publishAfterCommit( new ContractBalanceChangedEvent( contractId, 3, summa ) );
                    }
                    else
                    {
                        Charge charge = new Charge().setContractId( contractId ).setTypeId( item.typeId() ).setDate( date ).setSum( summa )
                            .setComment( item.comment() ).setUserId( userId );
                        chargeDao.update( charge );
                        balanceItemId = charge.getId();
                        context.publishAfterCommit( new ChargeEvent( userId, charge ) );
                        context.publishAfterCommit( new ContractBalanceChangedEvent( contractId, 4, summa ) );
                    }
                    // The contract balance is recalculated from the item's date for each item in
                    // turn.
                    balanceUtils.updateBalance( date, contractId );
                    ps.setInt( 1, balanceItemId );
                    ps.setInt( 2, item.id() );
                    ps.executeUpdate();
                }
            }
            // Status 1 is set only after every item has been posted.
            setStatus( registerId, 1 );
        } );
    }

    @Override
    public void rollbackRegister( int type, int registerId )
        throws BGException
    {
        tryCall( () -> {
            // Only a posted register (status 1) can be rolled back.
            if( getStatus( type, registerId ) != 1 )
            {
                throw new BGMessageException( "Реестр не проведен" );
            }
            PaymentDao paymentDao = new PaymentDao( getConnection() );
            ChargeDao chargeDao = new ChargeDao( getConnection() );
            try( BalanceUtils balanceUtils = new BalanceUtils( getConnection() ) )
            {
                for( Item item : getItems( registerId ) )
                {
                    if( type == PAYMENT )
                    {
                        paymentDao.delete( item.balanceItemId() );
                    }
                    else
                    {
                        chargeDao.delete( item.balanceItemId() );
                    }
                    // Mirrors the event sent when posting, with the sum negated.
                    context.publishAfterCommit( new ContractBalanceChangedEvent( item.contractId(), type == PAYMENT ? 3 : 4, item.summa().negate() ) );
                    balanceUtils.updateBalance( item.date(), item.contractId() );
                }
            }
            // Clears the links for the whole register at once, after all entries are deleted.
            try( PreparedStatement ps = getConnection().prepareStatement( "UPDATE payment_register_item SET balance_item_id=0 WHERE register_id=?" ) )
            {
                ps.setInt( 1, registerId );
                ps.executeUpdate();
            }
            // Back to status 0, so the register can be posted again or deleted.
            setStatus( registerId, 0 );
        } );
    }

    @Override
    public void deleteRegister( int type, int registerId )
        throws BGException
    {
        tryCall( () -> {
            // A posted register must be rolled back first so its payments or charges are not left
            // behind.
            if( getStatus( type, registerId ) != 0 )
            {
                throw new BGMessageException( "Реестр проведен, сначала откатите его" );
            }
            // Items are deleted before the register row.
            for( String query : new String[] { "DELETE FROM payment_register_item WHERE register_id=?", "DELETE FROM payment_register WHERE id=?" } )
            {
                try( PreparedStatement ps = getConnection().prepareStatement( query ) )
                {
                    ps.setInt( 1, registerId );
                    ps.executeUpdate();
                }
            }
        } );
    }

    /**
     * Filters by type as well, so a register of the other type reports "Реестр не найден".
     */
    private int getStatus( int type, int registerId )
        throws Exception
    {
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT status FROM payment_register WHERE id=? AND type=?" ) )
        {
            ps.setInt( 1, registerId );
            ps.setInt( 2, type );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    throw new BGMessageException( "Реестр не найден" );
                }
                return rs.getInt( 1 );
            }
        }
    }

    /**
     * Does not check the type; callers run getStatus first.
     */
    private void setStatus( int registerId, int status )
        throws Exception
    {
        try( PreparedStatement ps = getConnection().prepareStatement( "UPDATE payment_register SET status=? WHERE id=?" ) )
        {
            ps.setInt( 1, status );
            ps.setInt( 2, registerId );
            ps.executeUpdate();
        }
    }

    /**
     * Строка реестра; balanceItemId - код проведенного по ней платежа/расхода.
     */
    private record Item( int id, Date date, int contractId, BigDecimal summa, int typeId, String comment, String extraParams, int balanceItemId )
    {
    }

    /**
     * Loads every stored line of a register in id order, including balance_item_id, for posting
     * and rollback.
     */
    private List<Item> getItems( int registerId )
        throws Exception
    {
        List<Item> items = new ArrayList<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT * FROM payment_register_item WHERE register_id=? ORDER BY id" ) )
        {
            ps.setInt( 1, registerId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    items.add( new Item( rs.getInt( "id" ), rs.getDate( "dt" ), rs.getInt( "cid" ), rs.getBigDecimal( "summa" ), rs.getInt( "type_id" ),
                        rs.getString( "comment" ), rs.getString( "extra_params" ), rs.getInt( "balance_item_id" ) ) );
                }
            }
        }
        return items;
    }
}
