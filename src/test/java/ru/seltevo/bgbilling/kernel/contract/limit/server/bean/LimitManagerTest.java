package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import seltevo.billing.server.contract.bean.LimitChangeTask;

/**
 * Временное изменение лимита: наступившее задание снимает своё изменение.
 */
public class LimitManagerTest
{
    @Test
    public void dueTaskRestoresLimit()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                int cid;
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract SET title='limit-test', closesumma=0", PreparedStatement.RETURN_GENERATED_KEYS ) )
                {
                    ps.executeUpdate();
                    try( ResultSet rs = ps.getGeneratedKeys() )
                    {
                        rs.next();
                        cid = rs.getInt( 1 );
                    }
                }
                LimitManager manager = new LimitManager( con );
                manager.updateContractLimit( 1, new BigDecimal( "-100" ), cid, "test", 3 );
                Calendar past = new GregorianCalendar();
                past.add( Calendar.DAY_OF_YEAR, -1 );
                manager.addMoveTask( new LimitChangeTask().setContractId( cid ).setDate( past.getTime() ).setUserId( 1 )
                    .setDeltaSum( new BigDecimal( "-100" ) ).setStatus( ContractLimitAvtoStatus.ON ) );
                assertEquals( 1, manager.getContractMoveTasks( cid ).size() );

                manager.initRestoreLimitTask( new GregorianCalendar() );
                manager.executeRestoreLimitTask( new GregorianCalendar(), "test" );

                assertTrue( manager.getContractMoveTasks( cid ).isEmpty() );
                try( PreparedStatement ps = con.prepareStatement( "SELECT closesumma FROM contract WHERE id=?" ) )
                {
                    ps.setInt( 1, cid );
                    try( ResultSet rs = ps.executeQuery() )
                    {
                        rs.next();
                        assertEquals( 0, BigDecimal.ZERO.compareTo( rs.getBigDecimal( 1 ) ) );
                    }
                }
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
