/*
 * Builds the data for a contract status monitor: a MySQL helper table holding each contract's
 * latest balance month, and a paged contract search that assembles one SQL statement from many
 * optional filters. createBalanceDump must have run on the same database before contractSearch,
 * because the search joins contract_status_balance_dump to pick each contract's balance row. The
 * search appends clauses in a fixed order (select list, joins, WHERE, GROUP BY, HAVING, ORDER BY,
 * LIMIT) and binds its placeholders in the order they were appended. getFromRS then maps each row
 * by column position.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusMonitorDao
    extends AbstractDao<MonitorStatusResult>
{
    /**
     * Table rebuilt by createBalanceDump and left-joined by contractSearch under the alias
     * last_balance.
     */
    protected static final String BALANCE_DUMP_TABLE = "contract_status_balance_dump";

    /**
     * Whitelist for the sort text, which is pasted into ORDER BY: "title desc, id" matches, while
     * anything containing quotes, parentheses or semicolons is rejected.
     */
    private static final Pattern SORT_PATTERN = Pattern.compile( "[\\w.,\\s]+" );

    public ContractStatusMonitorDao(Connection con)
    {
        super(con, "contract_status");
    }

    /**
     * Replaces the dump table with one row per contract holding the latest year and month in
     * contract_balance not after the current month. It returns a new calendar for the current
     * time. Months are folded into the index yy*12+(mm-1) so that MAX picks the latest one. For
     * example, yy=10, mm=3 gives 122, and 122%12+1 = 3 with FLOOR(122/12) = 10 restores both
     * parts.
     */
    public Calendar createBalanceDump()
        throws SQLException
    {
        try (Statement st = con.createStatement() )
        {
            // Dropping first lets CREATE TABLE ... SELECT succeed on every call.
            st.executeUpdate("DROP TABLE IF EXISTS contract_status_balance_dump");
        }

        String query = "CREATE TABLE contract_status_balance_dump( UNIQUE(cid) ) SELECT cid, MAX(yy*12+(mm-1))%12 + 1 AS mm, FLOOR(MAX(yy*12+(mm-1)) / 12) AS yy FROM contract_balance WHERE ((yy*12) + mm)<=((?*12) + ?) GROUP BY cid";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            Calendar calendar = TimeUtils.convertDateToCalendar(new Date());
            ps.setInt(1, calendar.get(Calendar.YEAR));
            // Calendar months start at 0, so one is added to match the 1-based mm column.
            ps.setInt(2, calendar.get(Calendar.MONTH) + 1);
            ps.executeUpdate();
        }

        return new GregorianCalendar();
    }

    /**
     * Returns one page of contracts and stores the unpaged total into page. status and
     * serviceAccountMaxServices are comma-separated integers, and saldoFrom and saldoTo are
     * decimal strings. An invalid id list, number or sort raises SQLException before any query
     * runs.
     */
    public SearchResult<MonitorStatusResult> contractSearch(
            int saldoShowMode,
            int saldoAccountMonths,
            float serviceAccountMaxValue, String serviceAccountMaxServices,
            String status,
            int mode,
            boolean subContract,
            boolean balanceLimit,
            boolean balancePrevLimit,
            int statusPeriod,
            String statusPeriodUnit,
            Set<Integer> label,
            Set<Integer> notLabel,
            String saldoFrom,
            String saldoTo,
            BigDecimal saldoAcconuntsMore,
            String sort,
            Page page)
            throws SQLException
    {
        String query = "SELECT SQL_CALC_FOUND_ROWS contract.id, contract.title, contract.comment, contract.status, contract_status.date1, ";
        // Mode 1 leaves summa3 and summa4 out of saldo only when the latest balance row is for the
        // current month. Mode 2 always subtracts them, and any other mode reports 0.
        if(saldoShowMode == 1)
        {
            Calendar now = new GregorianCalendar();
            int yy = now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH) + 1;

            query += "if (";
            query += "last_balance.yy="+yy+" AND last_balance.mm="+mm+",";
            query += "IFNULL(balance.summa1 + balance.summa2, 0),";
            query += "IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)";
            query += " ) AS saldo";
        }
        else if(saldoShowMode == 2)
        {
            query += "IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)";
            query += " AS saldo";
        }
        else
        {
            query += "0 AS saldo";
        }

        query += ", contract_status.date2";

        // accounts is the negated sum over the balance2 rows joined below; this aggregate is why
        // GROUP BY contract.id is added later.
        if(saldoAccountMonths > 0)
        {
            query += ", IFNULL(-SUM(balance2.summa3+balance2.summa4),0) as accounts ";
        }

        // balance is joined on exactly the month stored in the dump table. A contract with no
        // balance row gets NULLs, which the IFNULL calls turn into 0.
        query += " FROM contract LEFT JOIN "+BALANCE_DUMP_TABLE+ " AS last_balance ON contract.id=last_balance.cid ";
        query += " LEFT JOIN contract_balance AS balance ON contract.id=balance.cid AND balance.yy=last_balance.yy AND balance.mm=last_balance.mm";

        query +=  " LEFT JOIN contract_status ";
        query += " ON contract.id=contract_status.cid AND contract_status.date1<=CURDATE()";
        query += " AND (contract_status.date2 IS NULL OR contract_status.date2>=CURDATE())";

        // Builds an OR list covering saldoAccountMonths months that end with the previous month.
        // With previous month mm=2 and 15 months: the first clause takes months 1–2 of yy, leaving
        // 13; years=1 adds all of yy-1; monthsRest=1 adds month 12 of yy-2. That gives 2+12+1 =
        // 15.
        if(saldoAccountMonths > 0)
        {
            int months = saldoAccountMonths;
            query += " LEFT JOIN contract_balance AS balance2 ON contract.id=balance2.cid AND (1=0";

            Calendar now = new GregorianCalendar();
            now.add(Calendar.MONTH,-1);
            now.set(Calendar.DAY_OF_MONTH,1);
            int yy = now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH)+1;

            query += " OR (balance2.yy=";
            query += yy;
            query += " AND balance2.mm<=";
            query += mm;
            query += " AND balance2.mm>";
            query += mm-months;
            query += ")";

            months -= mm;
            if( months > 0 )
            {
                int years = months/12;
                if( years>0 )
                {
                    query += " OR (balance2.yy<";
                    query += yy;
                    query += " AND balance2.yy>=";
                    query += yy-years;
                    query += ")";
                }
                int monthsRest = months%12;
                if( monthsRest>0 )
                {
                    query += " OR (balance2.yy=";
                    query += (yy-years-1);
                    query += " AND balance2.mm>";
                    query += (12-monthsRest);
                    query += ")";
                }
            }

            query += ") ";
        }

        // Sums contract_account per contract for the listed services over the current and previous
        // month. HAVING later compares MAX of this sum with the bound serviceAccountMaxValue.
        if(serviceAccountMaxValue >= 0)
        {
            query += " LEFT JOIN (SELECT cid, SUM(summa) AS summa FROM contract_account WHERE 1=1";
            query += " AND contract_account.sid IN (" + toIdList( serviceAccountMaxServices ) + ")";

            query += " AND (1=0 ";
            Calendar now = new GregorianCalendar();
            now.set(Calendar.DAY_OF_MONTH,1);
            int yy = now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH)+1;
            int months = 2;
            // When mm is above 2, one clause takes the months after mm-2, and the loop ends
            // because months turns negative. When mm=1, all of year yy is taken, then month 12 of
            // yy-1. When mm=2, all of year yy is taken and the loop stops at months=0.
            while(months>0)
            {
                if(mm > months)
                {
                    query += " OR (contract_account.yy="+yy;
                    query += " AND contract_account.mm>"+(mm-months)+") ";
                }
                else
                    query += " OR contract_account.yy="+yy+" ";

                months-=mm;
                yy--;
                mm=12;
            }
            query += ")";
            query += " GROUP BY cid) AS contract_account ON contract.id=contract_account.cid";
        }

        if(Utils.notBlankString(status))
            query += " WHERE contract.status IN (" + toIdList( status ) + " ) ";
        else
            query += " WHERE true";

        if(mode >= 0 )
            query += " AND contract.mode=" + mode;

        // With subContract set, sub-contracts are kept only when sub_mode=1; otherwise only
        // contracts with scid<=0 remain.
        if(subContract)
            query += " AND (contract.scid<=0 OR (contract.scid>0 AND contract.sub_mode=1) ) ";
        else
            query += " AND contract.scid<=0 ";

        query += " AND contract.del=0 ";

        query += " AND (contract.date2 IS NULL OR contract.date2>=CURDATE()) ";

        if(balanceLimit)
        {
            query += "AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma ";
        }

        // Current-month rows compare only summa1 with closesumma, while rows of any other month
        // compare the full difference.
        if(balancePrevLimit)
        {
            Calendar now = new GregorianCalendar();
            now.set(Calendar.DAY_OF_MONTH,1);
            int yy = now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH)+1;
            query += "AND ((balance.mm="+mm+" AND balance.yy="+yy+
                     " AND (balance.summa1)<contract.closesumma)"+
                    " OR ((balance.mm!="+mm+" OR balance.yy!="+yy+
                     ") AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma)) ";
        }

        // "day" selects a DAY interval and any other unit means months. The filter keeps contracts
        // whose current status began at least statusPeriod units ago.
        if(statusPeriod > 0)
        {
            query +=  " AND contract_status.date1<=DATE_SUB(CURDATE(), INTERVAL ";
            query +=  statusPeriod;

            if( statusPeriodUnit.equals("day") )
                query += " DAY) ";
            else
                query += " MONTH) ";
        }

        if(label != null && !label.isEmpty())
        {
            query += " AND contract.id IN ( SELECT contract_id FROM contract_label_link WHERE label_id IN ( " +
                     Utils.toString(label) + " ) )";
        }

        if(notLabel != null && !notLabel.isEmpty())
        {
            query += " AND contract.id NOT IN ( SELECT contract_id FROM contract_label_link WHERE label_id IN ( " +
                     Utils.toString(notLabel) + " ) )";
        }

        if(saldoAccountMonths > 0 || serviceAccountMaxValue >= 0)
            query+=" GROUP BY contract.id ";

        // The always-true HAVING 1>0 lets every filter below start with AND. HAVING is used
        // because saldo and accounts are select-list aliases.
        query+=" HAVING 1>0";
        BigDecimal saldoFromValue = null;
        BigDecimal saldoToValue = null;
        if(Utils.notBlankString(saldoFrom))
        {
            saldoFromValue = toDecimal( saldoFrom );
            query+=" AND saldo>=?";
        }
        if(Utils.notBlankString(saldoTo))
        {
            saldoToValue = toDecimal( saldoTo );
            query+=" AND saldo<=?";
        }

        // saldoAcconuntsMore is written as a plain decimal, so 100 gives saldo < accounts - 100.
        if(saldoAccountMonths > 0)
        {
            query += " AND saldo < accounts - ";
            query += saldoAcconuntsMore.toPlainString();
        }
        
        if( serviceAccountMaxValue >= 0 )
            query += " AND IFNULL(MAX(contract_account.summa),0)<=? ";

        if( Utils.notBlankString(sort) )
        {
            if( !SORT_PATTERN.matcher( sort ).matches() )
                throw new SQLException( "Invalid sort: " + sort );
            query += " ORDER BY " + sort;
        }

        // SQL_CALC_FOUND_ROWS in the select lets foundRows read the unpaged total afterwards on
        // the same connection.
        query +=  Page.toSqlLimit(page);

        if( getLogger().isDebugEnabled() )
            getLogger().debug( query );

        List<MonitorStatusResult> res = null;
        try( PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS) )
        {
            // Binding follows append order: saldoFrom, saldoTo, then the service account cap.
            // Reordering the HAVING clauses means reordering these calls too.
            int index = 1;
            if( saldoFromValue != null )
                ps.setBigDecimal(index++, saldoFromValue);
            if( saldoToValue != null )
                ps.setBigDecimal(index++, saldoToValue);
            if( serviceAccountMaxValue >= 0 )
                ps.setFloat(index++, serviceAccountMaxValue);

            try ( ResultSet rs = ps.executeQuery() )
            {
                res = getListFromRS(rs);
            }
			Page.setRecordCount(page, ServerUtils.foundRows(con));
        }

        return new SearchResult<MonitorStatusResult>(page).setList(res);
    }

    /**
     * Keeps only integers and skips blank parts, so " 1, ,2" becomes "1,2". A null input yields
     * NULL, so IN (NULL) matches no row. Any non-integer part raises SQLException naming the whole
     * input.
     */
    private static String toIdList(String ids)
        throws SQLException
    {
        if( ids == null )
            return "NULL";
        StringBuilder result = new StringBuilder();
        for( String id : ids.split(",") )
        {
            String value = id.trim();
            if( value.isEmpty() )
                continue;
            try
            {
                int number = Integer.parseInt(value);
                if( result.length() > 0 )
                    result.append(',');
                result.append(number);
            }
            catch( NumberFormatException e )
            {
                throw new SQLException( "Invalid id list: " + ids, e );
            }
        }
        return result.toString();
    }

    /**
     * Wraps a parse failure of the trimmed text in SQLException, so callers handle a single
     * exception type.
     */
    private static BigDecimal toDecimal(String value)
        throws SQLException
    {
        try
        {
            return new BigDecimal(value.trim());
        }
        catch( NumberFormatException e )
        {
            throw new SQLException( "Invalid number: " + value, e );
        }
    }

    @Override
    protected void updateImpl(MonitorStatusResult object)
        throws SQLException
    {
    }

    @Override
    protected MonitorStatusResult getFromRS(ResultSet rs) throws SQLException {
        // Column positions follow the select list; column 6 is saldo, which is 0 when
        // saldoShowMode is neither 1 nor 2.
        return new MonitorStatusResult()
        .setContractId( rs.getInt(1) )
        .setContractTitle( rs.getString(2) )
        .setContractComment( rs.getString(3) )
        .setStatus( StatusCache.getInstance().getStatusTitle( rs.getInt(4) ) )
        .setStatusDate( TimeUtils.formatDate(rs.getDate(5) ))
        .setSaldo( Utils.formatCost( BigDecimal.valueOf( rs.getDouble(6) ) ) )
        .setStatusDateTo( TimeUtils.formatDate(rs.getDate(7) ));
    }
}
