package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;

/**
 * Статус договора: новый период вытесняет пересекающиеся части старых, текущий статус договора
 * обновляется.
 */
public class ContractStatusDaoTest
{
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
                dao.changeStatus( new ContractStatus().setContractId( cid ).setStatus( 0 )
                    .setDateFrom( TimeUtils.convertLocalDateToDate( today.minusDays( 10 ) ) ), 0, false );
                dao.changeStatus( new ContractStatus().setContractId( cid ).setStatus( 4 )
                    .setDateFrom( TimeUtils.convertLocalDateToDate( today.minusDays( 2 ) ) )
                    .setDateTo( TimeUtils.convertLocalDateToDate( today.plusDays( 2 ) ) ), 0, false );

                List<ContractStatus> list = dao.getStatusList( cid );
                assertEquals( 3, list.size() );
                assertEquals( 0, list.get( 0 ).getStatus() );
                assertEquals( today.minusDays( 3 ), TimeUtils.convertDateToLocalDate( list.get( 0 ).getDateTo() ) );
                assertEquals( 4, dao.getStatus( cid, 0, today ).getStatus() );
                assertEquals( 0, dao.getStatus( cid, 0, today.plusDays( 3 ) ).getStatus() );
                assertNull( dao.getStatus( cid, 0, today.minusDays( 11 ) ) );
                assertEquals( 4, contractDao.get( cid ).getStatus() );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
