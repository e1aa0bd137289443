/*
 * Checks the number resource DAOs on per-module tables that the test creates and drops afterwards.
 * Three numbers are added from a fixed start date. The first is given to contract 1, the second is
 * reserved with no contract and a reserve date far in the future, and the third is left untouched.
 * Free, busy and reserved lists for today are compared, with reserved numbers counted as free or
 * not, and then usage checks run for the first number.
 */
package ru.seltevo.bgbilling.modules.voice.server.dao.number;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResource;
import ru.seltevo.bgbilling.modules.voice.server.bean.number.NumberResourceUse;

/**
 * Номера телефонии: занятый договором номер не свободен, зарезервированный свободен только вместе
 * с резервом; история использования заменяется целиком.
 */
public class VoiceNumberResourceDaoTest
{
    /**
     * Used both as the suffix of the created tables and as the module id passed to both DAOs, so
     * they work on those tables.
     */
    private static final int MID = 9999;

    @Test
    public void freeBusyReserved()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
             Statement st = con.createStatement() )
        {
            // Rows are written without a transaction, so dropping these tables in finally is the
            // only cleanup.
            st.executeUpdate( "CREATE TABLE IF NOT EXISTS voice_number_resource_" + MID
                              + " (id INT NOT NULL AUTO_INCREMENT, number VARCHAR(50) NOT NULL, category_id INT NOT NULL DEFAULT 0, date1 DATE, date2 DATE, PRIMARY KEY (id))" );
            st.executeUpdate( "CREATE TABLE IF NOT EXISTS voice_number_resource_use_" + MID
                              + " (id INT NOT NULL AUTO_INCREMENT, resource_id INT NOT NULL, cid INT NOT NULL DEFAULT 0, date1 DATE, date2 DATE,"
                              + " date_reserve DATE, comment VARCHAR(250), uid INT NOT NULL DEFAULT 0, PRIMARY KEY (id))" );
            try
            {
                VoiceNumberResourceDao dao = new VoiceNumberResourceDao( con, MID );
                Calendar start = new GregorianCalendar( 2020, Calendar.JANUARY, 1 );
                List<Integer> ids = new ArrayList<>();
                for( String number : List.of( "74950000001", "74950000002", "74950000003" ) )
                {
                    NumberResource resource = new NumberResource();
                    resource.setNumber( number );
                    resource.setDateFrom( start.getTime() );
                    // Saving a new resource gives it an id; ids keep the insertion order, so index
                    // 0 is the first number.
                    dao.updateResource( resource );
                    ids.add( resource.getId() );
                }

                VoiceNumberResourceUseDao useDao = new VoiceNumberResourceUseDao( con, MID );
                NumberResourceUse use = new NumberResourceUse();
                use.setContractId( 1 );
                use.setDateFrom( start.getTime() );
                useDao.updateResourceUse( ids.get( 0 ), new ArrayList<>( List.of( use ) ) );

                NumberResourceUse reserve = new NumberResourceUse();
                // The reserve starts now with no contract, and its reserve date is still ahead, so
                // the number counts as reserved today.
                reserve.setDateFrom( new Date() );
                reserve.setDateReserve( new GregorianCalendar( 2100, Calendar.JANUARY, 1 ).getTime() );
                useDao.updateResourceUse( ids.get( 1 ), new ArrayList<>( List.of( reserve ) ) );

                Calendar today = Calendar.getInstance();
                // The last flag decides whether reserved numbers count as free: false leaves only
                // the untouched number, and true adds the reserved one.
                assertEquals( List.of( "74950000003" ), numbers( dao.getFreeNumberList( 0, today, null, null, false ) ) );
                assertEquals( List.of( "74950000002", "74950000003" ), numbers( dao.getFreeNumberList( 0, today, null, null, true ) ) );
                assertEquals( List.of( "74950000001" ), numbers( dao.getBusyNumberList( 0, today, null, null, false ) ) );
                // The two strings bound the searched number range; only the reserved number falls
                // in it with a reserve.
                assertEquals( List.of( "74950000002" ), numbers( dao.getReservedNumberList( 0, today, "74950000002", "74950000009" ) ) );
                assertTrue( useDao.wasResourceUsed( String.valueOf( ids.get( 0 ) ) ) );
                assertTrue( useDao.checkResourceOutRange( ids.get( 0 ), today, null ) );
            }
            finally
            {
                st.executeUpdate( "DROP TABLE voice_number_resource_" + MID );
                st.executeUpdate( "DROP TABLE voice_number_resource_use_" + MID );
            }
        }
    }

    /**
     * Keeps the DAO's order, so list equality also checks that results are ordered by number.
     */
    private static List<String> numbers( List<NumberResource> list )
    {
        return list.stream().map( NumberResource::getNumber ).toList();
    }
}
