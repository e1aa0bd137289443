/*
 * Builds, on first use, a map from component name to one instance of each BGTableInfo class found
 * in that component's table package. The components are the kernel, installed modules of type
 * MODULE, and plugins. getTableList reads the map directly, while getTableComponentList turns it
 * into one summary per component that has tables. Once the field is set the map is not rebuilt, so
 * modules or plugins that appear later are not included.
 */
package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableComponentDto;
import ru.seltevo.common.Utils;

public class TableCache {

    /**
     * Keyed by "kernel", an installed module's name or a plugin's map key; null until first built.
     */
    private static Map<String, List<BGTableInfo>> tableCacheMap = null;

    public static List<BGTableInfo> getTableList(String componentName) {
        // Returns null for a component that has no table classes.
        return getTableCacheMap().get(componentName);
    }

    public static List<TableComponentDto> getTableComponentList() {
        List<TableComponentDto> componentDtos = new ArrayList<>();

        {
            TableComponentDto tableKernel = new TableComponentDto();
            tableKernel.setType("kernel");
            tableKernel.setComponentName("kernel");
            tableKernel.setComponentTitle("Ядро");
            // The kernel entry is always added first; if the kernel has no tables, get returns
            // null and size throws NullPointerException.
            tableKernel.setTableCount(getTableCacheMap().get(tableKernel.getComponentName()).size());
            componentDtos.add(tableKernel);
        }

        for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
            BGInstalledModule bgInstalledModule = bgModule.getInstalledModule();

            // Modules are matched by their installed name, and those without tables are left out;
            // only module entries carry a module id.
            List<BGTableInfo> datas = getTableCacheMap().get(bgInstalledModule.getName());
            if (datas != null && !datas.isEmpty()) {
                TableComponentDto dto = new TableComponentDto();
                dto.setType("module");
                dto.setComponentName(bgInstalledModule.getName());
                dto.setComponentTitle(bgModule.getGuiTitle());
                dto.setModuleId(bgModule.getId());
                dto.setTableCount(datas.size());
                componentDtos.add(dto);
            }
        }

        for (Map.Entry<String,BGPluginServer> entry: BGPluginManagerServer.getManager().getPluginsMap().entrySet()) {
            List<BGTableInfo> datas = getTableCacheMap().get(entry.getKey());
            if (datas != null && !datas.isEmpty()) {
                TableComponentDto dto = new TableComponentDto();
                dto.setType("plugin");
                dto.setComponentName(entry.getKey());
                dto.setComponentTitle(entry.getValue().getName());
                dto.setTableCount(datas.size());
                componentDtos.add(dto);
            }
        }

        return componentDtos;
    }

    private static Map<String, List<BGTableInfo>> getTableCacheMap() {
        if (tableCacheMap == null) {
            Map<String, List<BGTableInfo>> map = new HashMap<>();

            // Kernel tables come from this fixed package; modules and plugins use a table
            // subpackage of their server package, e.g. a.b gives a.b.table.
            String kernelPackage = "ru.seltevo.bgbilling.kernel.table.server.table";
            addTables(kernelPackage, "kernel", map);

            for (BGInstalledModule bgInstalledModule : ModuleCache.getInstance().getInstalledModulesList()) {
                if (bgInstalledModule.getType() == ComponentType.MODULE) {
                    String modulePackage = bgInstalledModule.getPackageServer() + ".table";
                    addTables(modulePackage, bgInstalledModule.getName(), map);
                }
            }

            for (Map.Entry<String, BGPluginServer> entry: BGPluginManagerServer.getManager().getPluginsMap().entrySet()) {
                addTables(entry.getValue().getPackServer() + ".table", entry.getKey(), map);
            }

            // Assigned only after all three scans, so an exception part way leaves the field null
            // and the next call scans again.
            tableCacheMap = map;
        }

        return tableCacheMap;
    }

    private static void addTables(String packageName, String componentName, Map<String, List<BGTableInfo>> map) {
        for (Class<?> clazz : Utils.getClassList(packageName)) {
            if (BGTableInfo.class.isAssignableFrom(clazz)) {
                // A class whose instantiation throws is logged and skipped, so the remaining
                // classes are still added.
                try {
                    final BGTableInfo tableData = Utils.newInstance(clazz.getName(), BGTableInfo.class);

                    // A component's list is created only when its first table instantiates, so a
                    // component without tables gets no key.
                    List<BGTableInfo> tableDatas = map.get(componentName);
                    if (tableDatas == null) {
                        tableDatas = new ArrayList<>();
                        map.put(componentName, tableDatas);
                    }

                    tableDatas.add(tableData);
                } catch (Exception ex) {
                    LogManager.getLogger().error(ex);
                }
            }
        }
    }

}
