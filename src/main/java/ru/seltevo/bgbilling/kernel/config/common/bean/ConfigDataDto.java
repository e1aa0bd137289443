/*
 * A flat copy of ConfigData without the configuration text, filled by ConfigData.toConfigDataDto
 * and listed by ConfigService.moduleConfigList. Unlike ConfigData, it keeps its own int id instead
 * of extending Id, and its setters return void, so they do not chain.
 */
package ru.seltevo.bgbilling.kernel.config.common.bean;

import java.util.Date;

/**
 * Конфигурация модуля в списке: без текста конфигурации.
 */
public class ConfigDataDto
{
    private int id;
    private int moduleId;
    private String title;
    private int userId;
    private String userName;
    private boolean active;
    /**
     * Holds whatever Date the producer set; ConfigData hands over its own instance, not a copy.
     */
    private Date lastEdited;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public Date getLastEdited()
    {
        return lastEdited;
    }

    public void setLastEdited(Date lastEdited)
    {
        this.lastEdited = lastEdited;
    }
}
