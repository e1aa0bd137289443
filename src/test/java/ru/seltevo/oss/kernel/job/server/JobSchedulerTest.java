/*
 * Checks that a job scheduled half a second ahead runs with the parameters it was given and then
 * leaves no row in the job table. The static latch and the volatile field pass the result from the
 * scheduler's thread to the test thread. The test is skipped when data/data.properties is absent.
 * It installs its own Setup for the run and puts the previous one back in the finally block.
 */
package ru.seltevo.oss.kernel.job.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Отложенное задание выполняется в назначенное время со своими параметрами и удаляется из job.
 */
public class JobSchedulerTest
{
    /**
     * Count of one, so the first call of TestJob releases the waiting test.
     */
    static final CountDownLatch RUN = new CountDownLatch( 1 );
    /**
     * Volatile so the value written on the job's thread is visible to the test thread.
     */
    static volatile String param;

    public static class TestJob
        implements Callable<Object>
    {
        @Override
        public Object call()
        {
            // Stored before countDown, so the value is already set when await returns in the test.
            param = JobContext.get().getJobParams().get( "reserveId", null );
            RUN.countDown();
            return null;
        }
    }

    @Test
    public void jobRunsWithItsParamsAndIsRemoved()
        throws Exception
    {
        assumeTrue( Files.exists( Paths.get( "data/data.properties" ) ), "no data/data.properties" );
        Setup previous = Setup.getSetup();
        Setup setup = new Setup( "data", "data" );
        Setup.setSetup( setup );
        try
        {
            JobScheduler.getInstance( "test", 0 ).schedule( TestJob.class, new ParameterMap.DefaultParameterMap( Map.of( "reserveId", "77" ) ),
                new Date( System.currentTimeMillis() + 500 ) );

            // Waits at most ten seconds; a false return means the job never ran, and the test
            // fails instead of hanging.
            assertTrue( RUN.await( 10, TimeUnit.SECONDS ) );
            assertEquals( "77", param );
            // The row's removal is not tied to the latch, so the test gives it time after call has
            // returned.
            Thread.sleep( 500 );
            try( Connection con = setup.getDBConnectionFromPool();
                 PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM job WHERE scheduler='test' AND class=?" ) )
            {
                // Counts rows of scheduler "test" for this job class; zero is expected once the
                // job has run.
                ps.setString( 1, TestJob.class.getName() );
                try( ResultSet rs = ps.executeQuery() )
                {
                    rs.next();
                    assertEquals( 0, rs.getInt( 1 ) );
                }
            }
        }
        finally
        {
            Setup.setSetup( previous );
        }
    }
}
