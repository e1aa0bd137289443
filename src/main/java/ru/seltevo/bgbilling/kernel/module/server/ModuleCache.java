/*
 * Keeps in memory four things: module records, installed components with their server.xml
 * extension points, services grouped by module, and lazily created server-side module classes. The
 * singleton is built on the first getInstance call and filled from a pooled connection. It then
 * registers listeners, so that ModulesChangedEvent and ServicesChangedEvent reload everything
 * through the event's connection. Readers go through volatile map references without locking.
 * reloadModules builds fresh maps, swaps them in, then clears the module class cache so classes
 * are created again against the new installed list.
 */
package ru.seltevo.bgbilling.kernel.module.server;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.dao.InstalledModulesDao;
import ru.seltevo.bgbilling.kernel.module.server.dao.ModuleDao;
import ru.seltevo.bgbilling.kernel.module.server.dao.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.ApplicationModule;

/**
 * Кэш модулей (module), установленных компонентов (installed_modules), услуг (service) и серверных классов
 * модулей; перечитывается при изменении списка модулей или услуг.
 */
public class ModuleCache
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built cache to
     * threads that skip the lock.
     */
    private static volatile ModuleCache instance;

    public static ModuleCache getInstance()
    {
        if (instance == null)
        {
            synchronized (ModuleCache.class)
            {
                if (instance == null)
                {
                    ModuleCache cache = new ModuleCache();
                    try (Connection con = Setup.getSetup().getDBConnectionFromPool())
                    {
                        // A failed first load is only logged: the instance is still published with
                        // empty maps and fills up on the next change event.
                        cache.reloadModules(con);
                    }
                    catch (Exception e)
                    {
                        logger.error("Error load modules", e);
                    }
                    instance = cache;
                    // Listeners are registered after instance is set and still inside the lock, so
                    // they are added only once.
                    cache.addListeners();
                }
            }
        }
        return instance;
    }

    /**
     * Each map is replaced whole and never changed after publication, so a reader sees one
     * consistent snapshot of that map; the three maps are swapped one after another, not together.
     */
    private volatile Map<Integer, BGModule> modules = Collections.emptyMap();
    private volatile Map<String, BGInstalledModule> installedModules = Collections.emptyMap();
    private volatile Map<Integer, List<Service>> services = Collections.emptyMap();
    /**
     * Holds Optional.empty for names with no server class, so failed lookups are not retried until
     * the next reload clears the map.
     */
    private final Map<String, Optional<ApplicationModule>> applicationModules = new ConcurrentHashMap<String, Optional<ApplicationModule>>();

    private ModuleCache()
    {
    }

    private void addListeners()
    {
        try
        {
            EventProcessor.getInstance().addListener((e, ctx) -> reloadModules(ctx.getConnection()), ModulesChangedEvent.class);
            EventProcessor.getInstance().addListener((e, ctx) -> reloadModules(ctx.getConnection()), ServicesChangedEvent.class);
        }
        catch (Exception e)
        {
            logger.error("Error add module listeners", e);
        }
    }

    /**
     * Перечитывает модули, компоненты и услуги.
     */
    public synchronized void reloadModules(Connection con)
    {
        try
        {
            // LinkedHashMap keeps the DAO's row order, which getInstalledModulesList and
            // getModulesList then return.
            Map<String, BGInstalledModule> installed = new LinkedHashMap<String, BGInstalledModule>();
            for (BGInstalledModule module : new InstalledModulesDao(con).list())
            {
                // Each component's extension points are parsed here, once per reload, and attached
                // to its record.
                module.setServerExtensionMap(loadExtensions(module.getName()));
                installed.put(module.getName(), module);
            }

            Map<Integer, BGModule> moduleMap = new LinkedHashMap<Integer, BGModule>();
            for (BGModule module : new ModuleDao(con).list())
            {
                moduleMap.put(module.getId(), module);
            }

            Map<Integer, List<Service>> serviceMap = new HashMap<Integer, List<Service>>();
            for (Service service : new ServiceDao(con).list())
            {
                // Groups services by module id; within a group they keep the order the DAO
                // returned.
                serviceMap.computeIfAbsent(service.getModuleId(), k -> new ArrayList<Service>()).add(service);
            }

            // The fields are assigned only after all three reads succeed, so an exception in any
            // DAO leaves the previous maps in place.
            installedModules = installed;
            modules = moduleMap;
            services = serviceMap;
            // Cleared so that getApplicationModule resolves classes again from the new installed
            // list, including modules that were absent before.
            applicationModules.clear();
        }
        catch (Exception e)
        {
            logger.error("Error reload modules", e);
        }
    }

    /**
     * Расширения серверной части компонента из components/&lt;имя&gt;/server.xml:
     * &lt;extension point="класс точки расширения"&gt;...&lt;/extension&gt;.
     */
    private Map<String, Element> loadExtensions(String name)
    {
        // A component with no server.xml on the classpath gets an empty map; a read or parse error
        // is logged and also yields an empty map.
        try (InputStream in = ModuleCache.class.getResourceAsStream("/components/" + name + "/server.xml"))
        {
            if (in == null)
            {
                return Collections.emptyMap();
            }
            Map<String, Element> result = new HashMap<String, Element>();
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("extension");
            for (int i = 0; i < list.getLength(); i++)
            {
                Element element = (Element)list.item(i);
                // Keyed by the point attribute; if two extensions share a point, the later one
                // replaces the earlier.
                result.put(element.getAttribute("point"), element);
            }
            return result;
        }
        catch (Exception e)
        {
            logger.error("Error load extensions of " + name, e);
            return Collections.emptyMap();
        }
    }

    public BGModule getModule(int moduleId)
    {
        return modules.get(moduleId);
    }

    public Optional<BGModule> optModule(int moduleId)
    {
        return Optional.ofNullable(getModule(moduleId));
    }

    public List<BGModule> getModulesList()
    {
        // Returns a copy, so callers can change it without touching the cache.
        return new ArrayList<BGModule>(modules.values());
    }

    /**
     * Экземпляры установленного модуля с этим именем.
     */
    public List<BGModule> getModulesList(String name)
    {
        // Several module records can share one installed name; this returns each of them in cache
        // order.
        return modules.values().stream().filter(m -> m.getName().equals(name)).collect(Collectors.toList());
    }

    public List<BGModule> getModulesListWithIds(Collection<Integer> ids)
    {
        return modules.values().stream().filter(m -> ids.contains(m.getId())).collect(Collectors.toList());
    }

    /**
     * Модули с кодами из ids в порядке обработки: сначала перечисленные в ключе module.process.order
     * (коды через запятую), затем остальные по коду.
     */
    public List<BGModule> getModulesListProcessSorted(Set<Integer> ids)
    {
        List<Integer> order = Setup.getSetup().getIntegerList("module.process.order", "");
        // Example: with order 3,1 and ids {1,2,3,5}, the result is 3 (index 0), then 1 (index 1),
        // then 2 and 5 by id, because unlisted ids sort as Integer.MAX_VALUE. Ids with no cached
        // module are dropped.
        return getModulesListWithIds(ids).stream()
            .sorted(Comparator.<BGModule>comparingInt(m -> order.contains(m.getId()) ? order.indexOf(m.getId()) : Integer.MAX_VALUE)
                .thenComparingInt(BGModule::getId))
            .collect(Collectors.toList());
    }

    public BGInstalledModule getInstalledModule(String name)
    {
        // A null name returns null without a map lookup.
        return name == null ? null : installedModules.get(name);
    }

    public List<BGInstalledModule> getInstalledModulesList()
    {
        return new ArrayList<BGInstalledModule>(installedModules.values());
    }

    public List<Service> getModuleServicesList(int moduleId)
    {
        // Returns the cached list itself, not a copy; a module with no services gets the shared
        // immutable empty list.
        return services.getOrDefault(moduleId, Collections.emptyList());
    }

    public List<Service> getModuleUsedServicesList(int moduleId)
    {
        return getModuleServicesList(moduleId).stream().filter(Service::isUsing).collect(Collectors.toList());
    }

    /**
     * Серверный класс модуля (&lt;пакет сервера&gt;.Module) по имени установленного модуля; null, если его нет.
     */
    public ApplicationModule getApplicationModule(String name)
    {
        return applicationModules.computeIfAbsent(name, n -> {
            BGInstalledModule installed = getInstalledModule(n);
            if (installed == null || installed.getPackageServer() == null)
            {
                return Optional.empty();
            }
            try
            {
                // The class name is the server package plus ".Module", and the class is built with
                // its public no-argument constructor. A missing class counts as no module and is
                // not logged; other failures are logged.
                return Optional.of((ApplicationModule)Class.forName(installed.getPackageServer() + ".Module").getConstructor().newInstance());
            }
            catch (ClassNotFoundException e)
            {
                return Optional.empty();
            }
            catch (Exception e)
            {
                logger.error("Error create module class for " + n, e);
                return Optional.empty();
            }
        }).orElse(null);
    }
}
