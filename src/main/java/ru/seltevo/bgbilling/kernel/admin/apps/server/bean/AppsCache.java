/*
 * Reports the billing applications of this JVM. In this code that is a single entry for the server
 * itself. getAppInfos builds a fresh AppInfo on every call, so host, memory and thread figures
 * reflect the moment of the call and nothing is kept between calls. Callers reach the class
 * through the single instance returned by getInstanse.
 */
package ru.seltevo.bgbilling.kernel.admin.apps.server.bean;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;

/**
 * Приложения биллинга, работающие в этой JVM; сведения о каждом снимаются в момент запроса.
 */
public class AppsCache
{
    private static final AppsCache INSTANCE = new AppsCache();

    /**
     * Код приложения сервера биллинга.
     */
    private static final int SERVER_APP_ID = 0;

    public static AppsCache getInstanse()
    {
        return INSTANCE;
    }

    public List<AppInfo> getAppInfos()
    {
        List<AppInfo> result = new ArrayList<>();
        // The list always has exactly one element here, the current process.
        result.add( currentApp() );
        return result;
    }

    private AppInfo currentApp()
    {
        Runtime runtime = Runtime.getRuntime();

        AppInfo appInfo = new AppInfo();
        appInfo.setAppId( SERVER_APP_ID );
        appInfo.setTitle( "Сервер биллинга" );
        try
        {
            // Resolving the local host name can throw, for example when the name does not resolve.
            // The fallback keeps host non-null.
            appInfo.setHost( InetAddress.getLocalHost().getHostName() );
        }
        catch( Exception e )
        {
            appInfo.setHost( "localhost" );
        }
        appInfo.setPid( ProcessHandle.current().pid() );
        // The JVM start time in epoch milliseconds, meaning the moment this process started.
        appInfo.setStartTime( new Date( ManagementFactory.getRuntimeMXBean().getStartTime() ) );
        appInfo.setJavaVersion( System.getProperty( "java.version" ) );
        appInfo.setMemoryMax( runtime.maxMemory() );
        appInfo.setMemoryTotal( runtime.totalMemory() );
        appInfo.setMemoryFree( runtime.freeMemory() );
        appInfo.setThreadCount( Thread.activeCount() );
        return appInfo;
    }
}
