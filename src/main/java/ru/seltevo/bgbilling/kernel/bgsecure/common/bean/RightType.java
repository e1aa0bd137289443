package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

/**
 * Тип права: системное (из файлов действий) или заданное пользователем.
 */
public enum RightType
{
    /**
     * Codes must stay distinct: getRightTypeByCode returns the first match.
     */
    SYSTEM( (byte)0 ),
    USER( (byte)1 );

    private final byte code;

    private RightType( byte code )
    {
        this.code = code;
    }

    public byte getCode()
    {
        return code;
    }

    /**
     * Неизвестный код даёт SYSTEM.
     */
    public static RightType getRightTypeByCode( byte code )
    {
        for( RightType type : values() )
        {
            if( type.code == code )
            {
                return type;
            }
        }
        // Any other code, such as 5, falls back to SYSTEM.
        return SYSTEM;
    }
}
