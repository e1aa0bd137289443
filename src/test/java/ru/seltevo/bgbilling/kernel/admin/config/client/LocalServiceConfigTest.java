/*
 * Checks that a local configuration file written by ClientSetup appears as one row on the
 * LocalServiceConfig panel, and that reading it back returns only the body below its header line.
 * The test points user.home at a fresh temporary directory before touching ClientSetup and
 * restores the old value afterwards.
 */
package ru.seltevo.bgbilling.kernel.admin.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.util.ClientSetup;

/**
 * Локальная конфигурация, записанная в файл ClientSetup, есть в списке экрана; её текст - без строки заголовка.
 */
public class LocalServiceConfigTest
{
    @Test
    public void savedConfigIsListed()
        throws Exception
    {
        String userHome = System.getProperty( "user.home" );
        // The test relies on an empty temporary home holding no other local configs, which is why
        // exactly one row is expected below.
        System.setProperty( "user.home", Files.createTempDirectory( "local-config" ).toString() );
        try
        {
            // The first line is a tab-separated header whose first field becomes the row title;
            // the number passed in, 7, becomes the row id. Everything after the newline is the
            // config text.
            Files.writeString( ClientSetup.getLocalConfigFile( 7 ).toPath(), "seventh\t1700000000000\t0\nkey=value" );
            LocalServiceConfig panel = new LocalServiceConfig();
            panel.setData();

            assertEquals( 1, panel.configTableModel.getRows().size() );
            assertEquals( 7, panel.configTableModel.getRows().get( 0 ).getId() );
            assertEquals( "seventh", panel.configTableModel.getRows().get( 0 ).getTitle() );
            // Only "key=value" comes back, so the header line is stripped when the config is read.
            assertEquals( "key=value", ClientSetup.getLocalConfig( 7 ) );
        }
        finally
        {
            // This runs even if an assertion fails, so later tests see the real home directory
            // again.
            System.setProperty( "user.home", userHome );
        }
    }
}
