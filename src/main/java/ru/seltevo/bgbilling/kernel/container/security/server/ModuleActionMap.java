/*
 * Keeps the ordered actions for the kernel and for each known module, read from XML files in the
 * actions directory under the bgbilling.home property (the working directory by default). Every
 * lookup first calls reloadIfChanged, which fingerprints the xml files and rebuilds both maps only
 * when the fingerprint differs. The new maps are swapped in through volatile fields, so readers
 * never see a half-built map. A module whose file exists but fails to parse is stored with a null
 * map, which getModuleActions turns into an exception rather than an empty list.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.XMLUtils;

/**
 * Действия из описаний прав каталога actions: kernel.xml - ядро (модуль 0), &lt;имя модуля&gt;.xml - каждый
 * экземпляр модуля. Перечитывается, если файлы изменились.
 */
public class ModuleActionMap
{
    private static final Logger logger = LogManager.getLogger();

    private static final ModuleActionMap instance = new ModuleActionMap();

    public static ModuleActionMap getInstance()
    {
        return instance;
    }

    /**
     * Maps module id to action id to action; a key mapped to null marks a file that failed to
     * load.
     */
    private volatile Map<String, Map<String, ModuleAction>> actions = Collections.emptyMap();
    private volatile Map<String, String> moduleTitles = Collections.emptyMap();
    /**
     * Starts at -1 so that the first call always loads, even when the directory is missing and the
     * fingerprint is 0.
     */
    private volatile long loadedStamp = -1;

    private ModuleActionMap()
    {
    }

    /**
     * @param moduleTitle если не null - в [0] записывается название модуля
     * @return действие или null
     */
    public ModuleAction getModuleAction(String moduleId, String actionId, String[] moduleTitle)
    {
        reloadIfChanged();
        if (moduleTitle != null && moduleTitle.length > 0)
        {
            moduleTitle[0] = moduleTitles.getOrDefault(moduleId, "???");
        }
        Map<String, ModuleAction> map = actions.get(moduleId);
        return map == null ? null : map.get(actionId);
    }

    /**
     * Действия модуля в порядке описания.
     */
    public List<ModuleAction> getModuleActions(String moduleId)
    {
        reloadIfChanged();
        Map<String, ModuleAction> map = actions.get(moduleId);
        // A present key with a null value marks a failed load; a module with no file has no key at
        // all and gets an empty list.
        if (map == null && actions.containsKey(moduleId))
        {
            throw new IllegalStateException("Error load actions of module " + moduleId);
        }
        return map == null ? Collections.emptyList() : new ArrayList<ModuleAction>(map.values());
    }

    private synchronized void reloadIfChanged()
    {
        File dir = new File(System.getProperty("bgbilling.home", "."), "actions");
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
        long stamp = 0;
        if (files != null)
        {
            for (File file : files)
            {
                // Each file folds its modification time and name hash into the running value: two
                // files give (t1 + h1) * 31 + t2 + h2. Adding, removing, renaming or touching a
                // file therefore normally changes the result. Only the xml files feed this value,
                // so a change to the module list alone does not trigger a reload.
                stamp = stamp * 31 + file.lastModified() + file.getName().hashCode();
            }
        }
        if (stamp == loadedStamp)
        {
            return;
        }

        Map<String, Map<String, ModuleAction>> newActions = new HashMap<String, Map<String, ModuleAction>>();
        Map<String, String> titles = new HashMap<String, String>();
        load(new File(dir, "kernel.xml"), "0", newActions);
        titles.put("0", "Ядро");
        for (BGModule module : ModuleCache.getInstance().getModulesList())
        {
            String moduleId = String.valueOf(module.getId());
            titles.put(moduleId, module.getTitle());
            load(new File(dir, module.getName() + ".xml"), moduleId, newActions);
        }
        actions = newActions;
        moduleTitles = titles;
        loadedStamp = stamp;
    }

    private static void load(File file, String moduleId, Map<String, Map<String, ModuleAction>> result)
    {
        if (!file.isFile())
        {
            return;
        }
        // Insertion order is kept, so action elements come first and service elements after them;
        // a repeated id replaces the earlier entry but keeps its first position.
        Map<String, ModuleAction> map = new LinkedHashMap<String, ModuleAction>();
        try (FileInputStream in = new FileInputStream(file))
        {
            Document doc = XMLUtils.parseDocument(new InputSource(in));
            for (String tag : new String[] { "action", "service" })
            {
                NodeList list = doc.getElementsByTagName(tag);
                for (int i = 0; i < list.getLength(); i++)
                {
                    Element e = (Element)list.item(i);
                    String id = e.getAttribute("id");
                    // The DOM returns an empty string for a missing attribute, which FindAction
                    // treats as no mask or as any operation; name and operation stay null for
                    // action elements.
                    map.put(id, new ModuleAction(moduleId, id, e.getAttribute("title"), e.getAttribute("mask"),
                        "service".equals(tag) ? e.getAttribute("name") : null, "service".equals(tag) ? e.getAttribute("operation") : null));
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error load " + file, e);
            // null: calls of this module are refused until the file loads, not let through unchecked
            map = null;
        }
        result.put(moduleId, map);
    }
}
