/*
 * Gives subclasses a per-class Log4j logger created on first use and offers static error helpers
 * that log under the BGLogger class itself. The class is XmlTransient and the getter is
 * JsonIgnore, so neither JAXB nor Jackson treats the logger as data of a subclass.
 */
package ru.seltevo.bgbilling.kernel.base.server.logger;

import jakarta.xml.bind.annotation.XmlTransient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base for classes that log through their own class logger; the static methods log through the
 * logger of this class.
 */
@XmlTransient
public class BGLogger
{
    /**
     * Transient so the logger is not part of Java serialization; after deserialization it is null
     * and getLogger recreates it.
     */
    private transient Logger logger;

    public BGLogger()
    {
    }

    @JsonIgnore
    public Logger getLogger()
    {
        // Lazy creation with getClass(), so a subclass logs under its own runtime class name, not
        // BGLogger.
        if( logger == null )
        {
            logger = LogManager.getLogger( getClass() );
        }
        return logger;
    }

    protected void logError( Throwable t )
    {
        // Uses the throwable's message as the log message; if getMessage() returns null, the
        // logged message is null but the stack trace is still written.
        getLogger().error( t.getMessage(), t );
    }

    protected void logError( String message, Throwable t )
    {
        getLogger().error( message, t );
    }

    public static void error( Throwable t )
    {
        LogManager.getLogger( BGLogger.class ).error( t.getMessage(), t );
    }

    public static void error( String message )
    {
        LogManager.getLogger( BGLogger.class ).error( message );
    }

    public static void error( String message, Throwable t )
    {
        LogManager.getLogger( BGLogger.class ).error( message, t );
    }
}
