/*
 * Holds a role's menu id, its permission kits and its child roles, so roles can nest into a tree.
 * Every setter returns this; setId and setTitle are overridden only so that chained calls keep the
 * Role type.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Роль пользователя: меню, наборы разрешений и дочерние роли.
 */
public class Role
    extends IdTitle
{
    private int menuId;
    /**
     * Both lists start empty and mutable. Getters hand out the live list, and setters replace the
     * reference, so a null passed in is kept as is.
     */
    private List<PermissionKit> permissionKits = new ArrayList<PermissionKit>();
    private List<Role> children = new ArrayList<Role>();

    @Override
    public Role setId(int id)
    {
        super.setId(id);
        return this;
    }

    @Override
    public Role setTitle(String title)
    {
        super.setTitle(title);
        return this;
    }

    public int getMenuId()
    {
        return menuId;
    }

    public Role setMenuId(int menuId)
    {
        this.menuId = menuId;
        return this;
    }

    public List<PermissionKit> getPermissionKits()
    {
        return permissionKits;
    }

    public Role setPermissionKits(List<PermissionKit> permissionKits)
    {
        this.permissionKits = permissionKits;
        return this;
    }

    public List<Role> getChildren()
    {
        return children;
    }

    public Role setChildren(List<Role> children)
    {
        this.children = children;
        return this;
    }
}
