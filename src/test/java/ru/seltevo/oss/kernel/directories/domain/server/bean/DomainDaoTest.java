/*
 * Builds a parent and a child domain on a connection with auto-commit off, then checks that the
 * DAO refuses one move and the delete of the parent. It also checks that the descendants of the
 * parent include the parent itself. Everything is rolled back in finally.
 */
package ru.seltevo.oss.kernel.directories.domain.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

/**
 * Домены: дерево, запрет переноса в потомка и удаления домена с дочерними, потомки для проверки прав.
 */
public class DomainDaoTest
{
    @Test
    public void domainTree()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                DomainDao dao = new DomainDao( con );
                Domain parent = new Domain().setTitle( "Тест-родитель" );
                dao.update( parent );
                Domain child = new Domain().setTitle( "Тест-дочерний" );
                // The parent's id exists only after its update, so the parent has to be saved
                // before the child.
                child.setParentId( parent.getId() );
                dao.update( child );

                // The move that pairs the child id with a set holding the parent id must be
                // refused with BGMessageException.
                assertThrows( BGMessageException.class, () -> dao.move( child.getId(), Set.of( parent.getId() ) ) );
                // The parent still has a child, so deleting it is refused.
                assertThrows( BGMessageException.class, () -> dao.delete( parent.getId() ) );
                // The result holds the starting domain as well as the child. It is built from con,
                // so it has to see the uncommitted child to pass.
                assertEquals( Set.of( parent.getId(), child.getId() ),
                              DomainRuntimeMap.getInstance( con ).getAllDescendantDomainIds( Set.of( parent.getId() ) ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
