/*
 * Checks CustomerDao inside a rolled-back transaction. A field value stored by path is read back
 * with getCustomerParameter and also appears in the data string the update returns. Linking a
 * contract to a second customer from a later moment closes the first customer's link at that
 * moment.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;

/**
 * Контрагенты: поле данных сохраняется и попадает в журнал, новая связь договора закрывает
 * прежнюю.
 */
public class CustomerDaoTest
{
    @Test
    public void fieldAndLinks()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                CustomerDao dao = new CustomerDao( con );
                // Two new customers of the same type are created so the contract can be moved from
                // the first to the second.
                int first = dao.getNewCustomerId( Customer.CustomerType.JUR_CUSTOMER );
                int second = dao.getNewCustomerId( Customer.CustomerType.JUR_CUSTOMER );

                // The returned data string must contain the new value.
                String data = dao.updateCustomerFieldValue( first, "/customer/name", "ООО Ромашка", 1 );
                assertTrue( data.contains( "ООО Ромашка" ) );
                assertEquals( "ООО Ромашка", dao.getCustomerParameter( first, "/customer/name" ) );

                int cid;
                try( var ps = con.prepareStatement( "INSERT INTO contract SET title='customer-test'", java.sql.Statement.RETURN_GENERATED_KEYS ) )
                {
                    ps.executeUpdate();
                    try( var rs = ps.getGeneratedKeys() )
                    {
                        rs.next();
                        cid = rs.getInt( 1 );
                    }
                }
                // Dropping the nanoseconds keeps the link times at whole seconds. t1 is ten days
                // ago and t2 is five days after t1.
                LocalDateTime t1 = LocalDateTime.now().withNano( 0 ).minusDays( 10 );
                LocalDateTime t2 = t1.plusDays( 5 );
                // The second link starts at t2 and closes the first link at that moment.
                dao.setCustomerLink( cid, first, t1 );
                dao.setCustomerLink( cid, second, t2 );

                // One day after t1, only the first link is active, so the first customer has one
                // contract.
                assertEquals( 1, dao.getCustomerContracts( first, t1.plusDays( 1 ) ).size() );
                // One day after t2, the first link is closed, so the first customer has no
                // contracts.
                assertTrue( dao.getCustomerContracts( first, t2.plusDays( 1 ) ).isEmpty() );
                // The contract now belongs to the second customer.
                assertEquals( cid, dao.getCustomerContracts( second, t2.plusDays( 1 ) ).get( 0 ).getContractId() );
            }
            finally
            {
                // The rollback removes the customers, the contract and the links.
                con.rollback();
            }
        }
    }
}
