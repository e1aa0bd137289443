/*
 * Writes a country, city, street and house through their DAOs on one connection with auto-commit
 * off, and rolls back in finally so the database keeps none of the rows. Each level takes the id
 * that the previous update assigned: the city gets the country id, the street the city id, and the
 * house the street id. Reads check that the joined titles come back, and that a second house with
 * the same number on the same street is refused.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Адресный справочник: страна, город, улица и дом записываются через DAO и читаются с названиями,
 * повтор дома на улице отклоняется.
 */
public class AddressDirectoryDaoTest
{
    private static Connection connect()
        throws Exception
    {
        Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                      System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
        // With auto-commit off, all writes stay in one transaction that the caller's finally rolls
        // back.
        con.setAutoCommit( false );
        return con;
    }

    @Test
    public void directoryAndHouse()
        throws Exception
    {
        try( Connection con = connect() )
        {
            try
            {
                Country country = new Country().setTitle( "Тестландия" );
                // update fills in the new id, which the city below refers to.
                new CountryDao( con ).update( country );

                City city = new City().setCountryId( country.getId() ).setTitle( "Тестоград" );
                new CityDao( con ).update( city );
                assertEquals( "Тестоград", new CityDao( con ).list( country.getId() ).get( 0 ).getTitle() );

                Street street = new Street().setCityId( city.getId() ).setTitlePrefix( "ул." ).setTitle( "Тестовая" );
                StreetDao streetDao = new StreetDao( con );
                streetDao.update( street );
                // toTitle joins the prefix and the title with a space.
                assertEquals( "ул. Тестовая", streetDao.get( street.getId() ).toTitle() );
                // list filters by city id and the title fragment "Тест", and each street it
                // returns carries its city with the title.
                assertEquals( "Тестоград", streetDao.list( city.getId(), "Тест" ).get( 0 ).getCity().getTitle() );

                HouseDao houseDao = new HouseDao( con );
                // The street is given only by id. setHouseAndFrac takes the combined "15/2", and
                // getHouseFrac gives the same text back.
                House house = new House().setStreet( new IdTitle().setId( street.getId() ) ).setHouseAndFrac( "15/2" ).setPostIndex( "450000" );
                houseDao.update( house );

                House read = houseDao.get( house.getId() );
                // The house read back carries the city title, which it reaches through its street.
                assertEquals( "Тестоград", read.getCity().getTitle() );
                assertEquals( "15/2", read.getHouseFrac() );
                assertEquals( 1, houseDao.streetHouseCount( street.getId() ) );

                House copy = new House().setStreet( new IdTitle().setId( street.getId() ) ).setHouseAndFrac( "15/2" );
                // The same street and the same "15/2" count as a repeat, so saving the copy must
                // end in BGMessageException.
                assertThrows( BGMessageException.class, () -> houseDao.update( copy ) );
            }
            finally
            {
                // The rollback runs even when an assertion fails, so a failed run also leaves no
                // rows.
                con.rollback();
            }
        }
    }
}
