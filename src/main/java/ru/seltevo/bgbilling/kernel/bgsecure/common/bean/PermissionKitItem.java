/*
 * Holds one permission kit as a list row: the id from Id, a title, a description, and counts of
 * actions, action groups and roles. Each setter returns this, so calls chain, e.g. new
 * PermissionKitItem().setId(5).setTitle(t).setRoleCount(2). RoleService.getPermissionKitItems
 * returns a list of these.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.Id;

public class PermissionKitItem extends Id
{
    private String title;
    private String description;
    private int actionCount;
    private int actionGroupCount;
    private int roleCount;

    public String getTitle()
    {
        return title;
    }

    public PermissionKitItem setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public PermissionKitItem setDescription( String description)
    {
        this.description = description;
        return this;
    }

    public int getActionCount()
    {
        return actionCount;
    }

    public PermissionKitItem setActionCount( int actionCount)
    {
        this.actionCount = actionCount;
        return this;
    }

    public int getActionGroupCount()
    {
        return actionGroupCount;
    }

    public PermissionKitItem setActionGroupCount( int actionGroupCount)
    {
        this.actionGroupCount = actionGroupCount;
        return this;
    }

    public int getRoleCount()
    {
        return roleCount;
    }

    public PermissionKitItem setRoleCount( int roleCount)
    {
        this.roleCount = roleCount;
        return this;
    }

    /**
     * Overridden only to narrow the return type to PermissionKitItem, so setId can start or sit
     * inside a chain of the other setters; Id still stores the value.
     */
    @Override
    public PermissionKitItem setId( int id)
    {
        super.setId( id);
        return this;
    }
}
