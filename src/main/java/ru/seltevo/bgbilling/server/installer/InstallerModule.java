/*
 * Installs a component by unpacking its zip under the server home directory and runs the SQL
 * scripts of a module instance. The constructor unpacks the zip and records every file it
 * overwrites, and replacedReport prints that list. initModule and uninstallModuleInstance both go
 * through runScript. When a hash id is given, runScript skips a script whose SHA-256 matches the
 * value stored under installer.hash.<id>, and stores the new hash after a successful run.
 * Uninstall runs without a hash id and then clears the instance's init hash.
 */
package ru.seltevo.bgbilling.server.installer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Установка компонента из пакета (zip, распаковывается в домашний каталог сервера) и скрипты БД экземпляра модуля:
 * components/&lt;модуль&gt;/db/module_init.sql при создании экземпляра и module_uninstall.sql при удалении
 * (запросы через ";", {@code {mid}} - код экземпляра). Хеш выполненного скрипта хранится в setup_value
 * (installer.hash.&lt;код&gt;: m&lt;код экземпляра&gt; или код плагина); сброс хеша - повторное выполнение.
 */
public class InstallerModule
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Распаковывает пакет; заменённые существующие файлы добавляются в replacedFiles.
     */
    public InstallerModule(File zipFile, List<String> replacedFiles)
        throws Exception
    {
        // The home path is canonical, so the startsWith check below compares resolved paths rather
        // than relative or linked forms.
        Path home = new File(System.getProperty("bgbilling.home", ".")).getCanonicalFile().toPath();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath())))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                // normalize collapses "..": an entry such as "../x" resolves outside home and is
                // skipped by the next check, so nothing is written outside home.
                Path path = home.resolve(entry.getName()).normalize();
                if (!path.startsWith(home))
                {
                    continue;
                }
                if (entry.isDirectory())
                {
                    Files.createDirectories(path);
                }
                else
                {
                    // Existence is checked before the copy; afterwards the file would always
                    // exist.
                    if (Files.exists(path))
                    {
                        replacedFiles.add(home.relativize(path).toString());
                    }
                    // Parent directories are created here because a zip does not have to contain
                    // directory entries for every file path.
                    Files.createDirectories(path.getParent());
                    // Copying from the ZipInputStream reads only the bytes of the current entry,
                    // up to its end.
                    Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    public static void replacedReport(List<String> replacedFiles)
    {
        if (replacedFiles.isEmpty())
        {
            System.out.println("No files replaced.");
            return;
        }
        System.out.println("Replaced files:");
        replacedFiles.forEach(f -> System.out.println("\t" + f));
    }

    /**
     * Создаёт таблицы экземпляра модуля.
     */
    public static void initModule(Connection con, String moduleName, int moduleId)
        throws BGException
    {
        try
        {
            // The hash id "m" + moduleId records the init of instance 5 as installer.hash.m5.
            runScript(con, moduleName, "module_init.sql", moduleId, "m" + moduleId);
        }
        catch (Exception e)
        {
            throw new BGException("Ошибка создания таблиц модуля " + moduleName + " (" + moduleId + ")", e);
        }
    }

    /**
     * Удаляет таблицы экземпляра модуля.
     */
    public static void uninstallModuleInstance(Connection con, String moduleName, int moduleId)
        throws Exception
    {
        // hashId is null, so the uninstall script always runs and its hash is not stored.
        runScript(con, moduleName, "module_uninstall.sql", moduleId, null);
        // Without this, a new instance that reuses the same id would skip module_init.sql because
        // the old hash still matches.
        clearHashById("m" + moduleId);
    }

    /**
     * Сбрасывает хеш выполненного скрипта: при следующей установке он выполнится снова.
     */
    public static void clearHashById(String id)
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement("DELETE FROM setup_value WHERE name=?"))
        {
            ps.setString(1, "installer.hash." + id);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            // A failure is only logged. The stale hash then stays, and the next init of that id is
            // skipped.
            logger.error("Error clear hash " + id, e);
        }
    }

    private static void runScript(Connection con, String moduleName, String fileName, int moduleId, String hashId)
        throws Exception
    {
        File file = new File(System.getProperty("bgbilling.home", "."), "components/" + moduleName + "/db/" + fileName);
        if (!file.isFile())
        {
            logger.info("No {} for module {}", file, moduleName);
            return;
        }
        String script;
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            // {mid} is replaced before hashing, so the same file gives a different hash for each
            // instance, and any edit to the file also changes the hash.
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{mid}", String.valueOf(moduleId));
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(script.getBytes(StandardCharsets.UTF_8)));
        // If no value is stored, the lookup gives null, which never equals the hash, so the script
        // runs.
        if (hashId != null && hash.equals(ServerUtils.getSetupValue(con, "installer.hash." + hashId)))
        {
            return;
        }
        try (Statement st = con.createStatement())
        {
            // The script is split on every ';', including one inside a string literal or comment.
            // Blank pieces, such as the one after a trailing ';', are skipped.
            for (String query : script.split(";"))
            {
                if (!query.isBlank())
                {
                    st.execute(query);
                }
            }
        }
        // The hash is stored only after every statement succeeds. If one statement throws, no hash
        // is written, and the next attempt runs the whole script from the start.
        if (hashId != null)
        {
            ServerUtils.setSetupValue(con, "installer.hash." + hashId, hash);
        }
    }
}
