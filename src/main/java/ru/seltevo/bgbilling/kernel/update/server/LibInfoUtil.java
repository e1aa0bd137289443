/*
 * Builds and caches descriptions of the libraries and files sent to clients and launched
 * applications. Client libraries are gathered from four classpath directories and keyed by their
 * name with the version stripped. A SHA-256 over their sorted hashes is published as the
 * bg.client.version setting. Application libraries, extra files and application types come from
 * the /data/apps.xml resource, grouped by the type attribute of each /data/apps element. Each
 * getter fills its own static cache on first call and returns that same object afterwards; each of
 * the three apps.xml getters parses the resource itself.
 */
package ru.seltevo.bgbilling.kernel.update.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Утилита представления информации по библиотекам, включаемым в обновление обслуживаемых объектов.
 */
public class LibInfoUtil
{
    private static final String SHA_256 = "SHA-256";
    private static final int STREAM_BUFFER_LENGTH = 1024;
    /**
     * Stays null until getClientLibInfos runs; doLibInfos writes into it directly, so the map must
     * exist before any directory is scanned.
     */
    private static Map<String, LibInfo> clientLibInfos = null;
    /**
     * Cache for getAppsLibInfos; once non-null it is returned without rereading apps.xml.
     */
    private static Map<String, List<LibInfo>> appsLibInfos = null;
    /**
     * Cache for getAppsFilesInfos, keyed by application type like the library cache.
     */
    private static Map<String, List<LibInfo>> appsFilesInfos = null;
    private static Set<String> appsTypesInfos = null;

    private static final Logger logger = LogManager.getLogger();

    /**
     * Возвращает список клиентских библиотек.
     *
     * @return сформированная карта клиентских библиотек
     */
    public static synchronized Map<String, LibInfo> getClientLibInfos()
    {
        // Built once on first call and then cached; synchronized, so concurrent first calls
        // wait for a single build.
        if( clientLibInfos == null )
        {
            clientLibInfos = new HashMap<>();
            List<LibInfo> list = new ArrayList<>();

            // список загружаемых либ
            doLibInfos( list, "lib/client" );
            // Later directories overwrite earlier map entries with the same stripped name, while
            // the list keeps every file, so all of them still feed the version hash.
            doLibInfos( list, "lib/common" );
            doLibInfos( list, "lib/ext/client" );
            doLibInfos( list, "lib/ext/common" );

            StringBuilder versions = new StringBuilder();
            // LibInfo is used here only as a Comparator; sorting by name ignoring case makes the
            // concatenated hashes independent of directory listing order.
            Collections.sort( list, new LibInfo() );
            for( LibInfo libInfo : list )
            {
                // A file whose hash could not be computed contributes the text "null", because
                // StringBuilder appends null that way.
                versions.append( libInfo.getHash() );
            }
            try( ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( versions.toString().getBytes( "UTF-8" )))
            {
                // The version is the SHA-256 of the concatenated hex hashes, so changing, adding
                // or removing any collected jar changes it.
                String clientVersion = sha256Hex( byteArrayInputStream );
                Setup.getSetup().set( "bg.client.version", clientVersion );
                logger.debug( "Set bg.client.version=" + clientVersion );
            }
            catch( Exception ex )
            {
                logger.error( "error calc bg.client.version", ex );
            }
        }
        return clientLibInfos;
    }

