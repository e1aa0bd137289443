package ru.seltevo.bgbilling.common;

/**
 * Ошибка с сообщением для пользователя: показывается как есть и не пишется в журнал ошибок.
 */
public class BGMessageException
    extends BGException
{
    private static final long serialVersionUID = 1L;

    public BGMessageException()
    {
        super();
    }

    public BGMessageException( String message )
    {
        super( message );
    }

    public BGMessageException( String message, String errorCode )
    {
        super( message, errorCode );
    }

    /**
     * With a non-null message, the client's unwrapping stops here and shows this text rather than
     * the cause's.
     */
    public BGMessageException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
