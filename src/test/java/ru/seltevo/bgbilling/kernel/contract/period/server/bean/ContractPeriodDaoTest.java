/*
 * Checks ContractPeriodDao on one period inside a rolled-back transaction. The stored period is
 * found by contract and appears in getContractPeriodList with argument 0 until its close event is
 * flagged as sent, and the flag can be set only once.
 */
package ru.seltevo.bgbilling.kernel.contract.period.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Расчётные периоды договора: событие закрытия отправляется один раз.
 */
public class ContractPeriodDaoTest
{
    @Test
    public void closeEventIsSentOnce()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                // A fixed contract id with no contract row; only the period is stored.
                int cid = 999_000_002;
                ContractPeriodDao dao = new ContractPeriodDao( con );
                // Fractional seconds are dropped from the base time used for both period bounds.
                LocalDateTime now = LocalDateTime.now().withNano( 0 );
                ContractPeriod period = new ContractPeriod().setContractId( cid ).setUserId( 1 )
                    .setPeriod( new PeriodWithTime( now.minusDays( 30 ), now.minusMinutes( 1 ) ) ).setGenerateCloseEvent( true );
                // After update, the period object carries the id used by the later lookups.
                dao.update( period );

                SearchResult<ContractPeriod> result = new SearchResult<>();
                dao.searchContractPeriod( result, cid );
                assertEquals( 1, result.getList().size() );
                assertTrue( dao.getContractPeriodList( 0 ).stream().anyMatch( p -> p.getId() == period.getId() ) );

                // The first call sets the flag and returns true; the second finds it already set
                // and returns false.
                assertTrue( dao.setSentCloseEventFlag( period.getId() ) );
                assertFalse( dao.setSentCloseEventFlag( period.getId() ) );
                assertTrue( dao.get( period.getId() ).isSentCloseEvent() );
                // Once flagged, the period no longer appears in the list.
                assertFalse( dao.getContractPeriodList( 0 ).stream().anyMatch( p -> p.getId() == period.getId() ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
