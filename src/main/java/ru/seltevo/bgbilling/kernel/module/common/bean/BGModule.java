package ru.seltevo.bgbilling.kernel.module.common.bean;

import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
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
     * Установленный модуль, экземпляром которого является этот модуль.
     */
    @XmlTransient
    public BGInstalledModule getInstalledModule()
    {
        return ModuleCache.getInstance().getInstalledModule(name);
    }

    @Override
    public String getGuiTitle()
    {
        return getTitle() + " (" + getId() + ")";
    }
}
