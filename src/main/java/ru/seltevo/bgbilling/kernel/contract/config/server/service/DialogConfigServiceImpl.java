/*
 * Serves JSON editor dialog configs for a module. The bundled set lives on the classpath under the
 * module's server package plus "editor", and local overrides live in conf/editor/<module
 * name>/<key>.json. dialogConfigList walks the bundled directory, inside a jar or on disk, to
 * build key and title pairs. dialogConfigGet prefers an override unless system is set and
 * otherwise reads the bundled file, while dialogConfigUpdate writes only overrides. Every override
 * path goes through editorFile.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.service;

import jakarta.jws.WebService;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.config.common.service.DialogConfigService")
public class DialogConfigServiceImpl
        extends AbstractService
        implements DialogConfigService
{
    @Override
    public List<KeyValue> dialogConfigList(int moduleId) throws BGException
    {
        BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
        // Package dots become slashes, e.g. server package a.b.server gives resource
        // /a/b/server/editor; a missing resource yields a null URL and thus an empty list.
        URL url = DialogConfigServiceImpl.class.getResource("/" + (bgModule.getInstalledModule().getPackageServer() + ".editor").replace(".", "/"));
        return getFileList(getPath(url));
    }

    @Override
    public String dialogConfigGet(int moduleId, String key, boolean system) throws BGException
    {
        return tryReturn( () ->
        {
            try
            {
                BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
                String data = null;
                // Override keys are flat: key a.b maps to a.b.json in the module directory, not to
                // a subfolder.
                Path file = editorFile(new File("conf/editor/" + bgModule.getInstalledModule().getName()), key);
                if(!system && Files.exists(file))
                    data = new String(Files.readAllBytes(file), "utf-8");

                if(data == null)
                {
                    String fileName = bgModule.getInstalledModule().getPackageServer() + ".editor." + key;
                    // The bundled lookup turns every dot of package and key into a slash, so key
                    // sub.form reads .../editor/sub/form.json, matching the keys built by
                    // getFileList.
                    data = new String(Utils.readByBlock(DialogConfigServiceImpl.class.getResourceAsStream("/" + fileName.replace(".", "/") + ".json")), "utf-8");
                }
                return data == null ? null : data;
            }
            catch (Throwable t)
            {
                throw rethrow(t);
            }
        });
    }

    @Override
    public void dialogConfigUpdate(int moduleId, String key, String config) throws BGException
    {
        tryCall(() ->
        {
            File file = new File("conf");
            File confEditor = new File(file, "editor");

            BGModule bgModule = ModuleCache.getInstance().getModule(moduleId);
            File moduleDir = new File(confEditor, bgModule.getInstalledModule().getName());
            // mkdirs creates every missing parent, so conf and conf/editor appear too when absent.
            if(!file.exists() || !confEditor.exists() || !moduleDir.exists())
            {
                moduleDir.mkdirs();
            }

            // Files.write with no options creates the file, or truncates an existing one before
            // writing.
            Files.write(editorFile(moduleDir, key), config.getBytes("utf-8"));
        });
    }

    private static Path editorFile(File moduleDir, String key)
    {
        // Both sides are absolute and normalized so startsWith compares real locations; a key such
        // as ../x resolves outside base and is rejected with IllegalArgumentException.
        Path base = moduleDir.toPath().toAbsolutePath().normalize();
        Path path = base.resolve(key + ".json").normalize();
        if (!path.startsWith(base))
            throw new IllegalArgumentException("Invalid config key: " + key);
        return path;
    }

    public Path getPath(URL url) throws BGException
    {
        return tryReturn( () ->
        {
            try
            {
                if (url != null)
                {
                    URI uri = url.toURI();
                    if ("jar".equals(uri.getScheme()))
                    {
                        FileSystem fs = null;
                        try
                        {
                            // getFileSystem throws when no file system exists yet for this jar
                            // URI; the catch leaves fs null so one is created, and later calls
                            // reuse it.
                            fs = FileSystems.getFileSystem(uri);
                        } catch (Exception e)
                        {
                            // Не проблема - файловая система для uri ещё не создана
                        }
                        if (fs == null)
                            fs = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
                        String urlString = url.toString();
                        // The part after '!' is the path inside the jar, e.g.
                        // jar:file:/m.jar!/a/b/editor gives /a/b/editor.
                        return fs.getPath(urlString.substring(urlString.indexOf('!') + 1));
                    } else if ("file".equals(uri.getScheme()))
                    {
                        return Paths.get(uri);
                    }
                }
                // Any other scheme, or a null URL, yields null, which getFileList treats as no
                // files.
                return null;
            }
            catch (Throwable t)
            {
                throw rethrow(t);
            }
        });
    }

    /**
     * Список доступных для данного модуля конфигурационных файлов
     */
    private List<KeyValue> getFileList(Path dirPath) throws BGException
    {
        return tryReturn( () ->
        {
            try
            {
                List<KeyValue> files = new ArrayList<>();
                if (dirPath == null)
                    return files;
                try(Stream<Path> stream = Files.walk(dirPath))
                {
                        // The +1 below skips the separator after the root, leaving a path relative
                        // to dirPath.
                        int dirPathLen = dirPath.toString().length();
                        stream.forEach(path ->
                        {
                            if (Files.isRegularFile(path) && path.toString().endsWith(".json"))
                            {
                                String key = path.toString().substring(dirPathLen + 1);
                                // The key drops the five-character .json suffix and turns slashes
                                // into dots, while the title replaces only the first slash, e.g.
                                // sub/form.json gives key sub.form and title sub: form.json.
                                files.add(new KeyValue(key.replace('/', '.').substring(0, key.length() - 5),
                                        key.replaceFirst("\\/", ": ")));
                            }
                        });
                    }
                return files;
            }
            catch (Throwable t)
            {
                throw rethrow(t);
            }
        });
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through the lambda
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
