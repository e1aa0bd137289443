/*
 * Exposes module, component and service management as a web service on top of the shared
 * ModuleCache, ModuleManager, the DAOs and the service directory. Module and service edits write
 * through the current connection and then queue a ModulesChangedEvent or ServicesChangedEvent
 * tagged with the caller's id for publication after commit. Component install and the catalogue
 * listing build download URLs from a configured base plus version and set strings. Those strings
 * are read lazily from a bundled files.dat and kept in two instance fields. Client module packets
 * are zipped from jar files in a local client.jars directory when one exists for the name,
 * otherwise read from the installed_modules table. Checked exceptions raised inside lambdas are
 * passed on unchanged through rethrow.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.dao.ModuleDao;
import ru.seltevo.bgbilling.kernel.module.server.dao.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;
import ru.seltevo.bgbilling.kernel.network.http.BGHttpClient;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.server.installer.InstallerModule;
import ru.seltevo.bgbilling.server.installer.ScanUtils;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService")
public class ModuleServiceImpl
    extends AbstractService
    implements ModuleService
{
    /**
     * Both stay null until loadVesionInfo finds matching lines; while either is still null, each
     * getter call loads files.dat again.
     */
    private String version = null;
    private String versionSet = null;

    @Override
    public int moduleAdd(String module, String title) throws BGException
    {
        return tryReturn(() -> {
            try {
                // The name must match a component already installed and known to the cache,
                // otherwise the call ends with a message and nothing is written.
                BGInstalledModule installedModule = ModuleCache.getInstance().getInstalledModule(module);
                if (installedModule == null)
                    throw new BGMessageException("Модуль " + module + " не найден!");

                int result = new ModuleManager(getConnection()).addModule(installedModule, title, userId);

                // The task cache is reloaded before the event is queued, so it already reflects
                // the added module when listeners run.
                TaskCache.getInstance().reloadTasks();

                context.publishAfterCommit(new ModulesChangedEvent(userId));

                return result;
            } catch (Throwable t) { throw rethrow(t); }
        });
    }

    @Override
    public void moduleUpdate(BGModule module) throws BGException
    {
        tryCall(() -> {
            // Only positive ids are accepted; zero or a negative id ends in an illegal-argument
            // error before the DAO is touched.
            if(module.getId() <= 0)
            {
                throw new BGIllegalArgumentException();
            }
            new ModuleDao(getConnection()).update(module);

            context.publishAfterCommit(new ModulesChangedEvent(userId));
        });
    }

    @Override
    public void moduleDelete(int id) throws BGException
    {
        tryCall(() -> {
            ModuleCache cache = ModuleCache.getInstance();

            // A module that still owns any service in the cache cannot be deleted; this is checked
            // before the module's existence, so both refusals give distinct messages.
            if (cache.getModuleServicesList(id).size() > 0)
                throw new BGMessageException("Невозможно удалить модуль содержащий услуги.");

            BGModule module = cache.getModule(id);
            if (null == module)
                throw new BGMessageException("Не найден модуль с кодом: " + id);

            // The manager needs both the installed component the instance belongs to and the
            // instance id.
            new ModuleManager(getConnection()).deleteModule(module.getInstalledModule(), id);

            context.publishAfterCommit(new ModulesChangedEvent(userId));
        });
    }

    @Override
    public List<BGModule> moduleList() throws BGException
    {
        return ModuleCache.getInstance().getModulesList();
    }

    @Override
    public List<BGModule> moduleByNameList( String name ) throws BGException
    {
        return ModuleCache.getInstance().getModulesList( name );
    }

    @Override
    public List<BGInstalledModule> installedModuleList() throws BGException {
        // The installed list is split by component type: this method keeps MODULE entries,
        // installedPluginList keeps PLUGIN entries, and any other type appears in neither;
        // Stream.toList gives an unmodifiable list.
        return ModuleCache.getInstance().getInstalledModulesList()
            .stream().filter(n -> n.getType() == ComponentType.MODULE).toList();
    }

    @Override
    public List<BGInstalledModule> installedPluginList() throws BGException {
        return ModuleCache.getInstance().getInstalledModulesList()
                .stream().filter(n -> n.getType() == ComponentType.PLUGIN).toList();
    }

    @Override
    public Set<Integer> contractModuleIds(int contractId) throws BGException
    {
        return tryReturn(() -> {
            try {
                return new ContractModuleDao(getConnection()).getContractModuleSet(contractId);
            } catch (Throwable t) { throw rethrow(t); }
        });
    }

    @Override
    public List<BGModule> contractModules(int contractId) throws BGException
    {
        return tryReturn(() -> {
            try {
                return new ContractModuleDao(getConnection()).getContractModules(contractId);
            } catch (Throwable t) { throw rethrow(t); }
        });
    }

    //
    // Установка клиентских модулей
    //

    // Установленные клиентские модули
    @Override
    public List<BGInstalledModule> installedClientModuleList() throws BGException {

        List<BGInstalledModule> result = new ArrayList<BGInstalledModule>();

        // Client modules come from ScanUtils on the current connection, not from ModuleCache.
        for( ScanUtils.ModuleInfo mi : new ScanUtils( getConnection() ).getModulesInfo( null ) )
        {
            // The scanned display name becomes the title and the packet name becomes the component
            // name.
            BGInstalledModule module = new BGInstalledModule().setTitle( mi.name ).setName( mi.packetName ).setBuild( mi.build ).setName( mi.packetName );
            result.add( module );
        }

        return result;
    }

    // Получение содержимого клиентского модуля в zip формате
    @Override
    public void installedClientModulePacketGet( final String name, final Holder<DataHandler> result ) throws BGException {
        tryCall(() -> {
            // A blank name is rejected up front; it would otherwise resolve to client.jars itself.
            if (Utils.isBlankString(name))
                throw new BGIllegalArgumentException();

            //
            // Если в client.jars собран модуль, то использовать его
            //

            ByteArrayOutputStream baos = new ByteArrayOutputStream(100000);
            // Records whether the zip was built from disk; while false, the database copy is used
            // instead.
            boolean fl = false;

            // Resolved against the process working directory.
            File clientJarDir = new File( "client.jars" );

            if( clientJarDir.exists() )
            {
                File nameJarDir = new File( clientJarDir, name );

                // Both paths are made absolute and normalized before comparing, so a name such as
                // "../conf" normalizes to a sibling of client.jars and fails startsWith, and a
                // name resolving to client.jars itself fails the equality test.
                Path clientJarPath = clientJarDir.toPath().toAbsolutePath().normalize();
                Path nameJarPath = nameJarDir.toPath().toAbsolutePath().normalize();
                if( !nameJarPath.startsWith( clientJarPath ) || nameJarPath.equals( clientJarPath ) )
                    throw new BGIllegalArgumentException();

                if( nameJarDir.exists() )
                {
                    //
                    // собираем zip из *.jar
                    //
                    ZipOutputStream zos = new ZipOutputStream(baos);

                    // Only file names ending in ".jar" are packed, each as a top-level entry under
                    // its own file name, in the order the directory listing returns them.
                    for( String jarName : nameJarDir.list( new FilenameFilter(){
                        @Override
                        public boolean accept( File dir, String name ) {
                            return name != null && name.endsWith( ".jar" );
                        }
                    } ) )
                    {
                        ZipEntry zipEntry = new ZipEntry( jarName );
                        // Entry times are set to the moment of packing, so two archives of the
                        // same jars differ in their timestamps.
                        zipEntry.setTime(System.currentTimeMillis());
                        zos.putNextEntry(zipEntry);

                        ByteBuffer buffer = ByteBuffer.allocate(1024);

                        FileInputStream fis = new FileInputStream(new File(nameJarDir, jarName));
                        FileChannel jarFileChannel = fis.getChannel();

                        int count;
                        // The buffer is cleared after every chunk, so data always starts at index
                        // 0 and writing array bytes 0..count copies exactly what was read, up to
                        // 1024 bytes per pass.
                        while( (count = jarFileChannel.read(buffer)) != -1 )
                        {
                            buffer.flip();
                            zos.write(buffer.array(), 0, count);
                            buffer.clear();
                        }

                        jarFileChannel.close();
                        fis.close();

                        zos.closeEntry();
                    }
                    zos.flush();
                    // Closing writes the zip central directory; it must happen before
                    // baos.toByteArray, or the archive would be incomplete.
                    zos.close();

                    // Set even when the directory has no jars, so an existing but empty directory
                    // yields an empty zip instead of the database copy.
                    fl = true;
                }
            }

            if( !fl )
            {
                //
                // получаем zip из базы
                //
                String query = "SELECT client_zip FROM installed_modules WHERE name=?";

                try (PreparedStatement ps = getConnection().prepareStatement(query)) {
                    ps.setString(1, name);

                    try (ResultSet rs = ps.executeQuery()) {
                        // Only the first matching row is read; no row or a NULL column leaves baos
                        // empty, and the caller receives zero bytes.
                        if (rs.next()) {
                            byte[] data = rs.getBytes(1);
                            if (data != null) {
                                OutputStream out = baos;
                                out.write(data);
                                out.flush();
                                out.close();
                            }
                        }
                    }
                }
            }

            // The whole archive is held in memory, and this one stream object is what
            // getInputStream returns on every call.
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

            result.value = new DataHandler(new DataSource() {
                @Override
                public String getContentType() {
                    return "application/octet-stream";
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    return bais;
                }

                @Override
                public String getName() {
                    return name + ".zip";
                }

                @Override
                public OutputStream getOutputStream() throws IOException {
                    // The data source is read-only; no output stream is offered.
                    return null;
                }
            });
        });
    }

    @Override
    public void componentInstall(String zipName) throws BGException {
        tryCall(() -> {
            if( zipName == null )
            {
                throw new BGMessageException( "zipName == null" );
            }

            // ide is true when the classpath has no /lib/server resource; in that case only
            // entries whose names begin with "components" are extracted.
            URL libServerDirURL = ModuleServiceImpl.class.getResource( "/lib/server" );
            boolean ide = libServerDirURL == null;

            // The URL is the setup value of component.download.url (or its default) followed
            // directly by version, "/sets/", set and zipName, so the base must end in a slash;
            // version V and set S give base + "V/sets/S/" + zipName.
            HttpRequest request = HttpRequest.newBuilder( URI.create( getSetup().get( "component.download.url", "https://vendor.example/download/" ) +
                            getVersion() + "/sets/" + getVersionSet() + "/" + zipName ) )
                    .header( "accept", "application/zip" )
                    .build();

            HttpResponse<InputStream> response = BGHttpClient.getDefault().send(
                            request, HttpResponse.BodyHandlers.ofInputStream() );
            // For a status outside 200..299 the body stream is closed before throwing, since it is
            // not handed to the try-with-resources below.
            if( response.statusCode() < 200 || response.statusCode() > 299 )
            {
                response.body().close();
                throw new BGMessageException( "Ошибка загрузки компонента " + zipName + ", HTTP статус: " + response.statusCode() );
            }

            try (InputStream inputStream = response.body();
                    ZipInputStream zipIn = new ZipInputStream( inputStream ) ) {
                // The billing root is the parent of the /lib resource directory; Paths.get on its
                // URI needs a file-system URL. If /lib is not found, the download is read but
                // nothing is extracted.
                URL billingRootDirURL = ModuleServiceImpl.class.getResource( "/lib" );
                if( billingRootDirURL != null )
                {
                    Path billingRootDirPath = Paths.get( billingRootDirURL.toURI() ).getParent().normalize();
                    ZipEntry entry = zipIn.getNextEntry();
                    while( entry != null )
                    {
                        if( !ide || entry.getName().startsWith( "components" ) )
                        {
                            // Entry names are resolved against the billing root and normalized so
                            // the containment check below sees the real target.
                            Path path = billingRootDirPath.resolve( entry.getName() ).normalize();
                            // записи, ведущие за пределы каталога биллинга, пропускаем
                            if( path.startsWith( billingRootDirPath ) )
                            {
                                // Directory entries are created with all missing parents; file
                                // entries overwrite any existing file.
                                if( entry.isDirectory() )
                                {
                                    Files.createDirectories( path );
                                }
                                else
                                {
                                    // ZipInputStream reports end of stream at the end of the
                                    // current entry, so Files.copy writes only this entry's bytes.
                                    Files.copy( zipIn, path, StandardCopyOption.REPLACE_EXISTING );
                                }
                            }
                        }
                        // Closing the entry skips any unread data, which matters for entries that
                        // were filtered out and never copied.
                        zipIn.closeEntry();
                        entry = zipIn.getNextEntry();
                    }
                }
            }
        });
    }

    @Override
    public void componentUninstall( String name ) throws BGException {
        tryCall(() -> {
            // Uninstall is allowed only when no module instances of the component remain; the
            // event is published at once through EventProcessor, not after commit.
            BGInstalledModule installedModule = ModuleCache.getInstance().getInstalledModule( name );
            if( installedModule != null )
            {
                ModuleManager moduleManager = new ModuleManager( getConnection() );
                List<BGModule> modules = moduleManager.getModules( installedModule.getName() );
                if( modules.isEmpty() )
                {
                    moduleManager.deleteInstalledComponent( name );
                    EventProcessor.getInstance().publish( new ModulesChangedEvent( 0, true ) );
                    return;
                }
                StringBuffer buf = new StringBuffer();
                // The separator is added only once the buffer is non-empty, so titles read "A, B"
                // with no leading comma.
                modules.forEach( m -> buf.append( buf.length() > 0 ? ", " : "" ).append( m.getTitle() ) );
                throw new BGMessageException( String.format(
                        "Удаление не доступно. Есть экземпляры модуля (%s), необходимо сначала удалить их",
                        buf.toString() ) );
            }
            // Reached only when the name is not an installed component in the cache.
            throw new BGMessageException( "installedModule == null" );
        });
    }

    @Override
    public List<String> componentAvailable() throws BGException {
        return tryReturn(() -> {
            try {
                List<String> components = new ArrayList<>();
                List<BGInstalledModule> list = ModuleCache.getInstance().getInstalledModulesList();
                // The catalogue files.dat comes from the same base, version and set as component
                // downloads.
                HttpRequest request = HttpRequest.newBuilder(
                                URI.create(getSetup().get("component.download.url", "https://vendor.example/download/") + getVersion() + "/sets/" + getVersionSet() + "/files.dat" ) )
                        .header("accept", "plain/text")
                        .build();

                // BodyHandlers.ofLines yields the body as a lazily read stream of lines, consumed
                // once by the forEach below.
                Stream<String> lines = BGHttpClient.getDefault().send(
                                request, HttpResponse.BodyHandlers.ofLines() ).body();
                lines.forEach(l ->
                {
                    // The first tab-separated field, minus any "name:" prefix, is compared with
                    // installed component names; for example a line starting "name:foo" is dropped
                    // when "foo" is installed, and every unmatched line is returned whole.
                    String name = l.split("\t")[0];
                    if (name.startsWith("name:")) {
                        name = name.substring(5);
                    }
                    String nameFinal = name;
                    if (!list.stream().anyMatch(c -> c.getName().equals(nameFinal))) {
                        components.add(l);
                    }
                });

                return components;
            } catch (Throwable t) { throw rethrow(t); }
        });
    }

    @Override
    public void componentReinstall( int id ) throws BGException
    {
        // Unlike the other mutators this runs outside tryCall and only touches the cache, files
        // and installer hashes; an unknown id returns silently.
        ModuleCache moduleCache = ModuleCache.getInstance();
        BGInstalledModule bgInstalledModule = moduleCache.getInstalledModulesList()
                .stream().filter( a -> a.getId() == id ).findAny().orElse( null );
        if( bgInstalledModule == null )
        {
            return;
        }

        boolean plugin = ComponentType.PLUGIN ==  bgInstalledModule.getType();

        // Resolved against the process working directory.
        Path path = Paths.get( "./components"  );
        if( Files.exists( path ) )
        {
            String componentName = bgInstalledModule.getName();
            if( plugin )
            {
                // Plugin names are cut to their last dot-separated token, so "a.b.c" looks in
                // components/c; module names are used whole.
                String [] tokens = componentName.split( "\\." );
                componentName = tokens[ tokens.length -1 ];
            }

            Path updatePath = Paths.get( path.toString(), componentName, "update" );
            // The update marker is only rewritten when it already exists as a regular file; it is
            // never created here, and a write failure is printed and skipped so hash clearing
            // still runs.
            if( Files.exists( updatePath ) && Files.isRegularFile( updatePath ) )
            {
                try
                {
                    Files.writeString( updatePath, "true" );
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        for( BGModule bgModule : moduleCache.getModulesList() )
        {
            if( bgModule.getInstalledModule().getId() == id )
            {
                // Hash keys are "m" plus the instance id for MODULE components and the bare
                // instance id otherwise, so instance 7 of a module clears "m7".
                InstallerModule.clearHashById( ( ComponentType.MODULE == bgInstalledModule.getType() ? "m" : "" ) + bgModule.getId() );
            }
        }

        if( plugin )
        {
            // Plugins additionally clear the key equal to the installed component's own id.
            InstallerModule.clearHashById( String.valueOf( bgInstalledModule.getId() ) );
        }
    }

    /**
     * Loading fills both fields in one pass over files.dat.
     */
    private String getVersion() throws Exception
    {
        if( version == null )
        {
            loadVesionInfo();
        }
        return version;
    }

    private String getVersionSet() throws Exception
    {
        if( versionSet == null )
        {
            loadVesionInfo();
        }
        return versionSet;
    }

    private void loadVesionInfo() throws Exception
    {
        // Lines starting "version:" and "set:" lose their 8- and 4-character prefixes; if several
        // lines match, the last one wins, and a missing resource leaves both fields unchanged.
        URL filesDatURL = ModuleServiceImpl.class.getResource( "/data/files.dat" );
        if( filesDatURL != null )
        {
            Files.lines( Paths.get( filesDatURL.toURI() ) ).forEach( l -> {
                if( l.startsWith( "version:" ) )
                {
                    version = l.substring( 8 );
                }
                else
                if( l.startsWith( "set:" ) )
                {
                    versionSet = l.substring( 4 );
                }
            } );
        }
    }

    //
    // Услуги
    //
    @Override
    public List<Service> moduleServiceList(int moduleId) throws BGException
    {
        return ModuleCache.getInstance().getModuleServicesList(moduleId);
    }

    @Override
    public List<Service> moduleUsedServiceList(int moduleId) throws BGException
    {
        return ModuleCache.getInstance().getModuleUsedServicesList(moduleId);
    }

    @Override
    public List<Service> serviceList(int moduleId) throws BGException
    {
        // A positive moduleId lists that module's services through a ServiceDao closed by
        // try-with-resources; zero or a negative id returns the whole service directory.
        return tryReturn(() -> {
                try {
                    if (moduleId > 0) {
                        try (ServiceDao serviceDao = new ServiceDao(getConnection())) {
                            return serviceDao.list(moduleId);
                        }
                    } else {
                        return getServiceDirectory().directoryItems();
                    }
                } catch (Throwable t) { throw rethrow(t); }
            });
    }

    @Override
    public Service serviceGet(int serviceId) throws BGException
    {
        return tryReturn(() -> {
                // Looks up the service in the directory by id alone, with no module filter.
                try { return getServiceDirectory().getDirectoryItem(serviceId) ; }
                catch (Throwable t) { throw rethrow(t); }
            });
    }

    @Override
    public int serviceUpdate(Service service) throws BGException
    {
        return tryReturn(() -> {
                try {
                    // The returned id is read from the bean after the directory update call.
                    getServiceDirectory().updateDirectoryItem(service);
                    context.publishAfterCommit(new ServicesChangedEvent(userId));
                    return service.getId();
                }
                catch (Throwable t) { throw rethrow(t); }
            });
    }

    @Override
    public void serviceDelete(int id) throws BGException
    {
        tryCall(() -> {
                getServiceDirectory().deleteDirectoryItem(id);
                context.publishAfterCommit(new ServicesChangedEvent(userId));
            });
    }

    // Пробрасывает проверяемое исключение без обёртки
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The type parameter is inferred as an unchecked type at each call site and the cast is
        // erased, so the original Throwable, checked or not, propagates unchanged; the
        // RuntimeException return type lets callers write "throw rethrow(t)" so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
