/*
 * Checked exception with an optional error code alongside the message, plus a helper that renders
 * a stack trace as text.
 */
package ru.seltevo.bgbilling.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Ошибка биллинга: сообщение и, при необходимости, код ошибки для клиента.
 */
public class BGException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    private String errorCode;

    public BGException()
    {
        super();
    }

    public BGException( String message )
    {
        super( message );
    }

    public BGException( String message, String errorCode )
    {
        super( message );
        this.errorCode = errorCode;
    }

    public BGException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * The message is the cause's message, else the cause's toString, else null when there is no
     * cause.
     */
    public BGException( Throwable cause )
    {
        super( cause != null && cause.getMessage() != null ? cause.getMessage() : (cause != null ? cause.toString() : null), cause );
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode( String errorCode )
    {
        this.errorCode = errorCode;
    }

    public static String printStackTraceToString( Throwable t )
    {
        // Returns "" for null; otherwise returns the full printed trace as a string.
        if( t == null )
        {
            return "";
        }
        StringWriter sw = new StringWriter();
        // The writer is closed, and so flushed, before the text is read.
        try( PrintWriter pw = new PrintWriter( sw ) )
        {
            t.printStackTrace( pw );
        }
        return sw.toString();
    }
}
