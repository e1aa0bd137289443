/*
 * A BGMessageException subclass, so ClientUtils.showErrorMessageDialog shows its text without
 * logging it; the no-argument form uses a fixed default message.
 */
package ru.seltevo.bgbilling.common;

/**
 * Неверный аргумент вызова.
 */
public class BGIllegalArgumentException
    extends BGMessageException
{
    private static final long serialVersionUID = 1L;

    public BGIllegalArgumentException()
    {
        super( "Неверный аргумент" );
    }

    public BGIllegalArgumentException( String message )
    {
        super( message );
    }

    public BGIllegalArgumentException( String message, String errorCode )
    {
        super( message, errorCode );
    }
}
