/*
 * Reads build information for a named component from a properties resource and caches one instance
 * per name. getVersionInfo goes through the cache to load. load reads name.properties and, if that
 * resource is missing or unreadable, falls back to kernel.properties. The constructor then takes
 * version, build.number and build.time, with defaults for absent keys.
 */
package seltevo.billing.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Версия компонента (ядра "kernel", модуля, плагина) из ресурса &lt;имя&gt;.properties рядом с
 * этим классом: ключи version, build.number, build.time. Для компонента без ресурса - версия
 * ядра.
 */
public class VersionInfo
{
    /**
     * computeIfAbsent runs load at most once per name and keeps the result even when it holds only
     * defaults; a null name throws NullPointerException because ConcurrentHashMap takes no null
     * keys.
     */
    private static final Map<String, VersionInfo> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private final String version;
    private final String buildNumber;
    private final String buildTime;

    private VersionInfo( String name, Properties properties )
    {
        this.name = name;
        this.version = properties.getProperty( "version", "0.0" );
        this.buildNumber = properties.getProperty( "build.number", "0" );
        this.buildTime = properties.getProperty( "build.time", "" );
    }

    public static VersionInfo getVersionInfo( String name )
    {
        return CACHE.computeIfAbsent( name, VersionInfo::load );
    }

    private static VersionInfo load( String name )
    {
        Properties properties = new Properties();
        // The fallback is skipped for kernel itself, so a missing kernel.properties is not read
        // twice. When both reads fail, the instance gets the defaults 0.0, 0 and an empty build
        // time.
        if( !read( name, properties ) && !"kernel".equals( name ) )
        {
            read( "kernel", properties );
        }
        return new VersionInfo( name, properties );
    }

    private static boolean read( String name, Properties properties )
    {
        // A relative resource name is resolved in this class's package, and try-with-resources
        // closes the stream on every exit.
        try( InputStream in = VersionInfo.class.getResourceAsStream( name + ".properties" ) )
        {
            if( in == null )
            {
                return false;
            }
            properties.load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
            return true;
        }
        catch( IOException e )
        {
            return false;
        }
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getBuildNumber()
    {
        return buildNumber;
    }

    public String getBuildTime()
    {
        return buildTime;
    }

    /** Строка версии: "версия сборка (время сборки)". */
    public String getVersionString()
    {
        // For example, version 9.1, build 12 and an empty build time give "9.1 build 12"; a
        // non-empty time is added in parentheses.
        return version + " build " + buildNumber + (buildTime.isEmpty() ? "" : " (" + buildTime + ")");
    }

    @Override
    public String toString()
    {
        return name + " " + getVersionString();
    }
}
