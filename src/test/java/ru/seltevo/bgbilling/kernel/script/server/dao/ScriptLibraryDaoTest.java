/*
 * Tests ScriptLibraryDao and ScriptBackupDao on a live MariaDB database. The test saves a library,
 * finds it by name and checks that pureList leaves out the script text. It then adds a backup and
 * removes both with deleteFull. Each test runs in one transaction opened with autocommit off and
 * rolled back in close, so no rows stay behind.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;

/**
 * Библиотека скриптов: сохранение, поиск по имени, список без кода, удаление вместе с резервными копиями.
 */
public class ScriptLibraryDaoTest
{
    private Connection con;

    @BeforeEach
    public void open()
        throws Exception
    {
        // URL, user and password come from the system properties db.url, db.user and db.pswd, with
        // local defaults.
        con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) );
        // Without this, each DAO write would commit at once and the rollback in close would undo
        // nothing.
        con.setAutoCommit( false );
    }

    @AfterEach
    public void close()
        throws Exception
    {
        // Rollback must come before close to discard the rows the test wrote.
        con.rollback();
        con.close();
    }

    @Test
    public void saveFindDelete()
        throws Exception
    {
        ScriptLibraryDao dao = new ScriptLibraryDao( con );
        ScriptLibrary library = new ScriptLibrary().setName( "testLib" ).setTitle( "Тест" ).setScript( "int one() { return 1; }" ).setUserId( 1 );
        // Saving a new library must set its id and revision time on the same object, as the next
        // two asserts require.
        dao.update( library );

        assertTrue( library.getId() > 0 );
        assertNotNull( library.getTimeRevision() );

        ScriptLibrary found = dao.getByName( "testLib" );
        assertEquals( library.getId(), found.getId() );
        assertEquals( "int one() { return 1; }", found.getScript() );
        // The entry is picked by id from the full list, and orElseThrow fails the test if it is
        // absent; its script must be null.
        assertNull( dao.pureList().stream().filter( l -> l.getId() == library.getId() ).findFirst().orElseThrow().getScript() );

        ScriptBackupDao backupDao = new ScriptBackupDao( con );
        // The backup refers to the library by its id and type LIBRARY, the same pair that list is
        // queried with.
        backupDao.update( new ScriptBackup().setScriptId( library.getId() ).setTitle( "копия" ).setScript( found.getScript() ).setUserId( 1 ).setType( ScriptType.LIBRARY ) );
        assertEquals( 1, backupDao.list( library.getId(), ScriptType.LIBRARY ).size() );

        // deleteFull must remove the library and its backups, since both lookups afterwards come
        // back empty.
        dao.deleteFull( library.getId() );
        assertNull( dao.getByName( "testLib" ) );
        assertEquals( 0, backupDao.list( library.getId(), ScriptType.LIBRARY ).size() );
    }
}
