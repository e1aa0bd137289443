/*
 * Stores a phone value for entity 77 inside a transaction that is rolled back. The test registers
 * a phone-type attribute, writes two contacts, reads them back and formats them. It checks that
 * the attribute may be deleted only while it has no values, then removes the value. A separate
 * test runs the static number check without a database.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Значения-телефоны: замена значения, строки поиска по телефонам, запрет удаления атрибута со значениями, проверка номеров.
 */
public class EntityAttrPhoneDaoTest
{
    @Test
    public void phoneValue()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                EntitySpecAttr phone = new EntitySpecAttrDao( con ).updateDirectoryItem( new EntitySpecAttr().setTitle( "Телефон" ).setType( EntitySpecAttrType.PHONE.getCode() ) );
                // The value table and its item table are passed in by name rather than fixed
                // inside the DAO.
                EntityAttrPhoneDao phoneDao = new EntityAttrPhoneDao( con, new EntityAttrDaoSupport(), "entity_attr_phone", "entity_attr_phone_item" );
                // No value exists yet, so deleting the attribute is allowed.
                assertTrue( phoneDao.checkEntitySpecAttrDelete( phone.getId() ) );
                phoneDao.update( 77, phone, new EntityAttrPhone( 77, phone.getId() ).addContact( "73472000000", "дом" ).addContact( "79170000000", "" ) );
                EntityAttrPhone value = phoneDao.get( 77, phone.getId() );
                assertEquals( 2, value.getContactList().size() );
                // A contact with a comment prints it in brackets, a contact with an empty comment
                // prints bare, and contacts are joined with ", ".
                assertEquals( "73472000000 (дом), 79170000000", value.toString() );
                // Now that a value exists, the attribute may no longer be deleted.
                assertFalse( phoneDao.checkEntitySpecAttrDelete( phone.getId() ) );

                phoneDao.delete( 77, phone );
                // After delete, get returns null rather than an empty value.
                assertNull( phoneDao.get( 77, phone.getId() ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }

    @Test
    public void phoneCheck()
    {
        // A number with letters fails. With the flag set to true, a value without contacts fails
        // as well.
        assertThrows( BGMessageException.class, () -> EntityAttrPhoneDao.check( new EntityAttrPhone( 1, 2, "12-AB", "" ), false ) );
        assertThrows( BGMessageException.class, () -> EntityAttrPhoneDao.check( new EntityAttrPhone( 1, 2 ), true ) );
    }
}
