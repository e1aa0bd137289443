/*
 * Serves the contract balance web service: stored monthly balances, a running detail of payments,
 * charges and accruals, service accruals with their details, transfers of money between contracts,
 * and balance reports returned as a file or sent by mail. Database work runs on the connection
 * from getConnection inside tryReturn or tryCall from AbstractService. Reports are built in two
 * steps: reportRows gathers a header row plus data rows by calling this service's own listing
 * methods or DAOs, and buildReport renders them as CSV or HTML encoded in UTF-8. A transfer writes
 * a charge on the source and a payment on each target, recalculates balances and hands events to
 * context.publishAfterCommit.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.AbstractBalanceBean;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceBaseType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.dao.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import seltevo.billing.server.contract.bean.ContractUtils;

/**
 * endpointInterface binds this class to the BalanceService contract, so operation and parameter
 * names come from that interface, not from this class.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService")
public class BalanceServiceImpl
    extends AbstractService
    implements BalanceService
{
    /** Типы строк детализации баланса. */
    private static final int DETAIL_PAYMENT = 1;
    private static final int DETAIL_CHARGE = 2;
    private static final int DETAIL_RESERVE = 3;
    /**
     * Type of the opening row that carries the incoming saldo of the first month.
     */
    private static final int DETAIL_INCOMING = 7;
    /**
     * Type of the monthly accrual rows; the closing outgoing-rest row is also given this type.
     */
    private static final int DETAIL_ACCOUNT = 8;

    @Override
    public List<ContractBalance> contractBalanceList( int contractId, Period period )
        throws BGException
    {
        // Only stored months are returned; a month without a record is missing from the list
        // rather than rolled forward as getContractBalance does.
        return tryReturn( () -> new BalanceDao( getConnection() ).getContractBalanceList( contractId, period ) );
    }

    @Override
    public List<BalanceDetailItem> balanceDetailList( int contractId, Period period, boolean availableSum )
        throws BGException
    {
        // A start date is required because the detail opens with the start month's incoming saldo;
        // a missing end defaults to now.
        if( period == null || period.getDateFrom() == null )
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn( () -> {
            Connection con = getConnection();
            Date dateTo = period.getDateTo() != null ? period.getDateTo() : new Date();
            Calendar monthStart = TimeUtils.convertDateToCalendar( period.getDateFrom() );
            monthStart.set( Calendar.DAY_OF_MONTH, 1 );
            // full reaches back to day 1 of the start month, because the incoming saldo is a
            // month-start figure; e.g. a period from 15 March loads operations from 1 March so the
            // running rest is correct by the 15th.
            Period full = new Period( monthStart.getTime(), dateTo );
            String contractTitle = new ContractUtils( con ).getContractTitle( contractId, false );

            List<BalanceDetailItem> operations = new ArrayList<>();
            // Type maps are loaded for all types (null ids) only to title rows; an unknown type
            // code falls back to a generic title.
            Map<Integer, PaymentType> paymentTypes = new PaymentTypeDao( con ).getTypeMapByIds( null );
            for( Payment payment : new PaymentDao( con ).getPaymentList( contractId, full, 1 ).getList() )
            {
                PaymentType type = paymentTypes.get( payment.getTypeId() );
                operations.add( new BalanceDetailItem().setDate( payment.getDate() ).setType( DETAIL_PAYMENT )
                    .setTypeTitle( type != null ? type.getTitle() : "Платёж" ).setSum( payment.getSum() ).setComment( payment.getComment() ) );
            }
            Map<Integer, ChargeType> chargeTypes = new ChargeTypeDao( con ).getTypeMapByIds( null );
            for( Charge charge : new ChargeDao( con ).getChargeList( contractId, 0, full, 1 ).getList() )
            {
                ChargeType type = chargeTypes.get( charge.getTypeId() );
                // Charges enter with negated sums so that adding every item to rest works for both
                // kinds, e.g. a charge of 100 becomes -100.
                operations.add( new BalanceDetailItem().setDate( charge.getDate() ).setType( DETAIL_CHARGE )
                    .setTypeTitle( type != null ? type.getTitle() : "Расход" ).setSum( charge.getSum().negate() ).setComment( charge.getComment() ) );
            }
            // Sorting by date merges payments and charges into one timeline; List.sort is stable,
            // so on equal dates payments stay before charges.
            operations.sort( Comparator.comparing( BalanceDetailItem::getDate ) );

            List<BalanceDetailItem> result = new ArrayList<>();
            BalanceDao balanceDao = new BalanceDao( con );
            Calendar month = TimeUtils.convertDateToCalendar( period.getDateFrom() );
            month.set( Calendar.DAY_OF_MONTH, 1 );
            // Incoming saldo of the start month; if that month has no record, getContractBalance
            // carries over the latest earlier outgoing balance.
            ContractBalance first = balanceDao.getContractBalance( contractId, month.get( Calendar.YEAR ), month.get( Calendar.MONTH ) + 1 );
            BigDecimal rest = first.getIncomingSaldo();
            result.add( new BalanceDetailItem().setDate( month.getTime() ).setType( DETAIL_INCOMING ).setTypeTitle( "Входящий остаток" )
                .setSum( rest ).setSumAfterChange( rest ).setContractId( contractId ).setContractTitle( contractTitle ) );

            // index walks the sorted operations once across all months, so each operation is
            // applied exactly once.
            int index = 0;
            Calendar end = TimeUtils.convertDateToCalendar( dateTo );
            // Runs once per month from the start month to the month of dateTo; e.g. 15 March to 10
            // May visits March, April and May.
            while( !month.after( end ) )
            {
                Calendar next = (Calendar)month.clone();
                next.add( Calendar.MONTH, 1 );
                // Operations dated before the first day of the next month belong to the current
                // month; none can precede the start month because full begins there.
                while( index < operations.size() && operations.get( index ).getDate().before( next.getTime() ) )
                {
                    BalanceDetailItem item = operations.get( index++ );
                    rest = rest.add( item.getSum() );
                    result.add( item.setSumAfterChange( rest ).setContractId( contractId ).setContractTitle( contractTitle ) );
                }
                // The month's accrual is applied after its operations as one row dated the first
                // of the month; a zero accrual adds no row. Example: rest 500, a payment of 200
                // and an accrual of 300 give rows of 700 and then 400.
                ContractBalance balance = balanceDao.getContractBalance( contractId, month.get( Calendar.YEAR ), month.get( Calendar.MONTH ) + 1 );
                if( balance.getAccounts().signum() != 0 )
                {
                    rest = rest.subtract( balance.getAccounts() );
                    result.add( new BalanceDetailItem().setDate( month.getTime() ).setType( DETAIL_ACCOUNT ).setTypeTitle( "Наработка за месяц" )
                        .setSum( balance.getAccounts().negate() ).setSumAfterChange( rest ).setContractId( contractId )
                        .setContractTitle( contractTitle ) );
                }
                month = next;
            }

            // availableSum subtracts the contract's current reserve total once, after all months,
            // independent of the period; a null or zero reserve adds no row.
            if( availableSum )
            {
                BigDecimal reserve = new ReserveDao( con ).getReserveSum( contractId );
                if( reserve != null && reserve.signum() != 0 )
                {
                    rest = rest.subtract( reserve );
                    result.add( new BalanceDetailItem().setDate( dateTo ).setType( DETAIL_RESERVE ).setTypeTitle( "Резерв" )
                        .setSum( reserve.negate() ).setSumAfterChange( rest ).setContractId( contractId ).setContractTitle( contractTitle ) );
                }
            }
            // the last item carries the outgoing rest: the callers take it as the total
            result.add( new BalanceDetailItem().setDate( dateTo ).setType( DETAIL_ACCOUNT ).setTypeTitle( "Исходящий остаток" )
                .setSum( rest ).setSumAfterChange( rest ).setContractId( contractId ).setContractTitle( contractTitle ) );
            // Row order: incoming saldo, then for each month its operations and accrual, then the
            // reserve if any, then the outgoing rest.
            return result;
        } );
    }

    @Override
    public SearchResult<ContractAccount> contractAccountList( int contractId, Period period, int members )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();
            SearchResult<ContractAccount> result = new SearchResult<>( period, null );
            // members decides which contract codes enter the IN list of the query.
            String cids = ContractUtils.getCidsStringForQuery( contractId, members, con );
            if( cids == null || cids.isEmpty() )
            {
                // A null or empty contract set returns an empty list with sum zero instead of
                // running a query with an empty IN list.
                return result.setSum( BigDecimal.ZERO );
            }
            // from is used without a null check, so a start date is needed; a missing end means up
            // to now.
            Calendar from = TimeUtils.convertDateToCalendar( period.getDateFrom() );
            Calendar to = TimeUtils.convertDateToCalendar( period.getDateTo() != null ? period.getDateTo() : new Date() );
            String query = "SELECT * FROM contract_account WHERE cid IN (" + cids + ") AND yy*12+mm>=? AND yy*12+mm<=? ORDER BY yy, mm, cid, sid";
            BigDecimal sum = BigDecimal.ZERO;
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                // Month ordinals match the yy*12+mm column form: year*12 plus zero-based month
                // plus 1, e.g. January 2025 gives 24301.
                ps.setInt( 1, from.get( Calendar.YEAR ) * 12 + from.get( Calendar.MONTH ) + 1 );
                ps.setInt( 2, to.get( Calendar.YEAR ) * 12 + to.get( Calendar.MONTH ) + 1 );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        int yy = rs.getInt( "yy" );
                        int mm = rs.getInt( "mm" );
                        // Each row is dated the first of its month; GregorianCalendar months are
                        // zero-based, hence mm - 1.
                        ContractAccount account = new ContractAccount().setContractId( rs.getInt( "cid" ) ).setYear( yy ).setMonth( mm )
                            .setDate( new GregorianCalendar( yy, mm - 1, 1 ).getTime() ).setServiceId( rs.getInt( "sid" ) )
                            .setSum( rs.getBigDecimal( "summa" ) );
                        sum = sum.add( account.getSum() );
                        result.getList().add( account );
                    }
                }
            }
            // The sum covers every row of every listed contract across the whole period.
            return result.setSum( sum );
        } );
    }

    @Override
    public SearchResult<ContractAccountDetail> contractAccountDetailList( int contractId, int serviceId, Period period )
        throws BGException
    {
        return tryReturn( () -> {
            SearchResult<ContractAccountDetail> result = new SearchResult<>( period, null );
            // Overlap test: a detail counts if it starts no later than the period end and ends no
            // earlier than the period start, with a NULL end always passing; e.g. period 1-31
            // March selects 20 Feb-5 Mar and an open-ended detail from 10 Mar.
            String query = "SELECT * FROM contract_account_detail WHERE contract_id=? AND service_id=? AND date_from<=? AND (date_to IS NULL OR date_to>=?)"
                + " ORDER BY date_from";
            BigDecimal sum = BigDecimal.ZERO;
            try( PreparedStatement ps = getConnection().prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                ps.setInt( 2, serviceId );
                // A missing end defaults to now; the start is bound as given.
                ps.setTimestamp( 3, TimeUtils.convertDateToTimestamp( period.getDateTo() != null ? period.getDateTo() : new Date() ) );
                ps.setTimestamp( 4, TimeUtils.convertDateToTimestamp( period.getDateFrom() ) );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // Contract and service codes come from the arguments rather than the row,
                        // since the query already filters on them.
                        ContractAccountDetail detail = new ContractAccountDetail()
                            .setContractId( contractId )
                            .setServiceId( serviceId )
                            .setContractTariffId( rs.getInt( "contract_tariff_id" ) )
                            .setPeriod( new Period( rs.getTimestamp( "date_from" ), rs.getTimestamp( "date_to" ) ) )
                            .setEntityTitle( rs.getString( "entity_title" ) )
                            .setComment( rs.getString( "comment" ) )
                            .setCost( rs.getBigDecimal( "cost" ) )
                            .setAmount( rs.getBigDecimal( "amount" ) )
                            .setSum( rs.getBigDecimal( "summa" ) );
                        sum = sum.add( detail.getSum() );
                        result.getList().add( detail );
                    }
                }
            }
            return result.setSum( sum );
        } );
    }

    @Override
    public void contractBalanceTransfer( int contractId, Date date, List<BalanceDistributeData> distribution, boolean checkBalance )
        throws BGException
    {
        // Arguments are checked before any setup or database work.
        if( contractId <= 0 || date == null || distribution == null )
        {
            throw new BGIllegalArgumentException();
        }
        // Both transfer types come from kernel setup; a value not above zero stops the transfer
        // with a message meant for the user.
        int chargeTypeId = getSetup().getInt( KernelSetupKeys.TRANSFER_CHARGE_TYPE );
        int paymentTypeId = getSetup().getInt( KernelSetupKeys.TRANSFER_PAYMENT_TYPE );
        if( chargeTypeId <= 0 || paymentTypeId <= 0 )
        {
            throw new BGMessageException( "Не заданы типы расхода и платежа для переноса средств (transfer.charge.type, transfer.payment.type)." );
        }
        tryCall( () -> {
            Connection con = getConnection();
            // total counts only entries with a positive contract code and a positive amount, the
            // same filter the write loop applies, so the balance check covers exactly what is
            // moved. Example: 100 to contract 5, -5 to contract 6 and 50 to contract 0 give a
            // total of 100.
            BigDecimal total = BigDecimal.ZERO;
            for( BalanceDistributeData data : distribution )
            {
                if( data.getContractId() > 0 && data.getAmout().signum() > 0 )
                {
                    total = total.add( data.getAmout() );
                }
            }
            try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
            {
                // With checkBalance, the source balance on date must be at least total; an equal
                // balance passes, e.g. balance 100 against total 100.
                if( checkBalance && balanceUtils.getBalance( date, contractId ).compareTo( total ) < 0 )
                {
                    throw new BGMessageException( "Недостаточно средств для переноса." );
                }
                ContractUtils contractUtils = new ContractUtils( con );
                String from = contractUtils.getContractTitle( contractId, false );
                ChargeDao chargeDao = new ChargeDao( con );
                PaymentDao paymentDao = new PaymentDao( con );
                // Each target gets one charge on the source and one payment on itself, each
                // commented with the other contract's title; the target's balance is recalculated
                // right away.
                for( BalanceDistributeData data : distribution )
                {
                    if( data.getContractId() <= 0 || data.getAmout().signum() <= 0 )
                    {
                        continue;
                    }
                    String to = contractUtils.getContractTitle( data.getContractId(), false );
                    Charge charge = new Charge().setContractId( contractId ).setTypeId( chargeTypeId ).setDate( date )
                        .setSum( data.getAmout() ).setUserId( userId ).setComment( "Перенос на договор " + to );
                    chargeDao.update( charge );
                    Payment payment = new Payment().setContractId( data.getContractId() ).setTypeId( paymentTypeId ).setDate( date )
                        .setSum( data.getAmout() ).setUserId( userId ).setComment( "Перенос с договора " + from );
                    paymentDao.update( payment );
                    balanceUtils.updateBalance( date, data.getContractId() );
                    // Events are handed to publishAfterCommit, the charge before the payment for
                    // each target.
                    context.publishAfterCommit( new ChargeEvent( userId, charge ) );
                    context.publishAfterCommit( new PaymentEvent( userId, payment ) );
                }
                // One recalculation of the source covers every charge written to it in the loop.
                balanceUtils.updateBalance( date, contractId );
            }
        } );
    }

    @Override
    public void getDataSource( String type, int typeButton, int contractId, Period period, Holder<DataHandler> dataSource )
        throws BGException
    {
        // The whole report is built in memory and returned through the Holder as a DataHandler
        // with the matching MIME type.
        byte[] content = buildReport( type, typeButton, contractId, period );
        dataSource.value = new DataHandler( new ByteArrayDataSource( content, reportMimeType( type ) ) );
    }

    @Override
    public String sendEmail( String email, String type, int typeButton, int contractId, Period period )
        throws BGException
    {
        // A blank address is refused before the report is built.
        if( Utils.isBlankString( email ) )
        {
            throw new BGIllegalArgumentException( "email" );
        }
        byte[] content = buildReport( type, typeButton, contractId, period );
        // Any type other than csv gets an html file name, matching buildReport, which renders HTML
        // for every other type.
        String fileName = "balance." + ( "csv".equals( type ) ? "csv" : "html" );
        // sendMessage's return is read as an error text: a non-blank value goes back to the caller
        // unchanged, otherwise a confirmation naming the address is returned.
        String error = tryReturn( () -> new MailMsg( getSetup() ).sendMessage( new MailData( "contract.balance.report" )
            .setContractId( contractId ).setRecipients( email ).setSubject( "Отчёт по балансу договора" )
            .addPart( "file", "attachment", reportMimeType( type ), fileName, content ) ) );
        return Utils.notBlankString( error ) ? error : "Отчёт отправлен на " + email;
    }

    private static String reportMimeType( String type )
    {
        // The declared charset matches the UTF-8 encoding buildReport uses for the bytes.
        return "csv".equals( type ) ? "text/csv; charset=UTF-8" : "text/html; charset=UTF-8";
    }

    /**
     * Таблица раздела баланса: первая строка - заголовки.
     */
    private List<List<Object>> reportRows( int typeButton, int contractId, Period period )
        throws BGException
    {
        List<List<Object>> rows = new ArrayList<>();
        // typeButton picks the section: 0 payments, 1 charges, 7 paybacks, 2 service accruals, 3
        // monthly balances, 4 and 6 balance detail (6 with the reserve subtracted), 5 reserves;
        // any other value is rejected.
        switch( typeButton )
        {
            case 0, 1, 7 ->
            {
                rows.add( List.of( "Дата", "Тип", "Сумма", "Комментарий" ) );
                // Payments and charges share AbstractBalanceBean and BalanceBaseType, so one loop
                // formats all three lists.
                List<? extends AbstractBalanceBean<?>> list;
                Map<Integer, ? extends BalanceBaseType> types;
                Connection con = getConnection();
                try
                {
                    if( typeButton == 0 )
                    {
                        list = new PaymentDao( con ).getPaymentList( contractId, period, 1 ).getList();
                        types = new PaymentTypeDao( con ).getTypeMapByIds( null );
                    }
                    else
                    {
                        // Charges and paybacks both take their titles from the charge type map.
                        list = typeButton == 1 ? new ChargeDao( con ).getChargeList( contractId, 0, period, 1 ).getList()
                            : new ChargeDao( con ).getPaybackList( contractId, 0, period, 1 ).getList();
                        types = new ChargeTypeDao( con ).getTypeMapByIds( null );
                    }
                }
                catch( Exception ex )
                {
                    // This block runs outside tryReturn, so DAO errors are wrapped as BGException
                    // here.
                    throw new BGException( ex );
                }
                for( AbstractBalanceBean<?> item : list )
                {
                    BalanceBaseType itemType = types.get( item.getTypeId() );
                    // Arrays.asList is used because cells can be null, e.g. a missing comment,
                    // which List.of would reject with NullPointerException; an unknown type shows
                    // its numeric code.
                    rows.add( Arrays.asList( TimeUtils.format( item.getDate(), "dd.MM.yyyy" ), itemType != null ? itemType.getTitle() : item.getTypeId(),
                                             item.getSum(), item.getComment() ) );
                }
            }
            case 2 ->
            {
                rows.add( List.of( "Месяц", "Услуга", "Сумма" ) );
                // Reuses the service's own accrual listing with members 1; months print as
                // month.year, e.g. 03.2024.
                for( ContractAccount item : contractAccountList( contractId, period, 1 ).getList() )
                {
                    rows.add( Arrays.asList( String.format( "%02d.%d", item.getMonth(), item.getYear() ), item.getServiceId(), item.getSum() ) );
                }
            }
            case 3 ->
            {
                rows.add( List.of( "Месяц", "Входящий остаток", "Приход", "Наработка", "Расход", "Исходящий остаток" ) );
                for( ContractBalance item : contractBalanceList( contractId, period ) )
                {
                    rows.add( Arrays.asList( String.format( "%02d.%d", item.getMonth(), item.getYear() ), item.getIncomingSaldo(), item.getPayments(),
                                             item.getAccounts(), item.getCharges(), item.toBalance() ) );
                }
            }
            case 4, 6 ->
            {
                rows.add( List.of( "Дата", "Операция", "Сумма", "Остаток", "Комментарий" ) );
                // typeButton 6 asks for the available sum, which adds the reserve row before the
                // outgoing rest.
                for( BalanceDetailItem item : balanceDetailList( contractId, period, typeButton == 6 ) )
                {
                    rows.add( Arrays.asList( TimeUtils.format( item.getDate(), "dd.MM.yyyy" ), item.getTypeTitle(), item.getSum(),
                                             item.getSumAfterChange(), item.getComment() ) );
                }
            }
            case 5 ->
            {
                rows.add( List.of( "Период", "Тип", "Сумма", "Комментарий" ) );
                // Period and type code are placed in the row as objects and printed later through
                // String.valueOf.
                List<Reserve> list = tryReturn( () -> new ReserveDao( getConnection() ).getReserveList( contractId, period, 1 ) );
                for( Reserve item : list )
                {
                    rows.add( Arrays.asList( item.getPeriod(), item.getTypeId(), item.getSum(), item.getComment() ) );
                }
            }
            default -> throw new BGIllegalArgumentException( "typeButton" );
        }
        return rows;
    }

    private byte[] buildReport( String type, int typeButton, int contractId, Period period )
        throws BGException
    {
        List<List<Object>> rows = reportRows( typeButton, contractId, period );
        StringBuilder result = new StringBuilder();
        // Only the exact string csv selects CSV; any other type, null included, gives HTML.
        if( "csv".equals( type ) )
        {
            for( List<Object> row : rows )
            {
                StringJoiner line = new StringJoiner( ";" );
                for( Object value : row )
                {
                    // Every cell is quoted and inner quotes are doubled, so a semicolon or quote
                    // inside a comment stays within its cell; e.g. a"b becomes "a""b", and null
                    // becomes an empty quoted cell.
                    line.add( "\"" + ( value == null ? "" : String.valueOf( value ).replace( "\"", "\"\"" ) ) + "\"" );
                }
                // Cells are joined with semicolons and each row ends with CRLF.
                result.append( line ).append( "\r\n" );
            }
        }
        else
        {
            result.append( "<html><head><meta charset=\"UTF-8\"></head><body><table border=\"1\" cellspacing=\"0\">" );
            for( int i = 0; i < rows.size(); i++ )
            {
                // The first row holds the headers, so it is rendered with th cells and the rest
                // with td.
                String cell = i == 0 ? "th" : "td";
                result.append( "<tr>" );
                for( Object value : rows.get( i ) )
                {
                    // & is replaced first so that the entities produced for < and > are not
                    // escaped a second time.
                    result.append( '<' ).append( cell ).append( '>' ).append( value == null ? "" : String.valueOf( value ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) )
                        .append( "</" ).append( cell ).append( '>' );
                }
                result.append( "</tr>" );
            }
            result.append( "</table></body></html>" );
        }
        // UTF-8 bytes, matching the charset in reportMimeType and in the HTML meta tag.
        return result.toString().getBytes( StandardCharsets.UTF_8 );
    }
}
