/*
 * Checked BGException with a fixed default text; unlike BGMessageException subclasses, it is
 * logged when shown by ClientUtils.showErrorMessageDialog.
 */
package ru.seltevo.bgbilling.common;

/**
 * Нет прав на выполнение действия.
 */
public class BGIllegalAccessException
    extends BGException
{
    private static final long serialVersionUID = 1L;

    public BGIllegalAccessException()
    {
        super( "Нет прав на выполнение действия" );
    }

    public BGIllegalAccessException( String message )
    {
        super( message );
    }
}
