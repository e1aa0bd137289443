/*
 * Reads, totals, saves and deletes charge and payback rows of the contract_charge table, each row
 * mapped to a Charge by getFromRS. Lookups for one contract go through getPS, which turns the
 * contract and its members setting into a list of contract ids and adds optional type, date and
 * payback conditions; getList walks the rows while getSum reads one aggregate. Lookups over an
 * explicit id list fill a caller's SearchResult, adding each row to its list and setting its sum
 * to the total of summa.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class ChargeDao
    extends AbstractIdDao<Charge>
{
    public ChargeDao( Connection con )
    {
        super( con, "contract_charge" );
        // Maps the sort key "date" to the dt column; the map goes to getSQLOrder in
        // searchChargeList, where "date" is also the default key.
        fields = new HashMap<>();
        fields.put( "date", "dt");
    }

    /**
     * Возвращает список списаний.
     *
     * @param contractId       контракт
     * @param chargeTypeId     тип списания или 0
     * @param period           период
     * @param members          включая лицевые счета участников
     * @throws SQLException
     */
    public SearchResult<Charge> getChargeList( int contractId, int chargeTypeId, Period period, int members )
        throws SQLException
    {
        // Passes false as the payback flag, so only rows with payback false are returned; a
        // chargeTypeId of 0 or less adds no type condition.
        return getList( contractId, chargeTypeId, period, members, false );
    }

    /**
     * Возвращает список возвратов.
     *
     * @param contractId       контракт
     * @param paybackTypeId    тип возврата или 0
     * @param period           период
     * @param members          включая лицевые счета участников
     * @throws SQLException
     */
    public SearchResult<Charge> getPaybackList( int contractId, int paybackTypeId, Period period, int members )
        throws SQLException
    {
        return getList( contractId, paybackTypeId, period, members, true );
    }

    /**
     * isPayback null would leave the payback column unfiltered, while true or false restricts rows
     * to that value.
     */
    private SearchResult<Charge> getList( int contractId, int type, Period period, int members, Boolean isPayback )
        throws SQLException
    {
        SearchResult<Charge> searchResult = new SearchResult<Charge>();
        List<Charge> result = searchResult.getList();

        Date dateFrom = null;
        Date dateTo = null;
        // A null period means no date bounds, and getPS also drops either bound on its own when
        // that end is null.
        if( period != null )
        {
            dateFrom = period.getDateFrom();
            dateTo = period.getDateTo();
        }

        try( PreparedStatement ps = getPS( contractId, dateFrom, dateTo, type, members, isPayback, true ) )
        {
            // getPS returns null when no contract id string was built; the caller then gets an
            // empty list and a zero sum instead of an error.
            if( ps == null )
            {
                searchResult.setSum( BigDecimal.ZERO );
                return searchResult;
            }

            BigDecimal totalSum = BigDecimal.ZERO;

            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // The sum covers exactly the listed rows, so rows of 100.00 and 50.50 give
                    // 150.50.
                    totalSum = totalSum.add( rs.getBigDecimal( "summa" ) );
                    result.add( getFromRS( rs ) );
                }
                searchResult.setSum( totalSum );
            }
        }

        return searchResult;
    }

    public SearchResult<Charge> getChargeList( List<Integer> contractIds, Period period )
        throws SQLException
    {
        SearchResult<Charge> searchResult = new SearchResult<Charge>();
        searchResult.setPeriod( period );
        searchChargeList( searchResult, contractIds );
        return searchResult;
    }

    public void searchChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds )
        throws SQLException
    {
        if( searchResult == null || contractIds == null || contractIds.isEmpty() )
        {
            return;
        }

        Period period = searchResult.getPeriod();
        // Without an explicit sort the rows are ordered by the "date" key.
        String[] sort = searchResult.getSort() == null ? new String[] { "date" } : searchResult.getSort();
        List<Charge> result = searchResult.getList();

        // Contract ids are written into the SQL text, so only the period bounds are placeholders,
        // bound from index 1 by psSetPeriod.
        String query = "SELECT * FROM " + tableName
            + " WHERE cid IN (" + Utils.toString( contractIds ) + ")"
            + queryPeriod( period, "dt" )
            + getSQLOrder( sort, fields );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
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

    /**
     * This ignores the period and sort of the search result and always lists the newest rows
     * first.
     */
    public void searchLastChargeList( SearchResult<Charge> searchResult, List<Integer> contractIds, int lastCharges )
        throws SQLException
    {
        if( searchResult == null || contractIds == null || contractIds.isEmpty() )
        {
            return;
        }

        List<Charge> result = searchResult.getList();

        String query = "SELECT id, cid, comment, dt, pt, summa, uid, lm, payback FROM " + tableName
            + " WHERE cid IN (" + Utils.toString( contractIds ) + ") ORDER BY dt DESC";
        // A limit of 0 or less returns every row; a limit of 5 keeps the five newest rows across
        // all given contracts, and the sum covers only those five.
        if( lastCharges > 0 )
        {
            query += " LIMIT " + lastCharges;
        }
        try(PreparedStatement ps = con.prepareStatement( query ))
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

    public int deleteCharges( int contractId )
        throws SQLException
    {
        // Deletes every charge and payback row of the contract and returns the count that delete
        // reports.
        return delete( "cid=?", contractId );
    }

    /**
     * Yields zero both when getPS builds no statement and when no rows match, because the SQL if
     * turns the null of an empty SUM into 0.
     */
    public BigDecimal getSum( int contractId, Date dateFrom, Date dateTo, int typeId, int members, Boolean isPayback )
        throws SQLException
    {

        BigDecimal result = BigDecimal.ZERO;

        try( PreparedStatement ps = getPS( contractId, dateFrom, dateTo, typeId, members, isPayback, false ) )
        {
            if( ps == null )
            {
                return result;
            }

            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    result = rs.getBigDecimal( "sum" );
                }
            }
        }

        return result;
    }

    /**
     * isList chooses all columns for listing or a single sum column for getSum; the conditions
     * after FROM are the same for both.
     */
    private PreparedStatement getPS( int contractId, Date dateFrom, Date dateTo, int typeId, int members, Boolean isPayback, boolean isList )
        throws SQLException
    {
        String cids = ContractUtils.getCidsStringForQuery( contractId, members, con );
        if( cids == null )
        {
            return null;
        }

        String query = "SELECT "
            + ( isList
                ? "*"
                : "if ( SUM(summa) IS NOT NULL, SUM(summa), 0 ) as sum" )
            + " FROM " + tableName
            + " c WHERE c.cid IN(" + cids + ")";

        // Conditions are appended here and bound below in the same order: type, start date, end
        // date, payback. Changing one chain without the other shifts the parameter indexes.
        if( typeId > 0 )
        {
            query += " AND c.pt=?";
        }

        if( dateFrom != null )
        {
            query += " AND c.dt >= ?";
        }

        if( dateTo != null )
        {
            query += " AND c.dt <= ?";
        }

        if(isPayback != null)
        {
            query += " AND payback = ?";
        }

        PreparedStatement ps = con.prepareStatement( query );

        // With typeId 3 and only dateTo set, pt is bound at index 1 and the end date at index 2.
        int index = 1;
        if( typeId > 0 )
        {
            ps.setInt( index++, typeId );
        }
        if( dateFrom != null )
        {
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateFrom ) );
        }
        if( dateTo != null )
        {
            ps.setDate( index++, TimeUtils.convertDateToSqlDate( dateTo ) );
        }
        if(isPayback != null)
        {
            ps.setBoolean( index, isPayback );
        }
        return ps;
    }

    @Override
    protected void updateImpl( Charge charge )
        throws SQLException
    {
        Objects.requireNonNull( charge );

        // An id above zero updates the existing row by id; otherwise a new row is written.
        boolean update = charge.getId() > 0;

        // payback is set only on insert, so an update never turns a charge into a payback or back.
        String query = sqlCommandAndTable( update )
            + " SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?" + ( update ? " WHERE id=?" : ", payback=?" );
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;

            ps.setDate( index++, TimeUtils.convertDateToSqlDate( charge.getDate() ) );
            ps.setInt( index++, charge.getContractId() );
            ps.setInt( index++, charge.getTypeId() );
            ps.setInt( index++, charge.getUserId() );
            ps.setBigDecimal( index++, charge.getSum() );
            ps.setString( index++, charge.getComment() );
            if( !update )
            {
                ps.setBoolean( index, charge.isPayback() );
            }

            // index is 7 in both branches: for an insert it points at the payback value just
            // bound, for an update at the WHERE id placeholder, which is left unbound here and
            // handed with the statement to executeUpdate.
            executeUpdate( charge, index, ps );
        }
    }

    @Override
    protected Charge getFromRS( ResultSet rs )
        throws SQLException
    {
        // Needs the id, cid, comment, dt, pt, summa, uid, lm and payback columns, the same set
        // that searchLastChargeList selects.
        return new Charge().
            setId( rs.getInt( "id" ) ).
            setContractId( rs.getInt( "cid" ) ).
            setComment( rs.getString( "comment" ) ).
            setDate( rs.getDate( "dt" ) ).
            setTypeId( rs.getInt( "pt" ) ).
            setSum( rs.getBigDecimal( "summa" ) ).
            setUserId( rs.getInt( "uid" ) ).
            setTimeChange( rs.getTimestamp( "lm" ) ).
            setPayback( rs.getBoolean( "payback" ) );
    }
}
