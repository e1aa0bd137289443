/*
 * Takes one contract option through a full deactivate, reactivate and delete cycle with
 * ContractTariffOptionActivateManager. The activation mode has deactivation and reactivation modes
 * 1 and delete mode 0. Everything is written in one transaction that finally always rolls back, so
 * the ids 9001 and 9002 leave no rows behind. The numeric arguments are used as they stand, and
 * the test checks only which calls succeed or throw BGMessageException.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

/**
 * Опция договора: деактивация, повторная деактивация, реактивация и удаление по правилам режима
 * активации.
 */
public class ContractTariffOptionActivateManagerTest
{
    @Test
    public void deactivateReactivateDelete()
        throws Exception
    {
        // Connection settings come from db.url, db.user and db.pswd, with local defaults.
        try( Connection con = DriverManager.getConnection( System.getProperty( "db.url", "jdbc:mariadb://127.0.0.1:3306/billing" ),
                                                           System.getProperty( "db.user", "root" ), System.getProperty( "db.pswd", "" ) ) )
        {
            con.setAutoCommit( false );
            try
            {
                TariffOptionActivateMode mode = new TariffOptionActivateMode().setTitle( "Тест-режим" );
                mode.setDeactivationMode( 1 );
                mode.setReactivationMode( 1 );
                mode.setDeleteMode( 0 );
                // Stores the mode list under 9001 and must give mode the id that the option refers
                // to below.
                new TariffOptionActivateModeDao( con ).updateTariffOptionActivateModeList( 9001, List.of( mode ) );

                ContractTariffOptionDao dao = new ContractTariffOptionDao( con );
                ContractTariffOption option = new ContractTariffOption().setContractId( 9001 ).setOptionId( 9001 )
                    .setTimeFrom( new Date( System.currentTimeMillis() - 3600_000 ) ).setActivatedMode( mode.getId() )
                    .setActivatedTime( new Date() ).setSum( java.math.BigDecimal.ZERO );
                dao.update( option );

                ContractTariffOptionActivateManager manager = new ContractTariffOptionActivateManager( con );
                // The first attempt must succeed and set timeTo.
                assertTrue( manager.tryDeactivateOption( 1, 9001, option.getId(), true, false ) );
                assertNotNull( dao.get( option.getId() ).getTimeTo() );
                // A second deactivation of the same option throws, while tryDeactivateOption with
                // the other flag pair returns false instead.
                assertThrows( BGMessageException.class, () -> manager.deactivateOption( 1, 9001, option.getId() ) );
                assertFalse( manager.tryDeactivateOption( 1, 9001, option.getId(), false, true ) );

                // Must clear timeTo again.
                manager.reactivateOption( 1, 9001, option.getId() );
                assertNull( dao.get( option.getId() ).getTimeTo() );

                // Refused first with 2 in place of 1 and the final flag true, then with contract
                // 9002; only the call with 1 and 9001 deletes the row.
                assertThrows( BGMessageException.class, () -> manager.deleteOption( 2, 9001, option.getId(), true ) );
                assertThrows( BGMessageException.class, () -> manager.deleteOption( 1, 9002, option.getId(), false ) );
                manager.deleteOption( 1, 9001, option.getId(), false );
                assertNull( dao.get( option.getId() ) );
            }
            finally
            {
                con.rollback();
            }
        }
    }
}
