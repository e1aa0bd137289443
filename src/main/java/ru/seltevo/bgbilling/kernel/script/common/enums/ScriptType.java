/*
 * Kind of script, with a fixed integer code. getScriptTypeByCodeId scans values() linearly to map
 * a stored code back to its constant.
 */
package ru.seltevo.bgbilling.kernel.script.common.enums;

/**
 * Вид скрипта, к которому относится резервная копия.
 */
public enum ScriptType
{
    FUNCTION( 0 ),
    GLOBAL( 1 ),
    LIBRARY( 2 );

    private final int code;

    private ScriptType( int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Неизвестный код даёт null.
     */
    public static ScriptType getScriptTypeByCodeId( int code )
    {
        // Example: code 2 returns LIBRARY, and code 5 matches no constant.
        for( ScriptType type : values() )
        {
            if( type.code == code )
            {
                return type;
            }
        }
        return null;
    }
}
