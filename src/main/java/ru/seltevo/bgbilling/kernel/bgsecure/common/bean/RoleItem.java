/*
 * A tree node for a role, with the id and title inherited from IdTitle, a list of child roles and
 * a menu title. Both constructors start with an empty ArrayList and an empty menu title, so a new
 * node never returns null from getChildren or getMenuTitle. The setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.TreeNode;

public class RoleItem extends IdTitle implements TreeNode<RoleItem>
{
    private List<RoleItem> children;
    private String menuTitle;

    public RoleItem()
    {
        children = new ArrayList<RoleItem>();
        menuTitle = "";
    }

    public RoleItem( int id, String title)
    {
        // Runs the no-argument constructor first, so the list and the menu title already exist
        // before the id and title are assigned.
        this( );
        setId( id);
        setTitle( title);
     }

    @Override
	public List<RoleItem> getChildren()
    {
        return children;
    }

    public String getMenuTitle()
    {
        return menuTitle;
    }

    public RoleItem setChildren( List<RoleItem> children)
    {
        this.children = children;
        return this;
    }

    @Override
    public RoleItem setId( int id)
    {
        super.setId( id);
        return this;
    }

    public RoleItem setMenuTitle( String menuTitle)
    {
        this.menuTitle = menuTitle;
        return this;
    }

    @Override
    public RoleItem setTitle( String title)
    {
        super.setTitle( title);
        return this;
    }
}
