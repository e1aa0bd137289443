/*
 * Checks that a phone number larger than the int range survives a round trip: a subscription for
 * 79170001122 is written through PhoneResourceSubscriptionDao and read back as the same long
 * value. All writes happen in one transaction that is rolled back at the end.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;

/**
 * Занятые номера диапазона: полные номера не умещаются в int.
 */
public class PhoneResourceSubscriptionDaoTest
{
    @Test
    public void subscribedPhonesKeepFullNumbers()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            // Autocommit is off so that the rollback in finally discards the row this test writes.
            con.setAutoCommit( false );
            try
            {
                PhoneResourceSubscriptionDao dao = new PhoneResourceSubscriptionDao( con, 1 );
                dao.update( new PhoneResourceSubscription().setPhoneResourseId( 990001 ).setPhone( 79170001122L ).setSubscriberId( 5 ) );
                assertEquals( Set.of( 79170001122L ), dao.subscribedPnones( 990001, null, null ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
