/*
 * Reads, totals, saves and deletes rows of the contract_payment table as Payment objects. Lookups
 * by one contract first turn the contract and its members setting into an id list through
 * ContractUtils and Utils.toIntegerList, then use the list queries, which fill a SearchResult with
 * rows and the total of summa. Deleting copies rows into the table of the same name with a
 * _deleted suffix before removing them. zeroBalancePayment works with BalanceUtils to offset a
 * negative balance with a payment.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.xml.ws.Holder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class PaymentDao
    extends AbstractIdDao<Payment>
{
    public PaymentDao( Connection con )
    {
        super( con, "contract_payment" );
    }

    public SearchResult<Payment> getPaymentList( int contractId, Period period, int members )
        throws SQLException
    {
        // The period is carried inside the search result, where searchPaymentList reads it for the
        // date conditions.
        SearchResult<Payment> searchResult = new SearchResult<Payment>( period, null );

        searchPaymentList( searchResult, contractId, members );

        return searchResult;
    }

    public void searchPaymentList( SearchResult<Payment> searchResult, int contractId, int members )
        throws SQLException
    {
        searchPaymentList( searchResult, Utils.toIntegerList(
            ContractUtils.getCidsStringForQuery( contractId, members, con ) ) );
    }

    /**
     * Возвращает список платежей.
     */
    public List<Payment> getPaymentList( List<Integer> contractIds, Period period, Holder<BigDecimal> totalSum )
        throws SQLException
    {
        SearchResult<Payment> searchResult = new SearchResult<>();
        searchResult.setPeriod( period );

        searchPaymentList( searchResult, contractIds );

        if (totalSum != null) {
            // The holder is optional; when given, it receives the total of the returned payments,
            // for example 300.00 for rows of 200.00 and 100.00.
            totalSum.value = searchResult.getSum();
        }
        return searchResult.getList();
    }

    public void searchPaymentList( SearchResult<Payment> searchResult, List<Integer> contractIds )
        throws SQLException
    {
        // Null arguments throw NullPointerException here, while an empty id list just returns and
        // leaves the result untouched.
        Objects.requireNonNull( searchResult, "searchResult must be not null" );
        Objects.requireNonNull( contractIds, "contractIds must be not null" );

        if( contractIds.isEmpty() )
        {
            return;
        }

        Period period = searchResult.getPeriod();
        List<Payment> result = searchResult.getList();

        // Rows are always ordered by dt ascending, and no sort set on the search result is
        // applied.
        String query = "SELECT * FROM " + tableName
            + " WHERE cid IN (" + Utils.toString( contractIds ) + ")"
            + queryPeriod( period, "dt" )
            + " ORDER BY dt";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // The period bounds added by queryPeriod are the only placeholders, so binding starts
            // at index 1.
            psSetPeriod( ps, 1, period );
            try( ResultSet rs = ps.executeQuery() )
            {
                BigDecimal sumL = BigDecimal.ZERO;
                while( rs.next() )
                {
                    sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                    result.add( getFromRS( rs ) );
                }
                searchResult.setSum( sumL );
            }
        }
    }

    public void searchLastPaymentList( SearchResult<Payment> searchResult, int contractId, int members,
        int lastPayments )
        throws SQLException
    {
        searchLastPaymentList( searchResult, Utils.toIntegerList(
            ContractUtils.getCidsStringForQuery( contractId, members, con ) ), lastPayments );
    }

    public void searchLastPaymentList( SearchResult<Payment> searchResult, List<Integer> contractIds, int lastPayments )
        throws SQLException
    {
        if( searchResult == null || contractIds == null || contractIds.isEmpty() )
        {
            return;
        }

        List<Payment> result = searchResult.getList();

        String query = "SELECT * FROM " + tableName
            + " WHERE cid IN (" + Utils.toString( contractIds )
            + ") ORDER BY dt DESC";
        // A limit of 0 or less returns every payment, newest first; a positive limit keeps that
        // many newest rows, and the sum covers only those rows.
        if( lastPayments > 0 )
        {
            query += " LIMIT " + lastPayments;
        }

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            try( ResultSet rs = ps.executeQuery() )
            {
                BigDecimal sumL = BigDecimal.ZERO;
                while( rs.next() )
                {
                    sumL = sumL.add( rs.getBigDecimal( "summa" ) );
                    result.add( getFromRS( rs ) );
                }
                searchResult.setSum( sumL );
            }
        }
    }

    @Override
    protected void updateImpl( Payment payment )
        throws SQLException
    {
        Objects.requireNonNull( payment, "payment must be not null" );

        // The bind order below must follow this column order, since prepareStatement builds the
        // statement from this list and the values are set by position.
        List<String> fields = Arrays.asList( "dt","cid","pt","uid","summa", "comment", "data", "module_id", "transaction_id", "create_datetime" );

        try( PreparedStatement ps = prepareStatement( payment, fields ) )
        {
            int index = 1;

            ps.setDate( index++, TimeUtils.convertDateToSqlDate( payment.getDate() ) );
            ps.setInt( index++, payment.getContractId() );
            ps.setInt( index++, payment.getTypeId() );
            ps.setInt( index++, payment.getUserId() );
            ps.setBigDecimal( index++, payment.getSum() );
            ps.setString( index++, payment.getComment() );
            ps.setString( index++, payment.getData() );
            psSetIntOrNull( ps, index++, payment.getModuleId() );
            ps.setString( index++, payment.getTransactionId() );
            // create_datetime receives the current time on each save, updates included.
            ps.setObject( index++, LocalDateTime.now() );

            // After the ten columns index is 11; it is passed with the statement to executeUpdate.
            executeUpdate( payment, index, ps );
        }
    }

    public void zeroBalancePayment( Date date, int contractId, int paymentTypeId )
        throws Exception
    {
        zeroBalancePayment( date, contractId, paymentTypeId, "Виртуальный платеж для обнуления баланса" );
    }

    public void zeroBalancePayment( Date date, int contractId, int paymentTypeId, String paymentComment )
        throws Exception
    {
        // A null date does nothing, not even a balance lookup.
        if( date != null )
        {
            try( BalanceUtils balanceUtils = new BalanceUtils( con ) )
            {
                BigDecimal balance = balanceUtils.getBalance( date, contractId );

                // A zero or positive balance needs no payment, so only a negative balance is
                // offset.
                if( balance.compareTo( BigDecimal.ZERO ) >= 0 )
                {
                    return;
                }

                // A balance of -250.00 yields a payment of 250.00 on the same date with user 0 and
                // module 0, after which the balance is recomputed for that date.
                BigDecimal delta = balance.abs();
                update( new Payment().setTypeId( paymentTypeId ).setContractId( contractId ).setDate( date ).setSum( delta ).setComment( paymentComment ).setUserId( 0 ).setModuleId( 0 ) );
                balanceUtils.updateBalance( date, contractId );
            }
        }
    }

    public List<Payment> getPaymentsById( List<Integer> paymentIds ) throws SQLException
    {
        Objects.requireNonNull( paymentIds, "paymentIds must be not null" );
        // An empty id list returns a new empty list without running a query.
        if( paymentIds.isEmpty() )
        {
            return new ArrayList<>();
        }

        String idList = Utils.toString( paymentIds );

        final String query = "SELECT * FROM " + tableName + " WHERE id IN (" + idList + ")";

        try(PreparedStatement ps = con.prepareStatement( query ))
        {
            try( ResultSet rs = ps.executeQuery() )
            {
                return getListFromRS( rs );
            }
        }
    }

    @Override
    protected int deleteImpl( int id ) throws SQLException {
        //Перенос удаленного платежа в таблицу _deleted
        String query = "INSERT INTO " + tableName + "_deleted SELECT * FROM " + tableName + " WHERE id=" + id;
        // The copy must run before super.deleteImpl removes the row, or nothing is left to copy;
        // SELECT * into the _deleted table needs both tables to share a column layout.
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.executeUpdate();
        }
        return super.deleteImpl( id );
    }

    /**
     * Copies and deletes the whole list with one statement each, without calling deleteImpl per
     * id; an empty list does nothing.
     */
    public void deletePaymentsById( List<Integer> paymentIds ) throws SQLException
    {
        Objects.requireNonNull( paymentIds, "paymentIds must be not null" );
        if( paymentIds.isEmpty() )
        {
            return;
        }

        String idList = Utils.toString( paymentIds );

        //Перенос удаленного платежа в таблицу _deleted
        String query = "INSERT INTO " + tableName + "_deleted SELECT * FROM " + tableName + " WHERE id IN (" + idList + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.executeUpdate();
        }
        //Удаление из таблицы contract_payment
        query = "DELETE FROM " + tableName + " WHERE id IN (" + idList + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.executeUpdate();
        }
    }

    @Override
    protected Payment getFromRS( ResultSet rs )
        throws SQLException
    {
        // module_id is read through getInteger, so a SQL NULL becomes null rather than 0.
        return new Payment()
            .setId( rs.getInt( "id" ) )
            .setTypeId( rs.getInt( "pt" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setDate( rs.getDate( "dt" ) )
            .setSum( rs.getBigDecimal( "summa" ) )
            .setComment( rs.getString( "comment" ) )
            .setUserId( rs.getInt( "uid" ) )
            .setModuleId( getInteger(rs, "module_id")  )
            .setTransactionId( rs.getString( "transaction_id" ) )
            .setTimeChange( rs.getTimestamp( "lm" ) )
            .setData( rs.getString( "data" ) );
    }

    private Integer getInteger( ResultSet rs, String name ) throws SQLException
    {
        // getInt returns 0 for SQL NULL, so wasNull, checked right after that read, tells a stored
        // 0 apart from a missing value.
        final int value = rs.getInt( name );

        return rs.wasNull()
            ? null
            : value;
    }

}
