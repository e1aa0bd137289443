/*
 * Creates a phone attribute and a text attribute, lists attributes by type code, saves a spec with
 * the attributes in a chosen order and reads that order back, all in a transaction rolled back at
 * the end. A second test parses a list of e-mail addresses and runs the check on it without a
 * database.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Спецификации сущностей: атрибуты по типу, порядок атрибутов спецификации; разбор и проверка адресов e-mail.
 */
public class EntitySpecDaoTest
{
    private static Connection connect()
        throws Exception
    {
        Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                      System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
        // With auto-commit off, the writes stay uncommitted until the caller's finally rolls them
        // back.
        con.setAutoCommit( false );
        return con;
    }

    @Test
    public void specWithAttributes()
        throws Exception
    {
        try( Connection con = connect() )
        {
            try
            {
                EntitySpecAttrDao attrDao = new EntitySpecAttrDao( con );
                // updateDirectoryItem returns the saved attribute, and its id is used below to
                // find and order it.
                EntitySpecAttr phone = attrDao.updateDirectoryItem( new EntitySpecAttr().setTitle( "Телефон" ).setType( EntitySpecAttrType.PHONE.getCode() ) );
                EntitySpecAttr note = attrDao.updateDirectoryItem( new EntitySpecAttr().setTitle( "Примечание" ).setType( EntitySpecAttrType.TEXT.getCode() ) );
                // The database may already hold other phone attributes, so the one just made is
                // picked out by id.
                assertEquals( "Телефон", attrDao.listByType( EntitySpecAttrType.PHONE.getCode() ).stream()
                    .filter( a -> a.getId() == phone.getId() ).findFirst().get().getTitle() );

                EntitySpecDao specDao = new EntitySpecDao( con );
                // note was created after phone and so has the larger id, yet it is listed first.
                // Reading back [note, phone] shows that the order follows the list, not the ids.
                EntitySpec spec = new EntitySpec().setTitle( "Тест" ).setAttributeList( List.of( note, phone ) );
                specDao.updateDirectoryItem( spec );

                EntitySpec read = specDao.getDirectoryItem( spec.getId() );
                // toEntitySpecDTO reduces the attributes to their ids, in stored order.
                assertEquals( List.of( note.getId(), phone.getId() ), read.toEntitySpecDTO().getAttributeIds() );

            }
            finally
            {
                con.rollback();
            }
        }
    }

    @Test
    public void emailCheck()
    {
        // The display name "Иван" is dropped and the address in angle brackets is kept. parse
        // accepts "bad-address" without error.
        EntityAttrEmail email = EntityAttrEmail.parse( 1, 2, "Иван <ivan@example.ru>, bad-address" );
        assertEquals( "ivan@example.ru", email.getContactList().get( 0 ).getAddress() );
        // check rejects the parsed list with BGMessageException.
        assertThrows( BGMessageException.class, () -> EntityAttrEmail.check( email ) );
    }
}
