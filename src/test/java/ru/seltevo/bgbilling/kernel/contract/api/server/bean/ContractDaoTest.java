/*
 * Creates a super contract and a dependent sub-contract inside a rolled-back transaction and
 * checks ContractDao.freeContract. Freeing the super contract is refused with a non-null result.
 * Freeing the sub-contract succeeds with null and leaves both contracts with superContractId 0.
 * Freeing the sub-contract a second time, now outside any hierarchy, is refused again.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Иерархия договоров: освобождение субдоговора пересчитывает суперконтракт, освобождение
 * договора вне иерархии - ошибка.
 */
public class ContractDaoTest
{
    @Test
    public void freeSubContract()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try( ContractDao dao = new ContractDao( con, 0 ) )
            {
                Contract sup = new Contract().setTitle( "hier-super" ).setDateFrom( new Date() ).setSuperContractId( -1 );
                // Saving a new contract fills in its id, which the sub-contract then uses as its
                // super contract id.
                dao.update( sup );
                Contract sub = new Contract().setTitle( "hier-sub" ).setDateFrom( new Date() ).setSuperContractId( sup.getId() ).setBalanceSubMode( 0 );
                dao.update( sub );
                // The super contract's list of dependent sub-contracts is rebuilt after the
                // sub-contract is added.
                dao.updateSuperContractDependSubList( sup.getId() );

                assertNotNull( dao.freeContract( sup.getId() ) );
                assertNull( dao.freeContract( sub.getId() ) );

                assertEquals( 0, dao.get( sub.getId() ).getSuperContractId() );
                // Once its only sub-contract is freed, the super contract is reset to 0 as well.
                assertEquals( 0, dao.get( sup.getId() ).getSuperContractId() );
                // The contract is no longer in any hierarchy, so freeing it again reports an
                // error.
                assertNotNull( dao.freeContract( sub.getId() ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