    private static void doLibInfos( List<LibInfo> list, String dir )
    {
        URI jars = null;
        try
        {
            // A missing resource makes getSystemResource return null and the following call throw,
            // which lands in the catch below and leaves jars null, so that directory is skipped.
            jars = ClassLoader.getSystemResource( dir ).toURI();
            logger.debug( "lib dir: {} = {}", dir, jars );
        }
        catch( Exception e )
        {
            logger.warn( "error get resource \"{}\" (not found?)", dir );
        }

        if( jars != null )
        {
            Path libsDir = Paths.get( jars );
            if( Files.exists( libsDir ) && Files.isDirectory( libsDir ) )
            {
                // Every entry is taken, whatever its extension, and the name is reduced by
                // getLibName.
                for( File libFile : new File( jars ).listFiles() )
                {
                    LibInfo libInfo = new LibInfo();
                    libInfo.setFile( libFile );
                    libInfo.setName( getLibName( libFile.getName() ) );
                    // The hash is null if the file cannot be read, since sha256Hex(String)
                    // swallows errors.
                    libInfo.setHash( sha256Hex( libFile.getPath() ) );
                    clientLibInfos.put( libInfo.getName(), libInfo );
                    list.add( libInfo );

                    logger.debug( "\t{}", libFile.getPath() );
                }
            }
        }
    }

    /**
     * Возвращает список библиотек для запускаемых приложений
     *
     * @return список библиотек для запускаемых приложений
     * @throws Exception если в процессе формирования карты возникли ошибки
     */
    public static Map<String, List<LibInfo>> getAppsLibInfos()
        throws Exception
    {
        if( appsLibInfos == null )
        {
            appsLibInfos = new HashMap<>();

            Document appsDocument = getAppsXmlDocument();

            // The XPath is absolute, so it matches /data/apps elements from the document root even
            // though the search starts at the document element.
            for( Element apps : XMLUtils.selectElements(  appsDocument.getDocumentElement(), "/data/apps" ))
            {
                String type = apps.getAttribute( "type" );
                // A blank type aborts the whole build, leaving the partly filled map cached
                // because the field was already assigned.
                if( Utils.isBlankString( type ) )
                    throw new BGException( "/data/apps.xml: missing \"type\"" );
                List<LibInfo> list = new ArrayList<>();
                XMLUtils.selectElements( apps, "lib" ).forEach( e ->
                {
                    // A name of "*" expands into one entry per jar in the given dir; any other
                    // name becomes a single entry with dir and toDir kept null when the attribute
                    // is absent.
                    if( "*".equals( e.getAttribute( "name" ) ) )
                    {
                        list.addAll( _addAppLib( e.getAttribute( "type" ), e.getAttribute( "dir" )));
                    }
                    else
                    {
                        list.add( new LibInfo()
                                .setType( e.getAttribute( "type" ) )
                                .setName( e.getAttribute( "name" ) )
                                .setDir( e.hasAttribute( "dir" ) ? e.getAttribute( "dir" ) : null )
                                .setToDir( e.hasAttribute( "toDir" ) ? e.getAttribute( "toDir" ) : null ));
                    }
                });
                // Two apps elements with the same type leave only the later list.
                appsLibInfos.put( type, list );
            }
        }
        return appsLibInfos;
    }

    private static List<LibInfo> _addAppLib( final String type, final String subdir )
    {
        final List<LibInfo> list = new ArrayList<>();
        if( subdir == null )
        {
            return list;
        }
        // The lib.dir system property takes priority; only when it is unset is the directory
        // looked up as a classpath resource.
        final String libDir = System.getProperty( "lib.dir" );
        try
        {
            File libAppDir = null;
            if( libDir != null )
            {
                libAppDir = new File( libDir + File.separator + "lib/" + subdir );
            }
            else
            {
                URL url = LibInfoUtil.class.getResource( "/lib/" + subdir );
                if( url != null )
                {
                    libAppDir = new File( url.toURI() );
                }
            }
            if( libAppDir != null && libAppDir.isDirectory() )
            {
                // найдены каталоги для копирования
                for( File libAppFile : libAppDir.listFiles() )
                {
                    // Only regular files ending in .jar are taken; the four-character suffix is
                    // cut so the name matches the other entries, with no version stripping.
                    if( libAppFile.exists() && libAppFile.isFile() && libAppFile.getName().endsWith( ".jar" ) )
                    {
                        String name = libAppFile.getName();
                        name = name.substring( 0, name.length() - 4 ); // .jar
                        list.add( new LibInfo()
                                .setType( type )
                                .setName( name )
                                .setDir( subdir ));
                    }
                }
            }
        }
        catch( URISyntaxException e )
        {
            logger.error( "error process app lib", e );
        }
        return list;
    }

