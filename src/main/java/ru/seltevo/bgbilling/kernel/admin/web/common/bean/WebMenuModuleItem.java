/*
 * Mutable bean for a menu entry that a module offers: title, action, module name, title and id,
 * CSS class, icon and description. Every setter stores its argument as given. WebMenuTreeEditor
 * passes empty arrays of this type to WebMenuTree.initPopupMenu.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

public class WebMenuModuleItem
{
    private String title;
    private String action;
    private String moduleName;
    private String moduleTitle;
    /**
     * A primitive int, so an unset module id reads as 0.
     */
    private int moduleId;
    private String cssClass;
    private String icon;
    private String description;

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction( String action)
    {
        this.action = action;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName( String moduleName)
    {
        this.moduleName = moduleName;
    }

    public String getModuleTitle()
    {
        return moduleTitle;
    }

    public void setModuleTitle( String moduleTitle)
    {
        this.moduleTitle = moduleTitle;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId)
    {
        this.moduleId = moduleId;
    }

    public String getCssClass()
    {
        return cssClass;
    }

    public void setCssClass( String cssClass)
    {
        this.cssClass = cssClass;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon( String icon)
    {
        this.icon = icon;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description)
    {
        this.description = description;
    }
}
