/*
 * One module configuration: the id from Id, module id, title, the config text, author id and name,
 * an active flag and the last edit time. Its setters return this for chaining. toConfigDataDto
 * copies every field except the config text into a ConfigDataDto, the item type of
 * ConfigService.moduleConfigList.
 */
package ru.seltevo.bgbilling.kernel.config.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Конфигурация модуля (строка module_config): название, текст ключ=значение, автор, активность.
 */
public class ConfigData
    extends Id
{
    private int moduleId;
    private String title;
    private String config;
    private int userId;
    private String userName;
    /**
     * Defaults to false, so a new instance stays inactive until setActive(true) is called.
     */
    private boolean active;
    private Date lastEdited;

    /**
     * The narrowed return type lets setId chain with the other setters.
     */
    @Override
    public ConfigData setId(int id)
    {
        super.setId(id);
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ConfigData setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ConfigData setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public ConfigData setConfig(String config)
    {
        this.config = config;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ConfigData setUserId(int userId)
    {
        this.userId = userId;
        return this;
    }

    public String getUserName()
    {
        return userName;
    }

    public ConfigData setUserName(String userName)
    {
        this.userName = userName;
        return this;
    }

    public boolean isActive()
    {
        return active;
    }

    public ConfigData setActive(boolean active)
    {
        this.active = active;
        return this;
    }

    public Date getLastEdited()
    {
        return lastEdited;
    }

    public ConfigData setLastEdited(Date lastEdited)
    {
        this.lastEdited = lastEdited;
        return this;
    }

    /**
     * config is not copied, so the DTO never carries the text. lastEdited is passed as the same
     * Date object, so changing it through either side changes both.
     */
    public ConfigDataDto toConfigDataDto()
    {
        ConfigDataDto dto = new ConfigDataDto();
        dto.setId(getId());
        dto.setModuleId(moduleId);
        dto.setTitle(title);
        dto.setUserId(userId);
        dto.setUserName(userName);
        dto.setActive(active);
        dto.setLastEdited(lastEdited);
        return dto;
    }
}
