/*
 * Contains two tests of contract status periods. The first runs in a rolled-back transaction: it
 * sets status 0 from ten days ago with no end, then status 4 from two days ago to two days ahead.
 * It checks that the old period is split around the new one and that the contract's current status
 * becomes 4. The second test needs data/data.properties and commits its rows, because
 * ContractStatusSetter works on its own connections. It runs the setter as if five days had passed
 * and checks that the default status starts the day after the period ends, then deletes its rows
 * by hand.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * Статус договора: новый период вытесняет пересекающиеся части старых, текущий статус договора
 * обновляется.
 */
public class ContractStatusDaoTest
{
    /**
     * Opens a new connection to the test database using the db.* system properties, with local
     * defaults.
     */
    private static Connection connect()
        throws Exception
    {
        return DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                            System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
    }

    @Test
    public void periodIsSplitByNewStatus()
        throws Exception
    {
        try( Connection con = connect() )
        {
            con.setAutoCommit( false );
            try( ContractDao contractDao = new ContractDao( con, 0 ) )
            {
                Contract contract = new Contract().setTitle( "status-test" ).setDateFrom( TimeUtils.convertLocalDateToDate( LocalDate.now() ) );
                contractDao.update( contract );
                int cid = contract.getId();

                ContractStatusDao dao = new ContractStatusDao( con );
                LocalDate today = LocalDate.now();
                // Without a dateTo, status 0 runs open-ended from ten days ago.
                dao.changeStatus( new ContractStatus().setContractId( cid ).setStatus( 0 )
                    .setDateFrom( TimeUtils.convertLocalDateToDate( today.minusDays( 10 ) ) ), 0, false );
                dao.changeStatus( new ContractStatus().setContractId( cid ).setStatus( 4 )
                    .setDateFrom( TimeUtils.convertLocalDateToDate( today.minusDays( 2 ) ) )
                    .setDateTo( TimeUtils.convertLocalDateToDate( today.plusDays( 2 ) ) ), 0, false );

                // There are three periods: status 0 from day -10 to day -3, status 4 from day -2
                // to day +2, and status 0 again from day +3 onward.
                List<ContractStatus> list = dao.getStatusList( cid );
                assertEquals( 3, list.size() );
                assertEquals( 0, list.get( 0 ).getStatus() );
                // The first piece ends the day before the new period starts: (today - 2) - 1 =
                // today - 3.
                assertEquals( today.minusDays( 3 ), TimeUtils.convertDateToLocalDate( list.get( 0 ).getDateTo() ) );
                assertEquals( 4, dao.getStatus( cid, 0, today ).getStatus() );
                // Day +3 is the first day after the status 4 period, so the old status 0 applies
                // again.
                assertEquals( 0, dao.getStatus( cid, 0, today.plusDays( 3 ) ).getStatus() );
                // Before day -10 no period exists, so getStatus returns null.
                assertNull( dao.getStatus( cid, 0, today.minusDays( 11 ) ) );
                // The contract row's own status column follows the status that is current today.
                assertEquals( 4, contractDao.get( cid ).getStatus() );
            }
            finally
            {
                con.rollback();
            }
        }
    }

    @Test
    public void defaultStatusIsSetAfterLastPeriodEnds()
        throws Exception
    {
        // assumeTrue skips the test, rather than failing it, when the data configuration is
        // absent.
        assumeTrue( Files.exists( Paths.get( "data/data.properties" ) ), "no data/data.properties" );
        Setup previous = Setup.getSetup();
        Setup setup = new Setup( "data", "data" );
        Setup.setSetup( setup );
        // cid is declared outside the try block so the cleanup in finally can use it.
        int cid = 0;
        try( Connection con = connect(); ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            LocalDate today = LocalDate.now();
            Contract contract = new Contract().setTitle( "status-setter-test" ).setDateFrom( TimeUtils.convertLocalDateToDate( today ) );
            contractDao.update( contract );
            cid = contract.getId();
            new ContractStatusDao( con ).changeStatus( new ContractStatus().setContractId( cid ).setStatus( 4 )
                .setDateFrom( TimeUtils.convertLocalDateToDate( today.minusDays( 2 ) ) )
                .setDateTo( TimeUtils.convertLocalDateToDate( today.plusDays( 2 ) ) ), 0, false );

            // the setter runs on its own connections, so the rows above are committed (autocommit)
            ContractStatusSetter setter = new ContractStatusSetter();
            // Day +5 is past the end of the period on day +2, so the setter has to end it.
            setter.setExecutingTime( TimeUtils.convertLocalDateToCalendar( today.plusDays( 5 ) ) );
            setter.initTask( setup, 0, "" ).runLocal();

            // getError is null when the run completed without an error.
            assertNull( setter.getError() );
            Contract after = contractDao.get( cid );
            assertEquals( StatusCache.getInstance().getDefaultStatus(), after.getStatus() );
            // The status changes on day +3, the first day after the period's last day.
            assertEquals( today.plusDays( 3 ), TimeUtils.convertDateToLocalDate( after.getStatusTimeChange() ) );
        }
        finally
        {
            // The cleanup needs a fresh connection because the rows were committed. Status rows
            // and log rows are deleted before the contract itself.
            try( Connection con = connect(); Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM contract_status WHERE cid=" + cid );
                st.executeUpdate( "DELETE FROM contract_status_log WHERE cid=" + cid );
                st.executeUpdate( "DELETE FROM contract WHERE id=" + cid );
            }
            Setup.setSetup( previous );
        }
    }
}
