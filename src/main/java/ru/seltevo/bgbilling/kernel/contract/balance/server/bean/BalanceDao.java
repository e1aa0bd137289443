/*
 * Reads monthly contract balance records over a JDBC connection supplied by the caller.
 * getContractBalance returns the stored record of one month, or rolls the latest earlier record
 * forward into a new record for that month, or returns an empty one; getContractBalanceList
 * returns only stored records for the months a period covers. Both map rows through getFromRS, and
 * both compare months as the single ordinal yy*12+mm.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Помесячные балансы договоров (таблица contract_balance: cid, yy, mm, summa1 - входящий остаток,
 * summa2 - приход, summa3 - наработка, summa4 - расход).
 */
public class BalanceDao
{
    /**
     * Never closed here; the caller owns the connection and its transaction.
     */
    private final Connection con;

    public BalanceDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Maps the current row only; the caller must already have moved the ResultSet onto it with
     * next().
     */
    private static ContractBalance getFromRS( ResultSet rs )
        throws SQLException
    {
        return new ContractBalance()
            .setContractId( rs.getInt( "cid" ) )
            .setYear( rs.getInt( "yy" ) )
            .setMonth( rs.getInt( "mm" ) )
            .setIncomingSaldo( rs.getBigDecimal( "summa1" ) )
            .setPayments( rs.getBigDecimal( "summa2" ) )
            .setAccounts( rs.getBigDecimal( "summa3" ) )
            .setCharges( rs.getBigDecimal( "summa4" ) );
    }

    /**
     * Баланс месяца; если за месяц записи нет - последний более ранний месяц (входящий остаток -
     * его исходящий), если нет и его - нулевой баланс месяца.
     */
    public ContractBalance getContractBalance( int contractId, int year, int month )
        throws SQLException
    {
        // yy*12+mm turns a month into one ordinal, e.g. March 2024 is 2024*12+3 = 24291, so the <=
        // bound with descending order and LIMIT 1 yields the latest month up to the requested one.
        String query = "SELECT * FROM contract_balance WHERE cid=? AND yy*12+mm<=?*12+? ORDER BY yy DESC, mm DESC LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, year );
            ps.setInt( 3, month );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    ContractBalance balance = getFromRS( rs );
                    // An exact match is returned as stored. Otherwise, e.g. asking for May when
                    // the latest record is February, a new May record is built whose incoming
                    // saldo is February's outgoing balance, with no other sums set by this code.
                    if( balance.getYear() == year && balance.getMonth() == month )
                    {
                        return balance;
                    }
                    return new ContractBalance().setContractId( contractId ).setYear( year ).setMonth( month )
                        .setIncomingSaldo( balance.toBalance() );
                }
            }
        }
        // No record at or before the month: only contract, year and month are set.
        return new ContractBalance().setContractId( contractId ).setYear( year ).setMonth( month );
    }

    /**
     * Балансы договора за месяцы периода, по возрастанию.
     */
    public List<ContractBalance> getContractBalanceList( int contractId, Period period )
        throws SQLException
    {
        Calendar from = TimeUtils.convertDateToCalendar( period.getDateFrom() );
        Calendar to = TimeUtils.convertDateToCalendar( period.getDateTo() );
        String query = "SELECT * FROM contract_balance WHERE cid=? AND yy*12+mm>=? AND yy*12+mm<=? ORDER BY yy, mm";
        List<ContractBalance> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            // Calendar.MONTH is zero-based, hence +1 to match mm; a null start gives 0, which
            // leaves the lower bound open.
            ps.setInt( 2, from == null ? 0 : from.get( Calendar.YEAR ) * 12 + from.get( Calendar.MONTH ) + 1 );
            // A null end gives Integer.MAX_VALUE, so every later month matches.
            ps.setInt( 3, to == null ? Integer.MAX_VALUE : to.get( Calendar.YEAR ) * 12 + to.get( Calendar.MONTH ) + 1 );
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

}
