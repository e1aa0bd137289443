package ru.seltevo.common;

import java.nio.charset.StandardCharsets;

/**
 * Вспомогательные методы сериализации.
 */
public class SerialUtils
{
    /**
     * serialVersionUID из полного имени класса: первые 8 байт его SHA-1. Не зависит от полей
     * класса, так что добавление поля не ломает совместимость.
     */
    public static long generateSerialVersionUID( Class<?> clazz )
    {
        byte[] hash = Utils.getDigestBytes( clazz.getName().getBytes( StandardCharsets.UTF_8 ), "SHA-1" );
        long result = 0;
        for( int i = 0; i < 8; i++ )
        {
            // Big-endian: hash[0] becomes the top byte. & 0xFF stops negative bytes from
            // sign-extending over the bits already collected.
            result = (result << 8) | (hash[i] & 0xFF);
        }
        return result;
    }
}
