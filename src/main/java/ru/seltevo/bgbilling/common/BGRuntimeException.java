/*
 * Unchecked exception with the standard constructors. When built from a cause alone, its message
 * becomes the cause's toString, which is what ClientUtils.showErrorMessageDialog displays.
 */
package ru.seltevo.bgbilling.common;

/**
 * Непроверяемая ошибка биллинга; часто оборачивает проверяемую (причину показывают клиенту).
 */
public class BGRuntimeException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public BGRuntimeException()
    {
        super();
    }

    public BGRuntimeException( String message )
    {
        super( message );
    }

    public BGRuntimeException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public BGRuntimeException( Throwable cause )
    {
        super( cause );
    }
}
