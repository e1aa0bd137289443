/*
 * Manages billing module instances and installed components over a caller-supplied JDBC
 * connection, handing row access to ModuleDao, InstalledModulesDao and ContractModuleDao. Adding a
 * module stores its row, initialises it through InstallerModule, reloads ModuleCache and then
 * starts the matching ApplicationModule. Deleting first checks that no contract uses the module,
 * then removes it in the reverse order. A static name-to-id map serves getModuleIdByName without
 * an instance; it is refreshed from a pooled connection at most once per configured period.
 * Removing an installed component also deletes its classpath directory, its lines in files.dat and
 * its library jars.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import seltevo.billing.server.ApplicationModule;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractModuleDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.dao.InstalledModulesDao;
import ru.seltevo.bgbilling.kernel.module.server.dao.ModuleDao;
import ru.seltevo.bgbilling.server.installer.InstallerModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleManager
    extends BGLogger
{
    /**
     * Connection owned by the caller and used by every instance method; it is never closed here.
     */
    private Connection con;

    /**
     * Epoch milliseconds of the last successful refresh of moduleIds; the start value 0 forces a
     * refresh on the first call.
     */
    private static long lastUpdateTime = 0;
    /**
     * Maps a module name to the ids of all instances with that name; a refresh replaces the whole
     * map rather than editing it.
     */
    private static Map<String, int[]> moduleIds = new HashMap<>();

    public ModuleManager(Connection con)
    {
        this.con = con;
    }

    /**
     * Returns the id of the single module instance with the given name, or 0 when the name is
     * unknown or shared by several instances.
     */
    public static int getModuleIdByName(String moduleName)
    {
        int moduleId = 0;

        // The period is setup key module.ids.update.period in seconds, 300 by default, so with the
        // default a refresh runs once more than 300000 ms have passed since lastUpdateTime.
        if(System.currentTimeMillis() > lastUpdateTime + 1000*Setup.getSetup().getLong("module.ids.update.period", 5*60L)) //5 min
        {
            try (Connection con = Setup.getSetup().getDBConnectionFromPool())
            {
                // The map is built aside and swapped in at once, so lookups see either the old map
                // or the complete new one.
                Map<String, int[]> newModuleIds = new HashMap<>();
                new ModuleDao(con).list()
                    .forEach(item -> {
                        String module = item.getName();
                        int[] idsForName = newModuleIds.get(module);
                        // The array grows by one slot per instance, so a name with two instances
                        // ends as an array of two ids.
                        idsForName = idsForName == null ? new int[1] : Arrays.copyOf(idsForName, idsForName.length + 1);
                        newModuleIds.put(module, idsForName);

                        idsForName[idsForName.length-1] = item.getId();
                    });

                moduleIds = newModuleIds;

                // This is set only on success; after a failure the old map stays in use and the
                // next call tries again.
                lastUpdateTime = System.currentTimeMillis();
            }
            catch (Exception ex)
            {
                LoggerFactory.getLogger(ModuleManager.class).error("error get moduleId by name", ex);
            }
        }

        int[] ids = moduleIds.get(moduleName);
        // A name shared by two instances, e.g. ids [3, 7], yields 0 because no single id can be
        // chosen.
        if(ids != null && ids.length == 1)
        {
            moduleId = ids[0];
        }

        return moduleId;
    }

    public List<BGModule> getModules(String name) throws Exception
    {
        return new ModuleDao(con).list(name);
    }

    public List<BGModule> getModules() throws Exception
    {
        List<BGModule> result = new ModuleDao(con).list();

        // Moves every module named npay to the end and keeps DAO order among the rest; e.g. [npay,
        // inet, voice] becomes [inet, voice, npay].
        List<BGModule> resultSort = new ArrayList<>(result.stream().filter(module -> !module.getName().equals("npay")).toList());
        resultSort.addAll(result.stream().filter(module -> module.getName().equals("npay")).toList());

        return resultSort;
    }

    public BGModule getModule(int id) throws SQLException
    {
        return (new ModuleDao(con)).get(id);
    }

    /**
     * Keyed by module id; a later row with the same id replaces an earlier one.
     */
    public Map<Integer, BGModule> getModulesMap() throws Exception
    {
        Map<Integer, BGModule> result = new HashMap<>();
        new ModuleDao(con).list().forEach(module -> result.put(module.getId(), module));

        return result;
    }

    public int addModule(BGInstalledModule module, String title, int userId)
        throws BGException
    {
        try
        {
            // Refuses with a user-facing message while setup key "20" holds a value.
            if(ServerUtils.getSetupValue(con, "20") != null)
                throw new BGMessageException("Сервер не был перезапущен после установки модуля!");

            BGModule bgModule = new BGModule()
                .setTitle(title)
                .setName(module.getName());

            new ModuleDao(con).update(bgModule);
            // The id is read from bgModule after update, so update must have assigned the new id
            // to it.
            int moduleId = bgModule.getId();

            InstallerModule.initModule(con, module.getName(), bgModule.getId());

            // The cache is reloaded before the lookups so that the new module and its application
            // module can be found; the cached BGModule then replaces the local one.
            ModuleCache.getInstance().reloadModules(con);

            bgModule = ModuleCache.getInstance().getModule(bgModule.getId());

            ApplicationModule applicationModule = ModuleCache.getInstance().getApplicationModule(module.getName());

            // A failure to start is only logged; the module stays added and its id is still
            // returned.
            if(applicationModule != null && bgModule != null)
            {
                try
                {
                    applicationModule.start(con, bgModule);
                }
                catch(Exception ex)
                {
                    getLogger().error(ex.getMessage(), ex);
                }
            }

            return moduleId;
        }
        catch(SQLException ex)
        {
            // Only SQL errors are wrapped here; the message thrown by the setup check leaves
            // unchanged.
            throw new BGException(ex);
        }
    }

    /**
     * Runs in this order: contract check, installer uninstall, module row deletion, then removal
     * of script event types for the id.
     */
    public void deleteModule(BGInstalledModule module, int moduleId) throws Exception
    {
        int count = new ContractModuleDao(con).getContractCountByModuleId(moduleId);

        if (count > 0)
            throw new BGMessageException ("Невозможно удалить модуль, который добавлен к договорам. Удалите данный модуль из всех договоров через Групповые операции.");

        InstallerModule.uninstallModuleInstance(con, module.getName(), moduleId);

        new ModuleDao(con).delete(moduleId);

        deleteModuleEventTypes(moduleId);
    }

    public List<String> getInstalledModules() throws Exception
    {
        List<String> result = new ArrayList<>();

        // Collects only the names of components whose type is module or plugin.
        String query = "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin')";

        try (PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery())
        {
            while(rs.next())
            {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    public List<BGInstalledModule> getInstalledModules(ComponentType... types) throws Exception
    {
        return new InstalledModulesDao(con).list(types);
    }

    /**
     * Removes the script event types bound to the module id; deleteModule calls it as its last
     * step.
     */
    private void deleteModuleEventTypes(int id) throws SQLException
    {
        String query = "DELETE FROM script_event_type WHERE mid=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    public void deleteInstalledComponent(String name) throws Exception
    {
        new InstalledModulesDao(con).deleteByName(name);

        // delete component directory

        URL componentDirURL = ModuleManager.class.getResource("/components" + File.separatorChar + name);

        if(componentDirURL != null)
        {
            // Sorting in reverse puts children before their parents, e.g. /c/x/a.txt before /c/x,
            // so each directory is already empty when it is deleted.
            Files.walk(Paths.get(componentDirURL.toURI())).map(Path::toFile).sorted((o1, o2) -> -o1.compareTo(o2)).forEach(File::delete);
        }

        // remove component entries from files.dat

        URL filesDat = ModuleManager.class.getResource("/data/files.dat");
        if(filesDat != null)
        {
            List<String> toSave = new ArrayList<>();

            Path path = Paths.get(filesDat.toURI());

            Files.lines(path).forEach(e -> {
                // Drops lines naming the component either plainly or with the plugins package
                // prefix; the trailing tab stops name "foo" from also matching "foobar".
                if(!e.contains("name:" + name + "\t") && !e.contains("name:ru.seltevo.bgbilling.plugins." + name + "\t"))
                {
                    toSave.add(e);
                }
            });

            // Rewrites the file in place with only the kept lines.
            Files.write(path, toSave, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
        }

        // delete library jars

        for(String dir : new String[] {"client", "common", "server"})
        {
            // For component foo this checks /lib/client/foo-client.jar, /lib/common/foo-common.jar
            // and /lib/server/foo-server.jar, and skips any that is not found.
            URL libJar = ModuleManager.class.getResource("/lib/" + dir + "/" + name + "-" + dir + ".jar");

            if(libJar != null)
            {
                Files.deleteIfExists(Paths.get(libJar.toURI()));
            }
        }
    }
}