    private static String getLibName( String name )
    {
        if( name.endsWith( ".jar" ) )
        {
            name = name.substring( 0, name.length() - 4 );
        }
        // после последнего дефиса идет цифра, значит это версия
        int index = name.lastIndexOf( '-' );
        // Strips a trailing version: "commons-lang3-3.12.0.jar" loses ".jar", the last hyphen is
        // followed by '3', so "commons-lang3" remains. "foo-bar" and "abc-" stay unchanged because
        // no digit follows the last hyphen.
        if( index > -1 && index + 1 < name.length() && Character.isDigit( name.charAt( index + 1 ) ) )
        {
            name = name.substring( 0, index );
        }
        return name;
    }

    /**
     * Возвращает строковый хэш переданного файла, рассчитанный методом SHA-256.
     *
     * @param fileName полный путь к файлу
     * @return строковое представление хеша файла
     */
    public static String sha256Hex( String fileName )
    {
        // Any failure, including a missing file or a missing SHA-256 algorithm, yields null
        // instead of an exception.
        try( InputStream is = Files.newInputStream( Paths.get( fileName ) ) )
        {
            return sha256Hex( is );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * Возвращает строковый хэш переданного потока данных, рассчитанный методом SHA-256.
     *
     * @param data поток данных, с которого нужно получить хеш
     * @return строковое представление хеша потока данных
     */
    public static String sha256Hex( final InputStream data )
        throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance( SHA_256 );
        byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
        // Reads in 1024-byte chunks until read returns -1; the stream is not closed here, so the
        // caller owns it.
        int read = data.read( buffer, 0, STREAM_BUFFER_LENGTH );

        while( read > -1 )
        {
            digest.update( buffer, 0, read );
            read = data.read( buffer, 0, STREAM_BUFFER_LENGTH );
        }
        // Converts the 32-byte digest with Utils.bytesToHexString.
        return Utils.bytesToHexString( digest.digest() );
    }

    /**
     * Возвращает список файлов для запускаемых приложений из файла apps.xml.
     *
     * @return список файлов для запускаемых приложений
     * @throws Exception если в процессе формирования карты возникли ошибки
     */
    public static Map<String, List<LibInfo>> getAppsFilesInfos()
        throws Exception
    {
        if( appsFilesInfos == null )
        {
            appsFilesInfos = new HashMap<>();

            Document appsDocument = getAppsXmlDocument();

            for( Element apps : XMLUtils.selectElements( appsDocument, "/data/apps" ))
            {
                String appType = apps.getAttribute( "type" );
                if( Utils.isBlankString( appType ) )
                    throw new BGException( "/data/apps.xml: missing \"type\"" );

                List<LibInfo> list = new ArrayList<>();

                for( Element e : XMLUtils.selectElements( apps, "file"))
                {
                    String name = e.getAttribute( "name" );
                    // Each file element needs a name, a path pattern whose last segment may hold a
                    // glob.
                    if( Utils.isBlankString( name ) )
                        throw new BGException( "/data/apps.xml: type="+appType+": missing \"name\"" );

                    // An empty toDir is passed through when the attribute is missing.
                    _addAppFiles( list, appType, name, e.getAttribute( "toDir" ) );
                }
                appsFilesInfos.put( appType, list );
            }
        }
        return appsFilesInfos;
    }

    private static void _addAppFiles( final List<LibInfo> list, final String appType, final String name, final String toDir )
        throws BGException
    {
        // разбираем шаблон файла
        int idx = name.lastIndexOf( '/' );
        if( idx == -1 )
            throw new BGException( "/data/apps.xml: type="+appType+", name="+name+": error root path" );
        String fileDir = name.substring( 0, idx );
        String fileName = name.substring( idx + 1 );

        // Wildcards are allowed only in the last segment because the directory part is used as a
        // literal path.
        if( fileDir.contains( "*" ))
            throw new BGException( "/data/apps.xml: type="+appType+", name="+name+": error wildcard in middle" );

        // The directory is resolved against the process working directory when it is relative.
        _addAppFilesR( list, appType, Paths.get( fileDir ), fileName, toDir );
    }

    private static void _addAppFilesR( final List<LibInfo> list, final String appType, final Path dirPath, final String fileName, final String toDir )
        throws BGException
    {
        if( Files.isDirectory( dirPath ) && Files.isReadable( dirPath ) )
        {
            // The glob is matched against entry names in this directory only; matching
            // subdirectories are then descended with "*", taking their whole contents.
            try( DirectoryStream<Path> stream = Files.newDirectoryStream( dirPath, fileName ) )
            {
                for( Path file : stream )
                {
                    if( Files.isDirectory( file ) )
                    {
                        _addAppFilesR( list, appType, file, "*", toDir );
                    }
                    else if( Files.isRegularFile( file ) )
                    {
                        LibInfo libInfo = new LibInfo();
                        libInfo.setFile( file.toFile() );
                        // The name holds the full path; LibInfo.serializeLib replaces its
                        // directory with toDir when toDir is not blank, so "conf/app/a.properties"
                        // with toDir "etc" is sent as "etc/a.properties".
                        libInfo.setName( file.toString() );
                        // The hash may be null if the file cannot be read between listing and
                        // hashing.
                        libInfo.setHash( sha256Hex( file.toString() ) );
                        libInfo.setType( "file" );
                        libInfo.setToDir( toDir );
                        list.add( libInfo );
                    }
                }
            }
            catch( IOException e )
            {
                // Listing errors abort the whole build; a missing or unreadable directory only
                // logs a warning below.
                throw new BGException( "/data/apps.xml: type="+appType+": error directory "+dirPath+": "+e.toString(), e );
            }

        }
        else
            logger.warn( "/data/apps.xml: type={}: error directory \"{}\" (not found? no directory?)", appType, dirPath );
    }

    /**
     * Разбирает ресурс /data/apps.xml.
     *
     * @return разобранный документ
     * @throws BGException если разобрать документ не удалось
     */
    private static Document getAppsXmlDocument()
        throws BGException
    {
        Document appsDocument;
        try
        {
            // The resource is parsed on every call, and any error, including a null stream when
            // the resource is absent, is wrapped in BGException.
            appsDocument = XMLUtils.parseDocument( new InputSource( LibInfoUtil.class.getResourceAsStream( "/data/apps.xml" )), XMLUtils.ErrorShowType.EXCEPTION);
        }
        catch( Exception e )
        {
            throw new BGException( "error parse /data/apps.xml: "+e.toString(), e );
        }
        return appsDocument;
    }

    /**
     * Возвращает список типов запускаемых приложений из файла apps.xml.
     *
     * @return список типов запускаемых приложений
     * @throws Exception если в процессе формирования карты возникли ошибки
     */
    public static Set<String> getAppsTypes()
        throws Exception
    {
        if( appsTypesInfos == null )
        {
            appsTypesInfos = new HashSet<>();

            Document appsDocument = getAppsXmlDocument();

            for( Element apps : XMLUtils.selectElements(  appsDocument, "/data/apps" ))
            {
                String appType = apps.getAttribute( "type" );
                if( Utils.isBlankString( appType ) )
                    throw new BGException( "/data/apps.xml: missing \"type\"" );

                // Duplicate types collapse into one set element.
                appsTypesInfos.add( appType );
            }
        }
        return appsTypesInfos;
    }
}
