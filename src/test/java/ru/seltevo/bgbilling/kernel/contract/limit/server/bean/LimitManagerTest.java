/*
 * Runs LimitManager against the database inside transactions that are rolled back. One test
 * applies a limit change, adds a move task dated yesterday and runs the restore steps, then
 * expects the task gone and closesumma back to zero. The other adds tasks in two statuses and
 * checks that the status filter of searchContractLimitAvto keeps only the matching one.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import seltevo.billing.server.contract.bean.LimitChangeTask;

/**
 * Временное изменение лимита: наступившее задание снимает своё изменение; фильтр панели выбирает задания по статусу.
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
                // A fresh contract with closesumma 0 gives the restore step a known starting
                // limit.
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
                // Applies a limit change with the value -100 to the new contract before a task is
                // added for it.
                manager.updateContractLimit( 1, new BigDecimal( "-100" ), cid, "test", 3 );
                // The task date is one day before now, so it is already due when the restore runs.
                Calendar past = new GregorianCalendar();
                past.add( Calendar.DAY_OF_YEAR, -1 );
                manager.addMoveTask( new LimitChangeTask().setContractId( cid ).setDate( past.getTime() ).setUserId( 1 )
                    .setDeltaSum( new BigDecimal( "-100" ) ).setStatus( ContractLimitAvtoStatus.ON ) );
                // Exactly one move task is stored for the contract before the restore.
                assertEquals( 1, manager.getContractMoveTasks( cid ).size() );

                // init is called before execute, both with the current time; the test expects this
                // pair to consume the due task.
                manager.initRestoreLimitTask( new GregorianCalendar() );
                manager.executeRestoreLimitTask( new GregorianCalendar(), "test" );

                // After the restore the task list is empty.
                assertTrue( manager.getContractMoveTasks( cid ).isEmpty() );
                try( PreparedStatement ps = con.prepareStatement( "SELECT closesumma FROM contract WHERE id=?" ) )
                {
                    ps.setInt( 1, cid );
                    try( ResultSet rs = ps.executeQuery() )
                    {
                        rs.next();
                        // compareTo ignores scale, so closesumma passes as zero whatever its
                        // scale.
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

    @Test
    public void panelFilterShowsTasksOfItsStatus()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                // A fixed id, 2147483635, with no contract row; only the move tasks are inserted
                // for it.
                int cid = Integer.MAX_VALUE - 12;
                LimitManager manager = new LimitManager( con );
                // One task per status, ON and CANCEL, both dated now with delta 10.
                for( ContractLimitAvtoStatus status : new ContractLimitAvtoStatus[] { ContractLimitAvtoStatus.ON, ContractLimitAvtoStatus.CANCEL } )
                {
                    manager.addMoveTask( new LimitChangeTask().setContractId( cid ).setDate( new Date() ).setUserId( 1 )
                        .setDeltaSum( BigDecimal.TEN ).setStatus( status ) );
                }
                SearchResult<ContractLimitAvto> result = new SearchResult<>( new Page( 1, 10 ) );
                // The filter is the lowercase text "cancel"; the result must hold exactly one task
                // whose status equals the CANCEL code.
                manager.searchContractLimitAvto( result, cid, "cancel" );
                assertEquals( List.of( ContractLimitAvtoStatus.CANCEL.getCode() ), result.getList().stream().map( ContractLimitAvto::getStatus ).toList() );
            }
            finally
            {
                // Rolling back removes both tasks.
                con.rollback();
            }
        }
    }
}
