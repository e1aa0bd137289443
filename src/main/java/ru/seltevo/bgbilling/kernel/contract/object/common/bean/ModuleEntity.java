/*
 * Plain bean pairing a module id with an entity id and a title. Its setters return this for
 * chaining, and its fields start at 0 or null.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

public class ModuleEntity
{
    private int moduleId;
    private int entityId;
    private String title;

    public ModuleEntity()
    {
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ModuleEntity setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public ModuleEntity setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ModuleEntity setTitle( String title )
    {
        this.title = title;
        return this;
    }

}
