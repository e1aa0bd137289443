package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.IdTitle;

/**
 * Экземпляр модуля (таблица module): код, имя установленного модуля, название.
 */
public class BGModule
    extends IdTitle
    implements GuiTitlable
{
    private String name;
    private BGInstalledModule installedModule;

    @Override
    public BGModule setId(int id)
    {
        super.setId(id);
        return this;
    }

    @Override
    public BGModule setTitle(String title)
    {
        super.setTitle(title);
        return this;
    }

    public String getName()
    {
        return name;
    }

    public BGModule setName(String name)
    {
        this.name = name;
        return this;
    }

    /**
     * Установленный модуль, экземпляром которого является этот модуль: на сервере из кэша модулей,
     * в клиенте (кэша модулей там нет) - пришедший с сервера вместе с модулем.
     */
    public BGInstalledModule getInstalledModule()
    {
        // Without an explicitly set module, the server side looks it up in ModuleCache by name on
        // every call. The result is not stored in the field.
        if (installedModule == null && Setup.hasSetup())
        {
            return ModuleCache.getInstance().getInstalledModule(name);
        }
        return installedModule;
    }

    public BGModule setInstalledModule(BGInstalledModule installedModule)
    {
        this.installedModule = installedModule;
        return this;
    }

    @Override
    public String getGuiTitle()
    {
        // For example, title "Inet" with id 3 gives "Inet (3)".
        return getTitle() + " (" + getId() + ")";
    }
}
