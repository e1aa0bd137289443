package ru.seltevo.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Чтение zip-архивов.
 */
public class ZipUtils
{
    /**
     * Содержимое элемента {@code name} архива из потока ({@code name} = null - первого элемента);
     * null, если элемента нет.
     */
    public static byte[] getEntry( InputStream is, String name )
        throws IOException
    {
        ZipInputStream zis = new ZipInputStream( is );
        ZipEntry entry;
        // Entries are scanned in stream order and the first match wins. Directories never match,
        // even when name is null.
        while( (entry = zis.getNextEntry()) != null )
        {
            if( !entry.isDirectory() && (name == null || name.equals( entry.getName() )) )
            {
                // The stream is left open and positioned past the returned entry; closing is stays
                // with the caller.
                return Utils.readByBlock( zis );
            }
        }
        return null;
    }
}
