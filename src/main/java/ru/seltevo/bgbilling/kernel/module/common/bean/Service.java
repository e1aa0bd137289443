/*
 * Holds one module service: the owning module id, a using flag, a unit code, a config text and an
 * active period, with setters that return this for chaining. The DirectoryItem annotation ties the
 * bean to ServiceModifiedEvent and ModuleService. ModuleCache groups loaded services by
 * getModuleId, and for its used list keeps only those whose isUsing is true.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.module.common.event.ServiceModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Услуга модуля (таблица service).
 */
@DirectoryItem( eventClass = ServiceModifiedEvent.class, serviceClass = ModuleService.class )
public class Service
    extends IdTitle
{
    private int moduleId;
    /**
     * Only services with this flag set appear in ModuleCache.getModuleUsedServicesList; the full
     * per-module list ignores it.
     */
    private boolean using;
    private int unit;
    private String config;
    /**
     * Stays null until set; nothing in this class fills it.
     */
    private Period activePeriod;

    @Override
    public Service setId(int id)
    {
        super.setId(id);
        return this;
    }

    @Override
    public Service setTitle(String title)
    {
        super.setTitle(title);
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public Service setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public boolean isUsing()
    {
        return using;
    }

    public Service setUsing(boolean using)
    {
        this.using = using;
        return this;
    }

    public int getUnit()
    {
        return unit;
    }

    public Service setUnit(int unit)
    {
        this.unit = unit;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public Service setConfig(String config)
    {
        this.config = config;
        return this;
    }

    public Period getActivePeriod()
    {
        return activePeriod;
    }

    public Service setActivePeriod(Period activePeriod)
    {
        this.activePeriod = activePeriod;
        return this;
    }
}
