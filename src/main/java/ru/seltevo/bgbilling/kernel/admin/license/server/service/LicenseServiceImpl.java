/*
 * Web service endpoint that merges three sources of licenses: records stored in the database,
 * records listed by the remote license server, and the license file data/lic.properties. It also
 * switches which license is active. The two static fields, remoteList and fileLicenseData, are
 * shared by all instances: init() fills them, licenseDataList() reads them and
 * licenseDataActivate() rewrites them, so remote and file entries appear only after init() has
 * run. Activation writes the chosen license's encrypted text into the file, and the file's hash is
 * then matched against stored and remote hashes. aboutGet() separately reports module, server and
 * database versions, with warnings, as a JSON string.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.service;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.Server;
import seltevo.billing.server.util.FileUtils;

import jakarta.jws.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseLocalDao;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseRemoteDao;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.Temp;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.dao.InstalledModulesDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService")
public class LicenseServiceImpl
    extends AbstractService
    implements LicenseService
{
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String FILE_LICENSE = "data" + File.separatorChar + "lic.properties";

    /** Лицензии, полученные с сервера лицензий */
    private static List<LicenseData> remoteList = new ArrayList<>();

    /** Лицензия из файла lic.properties */
    private static LicenseData fileLicenseData = null;

    /**
     * The latest build time seen by checkLastBuildTime. It is kept per instance and never reset,
     * so it can only grow across aboutGet calls.
     */
    private Date maximumBuildTime = null;

    /**
     * Hashes the current license file and marks as active whichever stored or remote license has
     * the same hash. Without the file only the remote list is fetched.
     */
    @Override
    public void init()
            throws BGException
    {
        tryCall( () -> {

            LicenseRemoteDao licenseRemoteDao = new LicenseRemoteDao();

            File file = new File( FILE_LICENSE );
            // Without a license file there is nothing to match, so the file entry is cleared and
            // only the remote list is refreshed.
            if( !file.exists() )
            {
                fileLicenseData = null;
                remoteList = licenseRemoteDao.list();
                return;
            }
            // The whole file is buffered in 1 KB reads because both the hash and the line count
            // below need its full contents.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try( FileInputStream fileInputStream = new FileInputStream(file) )
            {
                byte[] buf = new byte[1024];
                int b = 0;
                while ( (b = fileInputStream.read(buf)) > -1 )
                {
                    byteArrayOutputStream.write( buf, 0, b );
                }
            }
            // Hex SHA-256 of the raw file bytes. This is the value compared with the hash of each
            // database and remote record.
            String hash = Utils.bytesToHexString( Utils.getDigestBytes( byteArrayOutputStream.toByteArray(), "SHA-256" ) );

            // The file entry is always active and dated by the file's modification time. Its count
            // is the number of newline-separated pieces minus two, so a ten-line file gives 8.
            fileLicenseData = new LicenseData()
                .setActive( true )
                .setCreateDate( new Date( file.lastModified() ) )
                .setCount( new String( byteArrayOutputStream.toByteArray() ).split( "\n" ).length-2 )
                .setStorage( Storage.FILE )
                .setHash( hash );

            // Получить список лицензий из БД
            boolean setActive = false;
            LicenseLocalDao licenseLocalDao = new LicenseLocalDao( getConnection() );
            for( LicenseData licenseData : licenseLocalDao.getLicenseDataList() )
            {
                // Only the first database record with a matching hash is used. If it is inactive,
                // licenseDataActivate runs, which also rewrites the license file from that
                // record's encrypted data.
                if( licenseData.getHash().equals( hash ) )
                {
                    if( !licenseData.isActive() )
                    {
                        // Активировать
                        licenseDataActivate( licenseData.getId() );
                    }
                    setActive = true;

                    break;
                }
            }

            // Получить список лицензий с сервера
            remoteList = licenseRemoteDao.list();

            // Remote records are flagged only when no database record matched. Every remote record
            // with the hash is flagged, and the flag lives only in the static list, not in the
            // database.
            if (!setActive )
            {
                // Искать среди полученных с сервера
                remoteList.stream()
                    .filter( item -> item.getHash().equals( hash ) )
                    .forEach( item -> item.setActive( true ) );
            }
        } );
    }

    @Override
    public List<LicenseDataDTO> licenseDataList()
            throws BGException
    {
        return tryReturn(() -> {
            try
            {
                List<LicenseDataDTO> list = new ArrayList<>();
                boolean fl = false;
                LicenseLocalDao licenseLocalDao = new LicenseLocalDao( getConnection() );
                // Database records go in first, so when an id exists both locally and on the
                // server, the local one is kept.
                list.addAll(
                    licenseLocalDao.getLicenseDataList().stream()
                        .map( LicenseData::toLicenseDataDTO )
                        .toList() );

                // The static list is read once into a local reference, so an init() that replaces
                // the field meanwhile does not change the list this loop walks.
                List<LicenseData> rList = remoteList;
                List<LicenseDataDTO> added = new ArrayList<>();
                for (LicenseData licenseData : rList )
                {
                    if( !list.stream().anyMatch( item -> item.getId() == licenseData.getId()) )
                    {
                        // Добавить только если не найден (ищется по целому ID), предпочтительно Локальный
                        added.add( licenseData.toLicenseDataDTO() );
                    }
                }
                list.addAll( added );
                // The list is sorted in reverse of LicenseDataDTO's natural ordering before the
                // file entry is considered, so a prepended file entry stays on top.
                Collections.sort( list, Collections.reverseOrder() );
                if( fileLicenseData != null )
                {
                    for (LicenseDataDTO licenseData : list )
                    {
                        // The first entry whose hash equals the file's is the one in use. If it is
                        // not yet marked active it is activated, which for a server-only entry
                        // also downloads and stores it through licenseDataGet.
                        if( fileLicenseData.getHash().equals( licenseData.getHash() ) )
                        {
                            if( !licenseData.isActive() )
                            {
                                // Активировать
                                licenseDataActivate( licenseData.getId() );
                            }
                            fl = true;

                            break;
                        }
                    }
                    // If no stored or remote license has the file's hash, the file itself is shown
                    // as its own entry at the top.
                    if( !fl )
                    {
                        // Лицензия из файла не найдена среди лицензий БД/сервера
                        list.add( 0, fileLicenseData.toLicenseDataDTO() );
                    }
                }
                else
                {
                    System.out.println( "fileLicenseData = " + fileLicenseData );
                }

                return list;
            }
            catch( Throwable ex )
            {
                // sneakyThrow rethrows the original exception unchanged, so tryReturn sees its
                // real type rather than a wrapper.
                throw sneakyThrow( ex );
            }
        });
    }

    @Override
    public LicenseData licenseDataGet( int licenseId )
            throws BGException
    {
        return tryReturn(() -> {
            try
            {
                LicenseData licenseData = new LicenseLocalDao( getConnection() ).getLicenseData( licenseId );
                // A record missing from the database is fetched from the server and saved by
                // licenseDataLoad, so the next call finds it locally. The result is still null if
                // the server's JSON has no license array.
                if( licenseData == null )
                {
                    // При просмотре лицензий может быть получение ранее не сохраненных данных с сервера
                    licenseData = licenseDataLoad( licenseId );
                }

                return licenseData;
            }
            catch( Throwable ex )
            {
                throw sneakyThrow( ex );
            }
        });
    }

    @Override
    public LicenseData licenseDataLoad( int licenseId )
        throws BGException
    {
        return tryReturn(() -> {
            try
            {
                LicenseData licenseData = null;
                String licenseText = new LicenseRemoteDao().getLicenseText( licenseId );
                // A reply that is null or does not start with '{' is treated as a failure and is
                // reported with the text as received.
                if( licenseText != null && licenseText.startsWith( "{" ) )
                {
                    JSONObject licenseJson = new JSONObject( licenseText );
                    // Without a "license" key, nothing is stored and null is returned rather than
                    // an error.
                    if( licenseJson.has( "license" ) )
                    {
                        JSONArray licenseItems = licenseJson.getJSONArray( "license" );
                        // The "encrypt" field is Base64 text. The decoded UTF-8 string is what
                        // gets stored and, on activation, written to the license file.
                        String encryptData = new String( Base64.getDecoder().decode( licenseJson.getString( "encrypt" ).getBytes( "UTF-8" ) ), "UTF-8" );
                        // A freshly loaded license is stored inactive, and its count is the number
                        // of items in the license array. A missing "date" yields 0 millis through
                        // optLong. The hash is taken over the decoded encrypted text, and init and
                        // licenseDataList compare it with the file's hash.
                        licenseData = new LicenseData()
                            .setId( licenseId )
                            .setActive( false )
                            .setCreateDate( new Date( licenseJson.optLong( "date" ) ) )
                            .setCount( licenseItems.length() )
                            .setPlainData( licenseItems.toString() )
                            .setEncryptData( encryptData )
                            .setStorage( Storage.DATABASE )
                            .setHash( Utils.getDigest( encryptData, "UTF-8", "SHA-256" ) );
                        new LicenseLocalDao( getConnection() ).update( licenseData );
                    }

                    return licenseData;
                }
                throw new BGMessageException( "Сбой при загрузке данных лицензии, получено:\n\n" + licenseText );
            }
            catch( Throwable ex )
            {
                throw sneakyThrow( ex );
            }
        });
    }

    @Override
    public void licenseDataDelete( int licenseId )
            throws BGException
    {
        tryCall( () -> new LicenseLocalDao( getConnection() ).deleteLicenseData( licenseId ) );
    }

    @Override
    public void licenseDataActivate( int licenseId )
            throws BGException
    {
        tryCall( () -> {
            // licenseDataGet falls back to downloading, so a license known only from the server is
            // saved to the database before the UPDATE below marks its row.
            LicenseData licenseData = licenseDataGet( licenseId );
            if( licenseData != null )
            {
                LicenseLocalDao licenseLocalDao = new LicenseLocalDao( getConnection() );
                // One UPDATE marks this row active and every other row inactive.
                licenseLocalDao.activateLicenseData( licenseId );
                // Remote entries lose any active flag that init set, leaving the new file entry as
                // the active one.
                List<LicenseData> rList = remoteList;
                rList.stream()
                    .forEach( item -> item.setActive( false ) );

                // Сбросить текущую лицензию в файл lic.properties
                try( FileOutputStream fileOutputStream = new FileOutputStream( FILE_LICENSE ) )
                {
                    // The file is overwritten with the encrypted text in Cp1251 before the reload
                    // below reads it. If the write fails, the database has already been switched.
                    fileOutputStream.write( licenseData.getEncryptData().getBytes( "Cp1251" ) );
                    fileOutputStream.flush();
                }
                // Перезагрузить файл лицензии
                FileUtils.getInstance().reload();
                // Обновить используемые данные из лицензии
                Temp.getTemp().init();
                // The returned object becomes the in-memory file entry, so licenseDataList can
                // match it by hash without rereading the file.
                licenseData.setActive( true );
                licenseData.setStorage( Storage.FILE );
                fileLicenseData = licenseData;
            }
        } );
    }

    @Override
    public List<LicenseItemData> currentLicenseList()
        throws BGException
    {
        // This method is not wrapped in tryCall, so exceptions from Temp propagate directly. Each
        // name yields one item whose count reads current:max, so 3 current and 10 allowed give
        // "3:10", and whose date is formatted as dd.MM.yyyy.
        List<LicenseItemData> list = new ArrayList<>();
        Temp temp = Temp.getTemp();
        for( String name : temp.getMName() )
        {
            list.add( new LicenseItemData()
                .setTitle( name )
                .setCount(  temp.getMCurrContract( name ) + ":" + temp.getMMaxContract( name ) )
                .setDate( temp.getMDateAvail( name ).format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) ) ) );
        }
        return list;
    }

    @Override
    public String aboutGet()
        throws BGException
    {
        return tryReturn( () -> {
            try
            {
                JSONObject client = new JSONObject();
                JSONArray modules = new JSONArray();
                // Only modules and plugins are listed, and each one's build time also feeds
                // maximumBuildTime.
                for( BGInstalledModule bgInstalledModule : new InstalledModulesDao( getConnection() )
                    .list( ComponentType.MODULE, ComponentType.PLUGIN ) )
                {
                    String name = bgInstalledModule.getName();
                    VersionInfo vi = VersionInfo.getVersionInfo( name );
                    JSONObject module = new JSONObject()
                        .put( "name", name )
                        .put( "version", vi.getVersion() )
                        .put( "build.time", vi.getBuildTime() )
                        .put( "build.number", vi.getBuildNumber() )
                        .put( "versionstring", vi.getVersionString() );
                    checkLastBuildTime( vi.getBuildTime() );
                    modules.put( module );
                }

                // The server time shows the zone name and offset, followed by the default zone id
                // in brackets.
                SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy HH:mm z Z" );
                JSONObject server = new JSONObject()
                    .put( "server", Utils.getOsJavaVersion( false ) )
                    .put( "serverfull", Utils.getOsJavaVersion( true ) )
                    .put( "servertime", df.format( new Date() ) + " (" + TimeZone.getDefault().getID() + ")" )
                    .put( "memory", Utils.memoryStatusShort() )
                    .put( "serverlocale", Locale.getDefault().toString() )
                    .put( "servercharset", Charset.defaultCharset().toString() )
                    .put( "serverdbtime", getDbInfos() )
                    .put( "serverdbcharset", getDbCharsets() )
                    .put( "uptimestatus", ServerUtils.uptimeStatus( Server.START_TIME ).replace( '\t', ' ' ) );

                // A failed Java check does not fail the call; each line of its message is appended
                // to the "server" text as a warning.
                try
                {
                    Utils.checkJava();
                }
                catch( BGException e )
                {
                    for( String line : Utils.toList( e.getMessage(), "\n" ) )
                    {
                        server.put( "server", server.getString( "server" ) + "\n    ВНИМАНИЕ: " + line );
                    }
                }

                VersionInfo versionInfo = VersionInfo.getVersionInfo( "kernel" );
                server.put( "version", versionInfo.getVersion() );
                server.put( "build.time", versionInfo.getBuildTime() );
                server.put( "build.number", versionInfo.getBuildNumber() );
                server.put( "versionstring", versionInfo.getVersionString() );
                checkLastBuildTime( versionInfo.getBuildTime() );

                VersionInfo clientVersionInfo = VersionInfo.getVersionInfo( "kernel" );
                if( clientVersionInfo != null )
                {
                    client.put( "version", clientVersionInfo.getVersion() );
                    client.put( "build.time", clientVersionInfo.getBuildTime() );
                    client.put( "build.number", clientVersionInfo.getBuildNumber() );
                    client.put( "versionstring", clientVersionInfo.getVersionString() );
                    checkLastBuildTime( clientVersionInfo.getBuildTime() );
                }

                // The warning is added when the newest build time seen is later than the server
                // start time, meaning some component was built after the process started.
                if( maximumBuildTime != null && maximumBuildTime.after( Server.START_TIME ) )
                {
                    server.put( "uptimestatus_warning", "Кажется, сервер не перезагружался после обновления" );
                }

                return new JSONObject()
                    .put( "modules", modules )
                    .put( "server", server )
                    .put( "client", client )
                    .toString();
            }
            catch( Throwable ex )
            {
                throw sneakyThrow( ex );
            }
        } );
    }

    /**
     * Текущее время в основной БД и во всех slave/trash БД
     */
    private String getDbInfos()
        throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Collects each distinct reported time. The master is always added, so the set holds at
        // least one value.
        Set<String> allvalues = new HashSet<String>();
        String dbNow = getDbNow( getConnection() );
        sb.append( "master: " ).append( dbNow );
        allvalues.add( dbNow );
        for( String id : getSetup().getSlaveBaseId() )
        {
            // try-with-resources closes each slave connection after its single query, even when
            // that query fails.
            try( Connection baseCon = getSetup().getSlaveConnectionFromPool( id ) )
            {
                dbNow = getDbNow( baseCon );
                sb.append( ", " ).append( "slave@" + id + ": " ).append( dbNow );
                allvalues.add( dbNow );
            }
        }
        for( String id : getSetup().getTrashBaseId() )
        {
            try( Connection baseCon = getSetup().getTrashConnectionFromPool( id ) )
            {
                dbNow = getDbNow( baseCon );
                sb.append( ", " ).append( "trash@" + id + ": " ).append( dbNow );
                allvalues.add( dbNow );
            }
        }
        // Any disagreement leaves more than one distinct value. For example, if the master and one
        // slave agree but a trash base is a minute ahead, the size is 2 and the warning is added.
        // The zone name is part of each string, and getDbNow returns error text on failure, so a
        // differing zone or an unreachable base also triggers it.
        if( allvalues.size() != 1 )
        {
            sb.append( "\n    ВНИМАНИЕ: в некоторых БД поплыло время" );
        }

        return sb.toString();
    }

    private static String getDbNow( Connection con )
    {
        // Never throws: "?" remains when no row comes back, and on any error the exception text is
        // returned in place of a time.
        String serverdbtime = "?";
        // The time is cut to minutes. The zone shown is the session zone, or the server's system
        // zone when the session zone is 'SYSTEM'.
        String query = "SELECT DATE_FORMAT(NOW(),'%d.%m.%Y %H:%i'), if (@@session.time_zone = 'SYSTEM', @@system_time_zone, @@session.time_zone)";
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            if( rs.next() )
            {
                serverdbtime = rs.getString( 1 ) + " " + rs.getString( 2 );
            }
        }
        catch( Exception ex )
        {
            serverdbtime = ex.toString();
        }

        return serverdbtime;
    }


    //------------------------------------------------------------------------------------------------
    // кодировки
    // проверяется, что кодировка соединения совпадает с кодировкой базы данных

    private String getDbCharsets()
        throws Exception
    {
        String serverdbcharsets = "?";
        String query = "SELECT @@character_set_connection, @@collation_connection, @@character_set_database, @@collation_database";
        // Unlike getDbNow, errors here propagate to aboutGet and fail the whole call.
        try( Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            if( rs.next() )
            {
                String character_set_connection = rs.getString( 1 );
                String collation_connection = rs.getString( 2 );
                String character_set_database = rs.getString( 3 );
                String collation_database = rs.getString( 4 );

                serverdbcharsets = "connection: " + character_set_connection + "(" + collation_connection + ")"
                    + ", database: " + character_set_database + "(" + collation_database + ")";
                // A warning is added when either the character set or the collation of the
                // connection differs from the database's.
                if( !character_set_connection.equals( character_set_database )
                    || !collation_connection.equals( collation_database ) )
                {
                    serverdbcharsets += "\n    ВНИМАНИЕ: кодировки в коннекшене к БД не соответствуют кодировкам БД";
                }
            }
        }

        return serverdbcharsets;
    }

    private void checkLastBuildTime( String buildTime )
    {
        // Build times are parsed as dd.MM.yyyy HH:mm:ss in the Asia/Yekaterinburg zone. A null
        // result is ignored, and otherwise only a later date replaces the stored maximum.
        Date date = TimeUtils.parseDate( buildTime, "dd.MM.yyyy HH:mm:ss", TimeZone.getTimeZone( "Asia/Yekaterinburg" ) );
        if( date != null && (maximumBuildTime == null || date.after( maximumBuildTime ) ) )
        {
            maximumBuildTime = date;
        }
    }

    // Пробрасывает исключение без объявления его в сигнатуре
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
        throws T
    {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves without
        // being declared. The RuntimeException return type lets callers write throw
        // sneakyThrow(ex) and satisfy the compiler.
        throw (T)thrown;
    }
}
