/*
 * Encodes either a string's UTF-8 bytes or the whole contents of a stream as standard Base64 text,
 * using java.util.Base64.
 */
package ru.seltevo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ru.seltevo.common.Utils;

/**
 * Кодирование Base64.
 */
public class Base64
{
    public static String encodeUTF8( String value )
    {
        return java.util.Base64.getEncoder().encodeToString( Utils.maskNull( value ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Всё содержимое потока в Base64; поток закрывается.
     */
    public static String encode( InputStream is )
        throws IOException
    {
        // Try-with-resources closes the passed stream even when reading throws, so the caller must
        // not use the stream afterwards.
        try( InputStream in = is )
        {
            return java.util.Base64.getEncoder().encodeToString( Utils.readByBlock( in ) );
        }
    }
}
