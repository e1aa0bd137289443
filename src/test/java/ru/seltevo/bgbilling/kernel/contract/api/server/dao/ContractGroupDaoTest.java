/*
 * Checks, inside a rolled-back transaction, that a contract group is a single bit of the
 * contract's gr mask. After group 61 is saved, a contract inserted with bits 61 and 0 set is
 * counted in group 61's statistics. getGroupList for a mask holding only bit 61 returns just that
 * group, with its title and its non-editable flag.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;

/**
 * Группы договоров: группа - бит маски contract.gr.
 */
public class ContractGroupDaoTest
{
    @Test
    public void groupIsBitOfMask()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                // 61 still fits in a 64-bit long mask. The shifts below use 1L, because an int
                // shift by 61 would wrap around to 1 << 29.
                int groupId = 61;
                ContractGroupDao dao = new ContractGroupDao( con );
                dao.update( new ContractGroup().setId( groupId ).setTitle( "Тестовая" ).setComment( "" ).setEnabled( true ).setEditable( false ) );
                // getOrDefault covers the case where the group had no contracts before, giving 0.
                int before = dao.getStatMap().getOrDefault( groupId, 0 );
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract SET title='group-test', gr=?" ) )
                {
                    // (1L << 61) | 1 sets bit 61 and bit 0, so the contract also falls into group
                    // 0. The statistics for group 61 still rise by exactly one.
                    ps.setLong( 1, ( 1L << groupId ) | 1L );
                    ps.executeUpdate();
                }

                // The query mask holds only bit 61, so group 0 is not returned even though the
                // contract has it.
                List<ContractGroup> groups = dao.getGroupList( 1L << groupId );
                assertEquals( 1, groups.size() );
                assertEquals( "Тестовая", groups.get( 0 ).getTitle() );
                assertEquals( before + 1, dao.getStatMap().get( groupId ) );
                // The non-editable flag saved above is read back here.
                assertFalse( dao.isEditable( groupId ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
