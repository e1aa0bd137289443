/*
 * Stores and reads the autopayment records of contracts for one payment module over a JDBC
 * connection supplied by the caller, and leaves the actual charge and token revocation to
 * subclasses. Every query shown filters by moduleId, and every write stores it, so a manager works
 * only with its own module's rows. getFromRS is the single mapper from a row to an Autopayment and
 * is shared by getCurrentAutopayment and searchAutopayment; updateAutopayment writes the same
 * columns back.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Автоплатежи договоров модуля платёжной системы. Записи хранятся в таблице autopayment (id,
 * contract_id, module_id, mode, sum, date_from, date_to - null у действующей, mode_data,
 * access_token); списание и отключение у платёжной системы выполняет модуль.
 */
public abstract class AbstractAutopaymentManager
    extends BGLogger
{
    /**
     * The connection is owned by the caller: nothing here closes it. All statements run on it, and
     * searchAutopayment depends on that for its row count.
     */
    protected final Connection con;
    protected final int moduleId;

    public AbstractAutopaymentManager( Connection con, int moduleId )
    {
        this.con = con;
        this.moduleId = moduleId;
    }

    /**
     * Списывает amount по действующему автоплатежу договора.
     */
    public abstract void invokeAutopayment( int contractId, BigDecimal amount )
        throws Exception;

    /**
     * Отключает автоплатёж у платёжной системы (отзыв токена); запись сохраняет вызывающий.
     */
    public abstract void autopaymentOff( Autopayment autopayment )
        throws Exception;

    /**
     * Expects the cursor to sit on a row that has every autopayment column; an unknown mode code
     * becomes OFF, and date_to is passed through as the period end.
     */
    private Autopayment getFromRS( ResultSet rs )
        throws SQLException
    {
        return new Autopayment()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "contract_id" ) )
            .setModuleId( rs.getInt( "module_id" ) )
            .setMode( AutopaymentMode.getAutopaymentModeByCode( rs.getInt( "mode" ) ) )
            .setSum( rs.getBigDecimal( "sum" ) )
            .setPeriod( new PeriodWithTime( rs.getTimestamp( "date_from" ), rs.getTimestamp( "date_to" ) ) )
            .setModeData( rs.getString( "mode_data" ) )
            .setAccessToken( rs.getString( "access_token" ) );
    }

    /**
     * Действующий (незакрытый) автоплатёж договора или null.
     */
    public Autopayment getCurrentAutopayment( int contractId )
        throws SQLException
    {
        // If several open rows exist, the one with the highest id wins.
        String query = "SELECT * FROM autopayment WHERE contract_id=? AND module_id=? AND date_to IS NULL ORDER BY id DESC LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
    }

    /**
     * Сохраняет запись автоплатежа (id &lt;= 0 - новая).
     */
    public void updateAutopayment( Autopayment autopayment )
        throws SQLException
    {
        // Example: a new bean with id 0 and no period runs an INSERT with date_from set to now and
        // date_to null, and then receives the generated id.
        boolean update = autopayment.getId() > 0;
        String query = ( update ? "UPDATE" : "INSERT INTO" ) + " autopayment SET contract_id=?, module_id=?, mode=?, sum=?, date_from=?, date_to=?,"
            + " mode_data=?, access_token=?" + ( update ? " WHERE id=?" : "" );
        // A missing period becomes one that starts now and has no end, which marks the autopayment
        // as current.
        PeriodWithTime period = autopayment.getPeriod() != null ? autopayment.getPeriod() : new PeriodWithTime( java.time.LocalDateTime.now(), null );
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            ps.setInt( index++, autopayment.getContractId() );
            // The module always comes from the manager, never from the bean.
            ps.setInt( index++, moduleId );
            ps.setInt( index++, autopayment.getMode().getCode() );
            ps.setBigDecimal( index++, autopayment.getSum() );
            ps.setObject( index++, period.getLocalDateTimeFrom() );
            ps.setObject( index++, period.getLocalDateTimeTo() );
            ps.setString( index++, autopayment.getModeData() );
            ps.setString( index++, autopayment.getAccessToken() );
            if( update )
            {
                ps.setInt( index++, autopayment.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                autopayment.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        // Written back after the statement, so the caller sees the start time that was actually
        // stored, including a defaulted one.
        autopayment.setPeriod( period );
    }

    /**
     * История автоплатежей договора, новые первыми.
     */
    public void searchAutopayment( SearchResult<Autopayment> searchResult, int contractId )
        throws SQLException
    {
        // SQL_CALC_FOUND_ROWS makes MySQL count all matching rows despite the LIMIT taken from the
        // page. foundRows reads that count right after the query, on the same connection, so no
        // other statement may run in between.
        String query = "SELECT SQL_CALC_FOUND_ROWS * FROM autopayment WHERE contract_id=? AND module_id=? ORDER BY date_from DESC"
            + Page.toSqlLimit( searchResult.getPage() );
        List<Autopayment> list = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setInt( 2, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    list.add( getFromRS( rs ) );
                }
            }
        }
        Page.setRecordCount( searchResult.getPage(), ServerUtils.foundRows( con ) );
        searchResult.setList( list );
    }
}
