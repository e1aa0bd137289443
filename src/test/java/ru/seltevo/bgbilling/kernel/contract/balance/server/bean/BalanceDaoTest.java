/*
 * Checks BalanceDao.getContractBalance on one inserted contract_balance row inside a transaction
 * that is rolled back in finally, so no row persists. The March row gives the expected balance and
 * saldo, and May, which has no row, must start from March's result.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;

/**
 * Баланс месяца без записи начинается с исходящего остатка последнего более раннего месяца.
 */
public class BalanceDaoTest
{
    @Test
    public void monthWithoutRowCarriesBalance()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            // Auto-commit is off, so the insert belongs to the transaction that finally undoes.
            con.setAutoCommit( false );
            try
            {
                int cid = 999000001;
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_balance SET cid=?, yy=2020, mm=3, summa1=10, summa2=100, summa3=30, summa4=5" ) )
                {
                    ps.setInt( 1, cid );
                    ps.executeUpdate();
                }
                BalanceDao dao = new BalanceDao( con );
                ContractBalance march = dao.getContractBalance( cid, 2020, 3 );
                // compareTo is used because BigDecimal.equals also compares scale. From the
                // inserted sums, the expected 75 equals 10 + 100 - 30 - 5 and the expected 110
                // equals 10 + 100.
                assertEquals( 0, new BigDecimal( "75" ).compareTo( march.toBalance() ) );
                assertEquals( 0, new BigDecimal( "110" ).compareTo( march.toSaldo() ) );
                ContractBalance may = dao.getContractBalance( cid, 2020, 5 );
                // May has no row, so its incoming saldo must equal March's balance of 75 while the
                // month still reports 5.
                assertEquals( 0, new BigDecimal( "75" ).compareTo( may.getIncomingSaldo() ) );
                assertEquals( 5, may.getMonth() );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
