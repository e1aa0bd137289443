/*
 * Fluent bean for one module menu entry. Each setter stores its value and returns this, so an
 * entry can be built in one chained expression. BGWebServiceImpl.getComponentList turns id, title,
 * icon, action and description into JSON, and leaves module and moduleId out.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

public class MenuItem
{
    private int id;
    private String title;
    private String module;
    private int moduleId;
    private String icon;
    private String action;
    private String description;

    public int getId()
    {
        return id;
    }

    /**
     * These setters return this rather than void, so java.beans introspection does not treat them
     * as standard JavaBeans write methods.
     */
    public MenuItem setId( int id)
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public MenuItem setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getModule()
    {
        return module;
    }

    public MenuItem setModule( String module)
    {
        this.module = module;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public MenuItem setModuleId( int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getIcon()
    {
        return icon;
    }

    public MenuItem setIcon( String icon)
    {
        this.icon = icon;
        return this;
    }

    public String getAction()
    {
        return action;
    }

    public MenuItem setAction( String action)
    {
        this.action = action;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public MenuItem setDescription( String description)
    {
        this.description = description;
        return this;
    }
}
