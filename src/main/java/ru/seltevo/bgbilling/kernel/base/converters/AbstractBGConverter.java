package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Конвертер данных базы. Конвертеры сами отмечают в настройках, что уже выполнены, поэтому
 * повторный запуск ничего не меняет.
 * <p>
 * Запуск: java ... ru.seltevo.bgbilling.kernel.base.converters.AbstractBGConverter
 * &lt;класс конвертера&gt; [&lt;класс конвертера&gt; ...] - с базой из data/data.properties.
 */
public abstract class AbstractBGConverter
    extends BGLogger
{
    /**
     * Выполняет конвертацию; ошибки конвертер записывает в лог сам.
     */
    public abstract void runConverter( Connection connection );

    public String getDescription()
    {
        return getClass().getSimpleName();
    }

    /**
     * Выполняет конвертер и фиксирует изменения.
     */
    public void run( Connection connection )
        throws Exception
    {
        getLogger().info( "Run converter: " + getDescription() );
        runConverter( connection );
        // With auto-commit on, each statement is already applied, and JDBC rejects commit() in
        // that mode.
        if( !connection.getAutoCommit() )
        {
            connection.commit();
        }
    }

    public static void main( String[] args )
        throws Exception
    {
        if( args.length == 0 )
        {
            System.out.println( "Usage: " + AbstractBGConverter.class.getName() + " <converter class> [<converter class> ...]" );
            return;
        }

        Setup setup = new Setup( "data", "data" );
        // Registered globally so code reached from the converters through Setup.getSetup() sees
        // this configuration.
        Setup.setSetup( setup );
        // One connection serves all converters and is closed after the last. An exception stops
        // the remaining ones, while converters already run stay committed.
        try( Connection connection = setup.getDBConnectionFromPool() )
        {
            for( String className : args )
            {
                // A name without a dot is taken from this package: "MyConverter" becomes
                // "ru.seltevo.bgbilling.kernel.base.converters.MyConverter".
                String name = className.contains( "." ) ? className : AbstractBGConverter.class.getPackageName() + "." + className;
                AbstractBGConverter converter = Class.forName( name ).asSubclass( AbstractBGConverter.class ).getConstructor().newInstance();
                converter.run( connection );
                System.out.println( converter.getDescription() + ": выполнен" );
            }
        }
    }
}
