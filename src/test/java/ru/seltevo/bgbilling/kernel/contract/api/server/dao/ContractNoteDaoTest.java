/*
 * Saves a hidden note and a visible note for one contract id inside a rolled-back transaction. It
 * checks that list with the flag true returns only the visible note, while the full list and the
 * count include both notes.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;

/**
 * Примечания договора: абоненту видны только видимые примечания.
 */
public class ContractNoteDaoTest
{
    @Test
    public void customerSeesOnlyVisibleNotes()
        throws Exception
    {
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                // No contract row is created for this id; the notes are stored against the bare
                // id.
                int cid = 999_000_001;
                ContractNoteDao dao = new ContractNoteDao( con );
                dao.update( new ContractNote().setContractId( cid ).setTitle( "скрытое" ).setComment( "x" ).setVisible( false ) );
                ContractNote visible = new ContractNote().setContractId( cid ).setTitle( "видимое" ).setComment( "y" ).setVisible( true );
                // Saving a new note fills in its id, which get uses below.
                dao.update( visible );

                // false lists every note, while true limits the list to visible notes.
                assertEquals( 2, dao.list( cid, false ).size() );
                assertEquals( 1, dao.list( cid, true ).size() );
                assertEquals( "видимое", dao.list( cid, true ).get( 0 ).getTitle() );
                assertEquals( 2, dao.getContractNoteCount( cid ) );
                assertEquals( "y", dao.get( visible.getId() ).getComment() );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
