package ru.seltevo.bgbilling.kernel.update.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Comparator;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.Utils;

/**
 * Информация об одном экземпляре библиотеки, который можно включить в
 * обновление обслуживаемых объектов.
 */
public class LibInfo
    extends BGLogger
    implements Comparator<LibInfo>
{
    /** Тип библиотеки. */
    private String type;
    /** Фактическая директория, в которой она лежит. */
    private String dir;
    /** Директория для размещения. */
    private String toDir;
    /** Имя библиотеки. */
    private String name;
    /** Хэш библиотеки. */
    private String hash;
    /** Файл библиотеки. */
    private File file;

    public int compare( LibInfo o1, LibInfo o2 )
    {
        // Orders by name ignoring case; used only as a sort key, the instance fields play no part.
        return o1.getName().compareToIgnoreCase( o2.getName() );
    }

    public String getDir()
    {
        return dir;
    }

    public File getFile()
    {
        return file;
    }

    public String getHash()
    {
        return hash;
    }

    public String getName()
    {
        return name;
    }

    public String getToDir()
    {
        return toDir;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Сериализует объект библиотеки в формате потока.
     *
     * @param outputStream поток вывода данных
     * @throws IOException если возникла ошибка при сериализации
     */
    public void serializeLib( OutputStream outputStream )
        throws IOException
    {
        // тип библиотеки
        byte[] data = getType().getBytes( "UTF-8" );
        // The length is written as a single byte, so only its low 8 bits reach the stream; the
        // reader must read one byte and then that many bytes.
        outputStream.write( data.length );
        outputStream.write( data );

        // имя библиотеки
        String name = getName();
        // With a non-blank toDir the directory part of the name is dropped and replaced, e.g.
        // "lib/app/a.jar" with toDir "bin" becomes "bin/a.jar".
        if( Utils.notBlankString( toDir ) )
        {
            int pos = name.lastIndexOf( "/" );
            if( pos > -1 )
            {
                name = name.substring( pos + 1 );
            }
            name = toDir + "/" + name;
        }
        getLogger().debug( "this.name={}; this.toDir={}; name={}", getName(), getToDir(), name );

        data = name.getBytes( "UTF-8" );
        outputStream.write( data.length );
        outputStream.write( data );

        // размер файла
        long length = getFile().length();
        // The file size goes out as 8 bytes, high byte first, ahead of the content so the reader
        // knows where the file ends.
        outputStream.write( longToBytes( length ) );

        // The content is copied right after the size; a file that changes between length() and
        // this read would break the framing.
        try( FileInputStream fileInputStream = new FileInputStream( getFile() ))
        {
            Utils.flush( fileInputStream, outputStream );
        }
    }

    public LibInfo setDir( String dir )
    {
        this.dir = dir;
        return this;
    }

    public LibInfo setFile( File file )
    {
        this.file = file;
        return this;
    }

    public LibInfo setHash( String hash )
    {
        this.hash = hash;
        return this;
    }

    public LibInfo setName( String name )
    {
        this.name = name;
        return this;
    }

    public LibInfo setToDir( String toDir )
    {
        this.toDir = toDir;
        return this;
    }

    public LibInfo setType( String type )
    {
        this.type = type;
        return this;
    }

    @Override
    public String toString()
    {
        // Throws if file was never set, as for entries built from apps.xml lib elements.
        return String.format( "%s\t%s\t%s", name, hash, file.toString() );
    }

    /**
     * Преобразует число long в массив байт.
     *
     * @param x исходное значение
     * @return преобразованное значение
     */
    public static byte[] longToBytes( long x )
    {
        // Big-endian, 8 bytes: 1 becomes 00 00 00 00 00 00 00 01.
        return ByteBuffer.allocate( 8 ).putLong( x ).array();
    }
}
