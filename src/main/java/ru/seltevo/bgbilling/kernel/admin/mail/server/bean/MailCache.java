/*
 * Builds, on first use, a static map from component name to MailData instances found by scanning
 * the ".mail" server package of the kernel, of each installed component of type MODULE and of each
 * loaded plugin, and then serves lookups from it. getMailList reads one component's list.
 * getMailComponentList turns the map into one summary DTO for the kernel, plus one for each module
 * or plugin that has templates. All instances share the map, and once it is assigned it is never
 * rebuilt or cleared.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailComponentDto;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;

/**
 * Доступ к email шаблонам (MailData) ядра, модулей и плагинов по идентификатору компонента.
 */
public class MailCache extends BGLogger
{
    /**
     * Null until the first call to getMailCacheMap; its keys are "kernel", installed module names
     * and plugin map keys.
     */
    private static Map<String, List<MailData>> mailCacheMap = null;

    public List<MailData> getMailList(String componentId)
    {
        // Returns null, not an empty list, for an unknown id or for a component with no
        // successfully created templates, because addMailDataClasses only creates a list when it
        // adds an entry.
        return getMailCacheMap().get( componentId );
    }

    public List<MailComponentDto> getMailComponentList() {
        List<MailComponentDto> componentDtos = new ArrayList<>();

        // ядро
        MailComponentDto mailKernel = new MailComponentDto();
        // The kernel entry is always added, and added first; modules and plugins follow only when
        // they have at least one template.
        mailKernel.setType("kernel");
        mailKernel.setComponentName("kernel");
        mailKernel.setComponentTitle("Ядро");
        mailKernel.setMailCount(getMailCacheMap().get(mailKernel.getComponentName()).size());
        componentDtos.add(mailKernel);

        // модули
        for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
            // This loop iterates getModulesList, while the map was built from
            // getInstalledModulesList filtered to MODULE, so a module appears only if its
            // installed name matches a map key.
            BGInstalledModule bgInstalledModule = bgModule.getInstalledModule();

            List<MailData> datas = getMailCacheMap().get(bgInstalledModule.getName());
            if(datas != null && !datas.isEmpty()) {
                MailComponentDto dto = new MailComponentDto();
                dto.setType("module");
                dto.setComponentName(bgInstalledModule.getName());
                dto.setComponentTitle(bgModule.getGuiTitle());
                // Only module entries carry a module id; the kernel and plugin DTOs leave it
                // unset.
                dto.setModuleId(bgModule.getId());
                dto.setMailCount(datas.size());
                componentDtos.add(dto);
            }
        }

        // плагины
        for (Map.Entry<String, BGPluginServer> entry : BGPluginManagerServer.getManager().getPluginsMap().entrySet()) {
            List<MailData> datas = getMailCacheMap().get(entry.getKey());

            if(datas != null && !datas.isEmpty()) {
                MailComponentDto dto = new MailComponentDto();
                dto.setType("plugin");
                dto.setComponentName(entry.getKey());
                // The title comes from the plugin's own name, while the component name is the key
                // under which the plugin manager stores the plugin.
                dto.setComponentTitle(entry.getValue().getName());
                dto.setMailCount(datas.size());
                componentDtos.add(dto);
            }
        }

        return componentDtos;
    }

    /**
     * Соответствие идентификатора компонента списку его MailData.
     * Компоненты:
     * - ядро
     * - модуль
     * - плагин
     */
    private Map<String, List<MailData>> getMailCacheMap()
    {
        // The map is built only while the field is null; later calls return the same map.
        if (mailCacheMap == null)
        {
            Map<String, List<MailData>> map = new HashMap<>();

            /*
             * Классы MailData ищутся в пакетах ".mail" ядра, модулей и плагинов.
             */

            // ядро
            addMailDataClasses("ru.seltevo.bgbilling.kernel.admin.mail.server.mail", "kernel", map);

            // модули
            for (BGInstalledModule bgInstalledModule : ModuleCache.getInstance().getInstalledModulesList())
            {
                // Installed entries of any other component type are skipped, so they get no key in
                // the map.
                if (bgInstalledModule.getType() == ComponentType.MODULE)
                    addMailDataClasses(bgInstalledModule.getPackageServer() + ".mail", bgInstalledModule.getName(), map);
            }

            // плагины
            for (Map.Entry<String, BGPluginServer> entry : BGPluginManagerServer.getManager().getPluginsMap().entrySet())
                addMailDataClasses(entry.getValue().getPackServer() + ".mail", entry.getKey(), map);


            // The field is assigned only after all three sources are scanned, so an exception
            // mid-scan leaves it null and the next call starts over.
            mailCacheMap = map;
        }

        return mailCacheMap;
    }

    private void addMailDataClasses(String packageName, String componentName, Map<String, List<MailData>> map)
    {
        for (Class<?> clazz : Utils.getClassList(packageName)) {
            // Each class in the package that is assignable to MailData is instantiated by name
            // through Utils.newInstance; other classes are ignored.
            if (MailData.class.isAssignableFrom(clazz))
            {
                try
                {
                    String componentId = componentName;
                    MailData mailData = Utils.newInstance(clazz.getName(), MailData.class);

                    // The list is created on the first successful instance, so a component whose
                    // classes all fail never gets a key.
                    List<MailData> mailDatas = map.get(componentId);
                    if(mailDatas == null) {
                        mailDatas = new ArrayList<>();
                        map.put(componentId, mailDatas);
                    }

                    mailDatas.add(mailData);
                }
                catch (Exception ex)
                {
                    // A class that cannot be created is logged and skipped, and scanning continues
                    // with the remaining classes.
                    logError(ex);
                }
            }
        }
    }
}
