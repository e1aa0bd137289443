/*
 * Carries one dashboard entry as four strings: action, icon, title and description. The
 * no-argument constructor leaves all four null, and each setter returns this, so an item can be
 * filled in one chain, e.g. new DashboardItem().setTitle(t).setAction(a).
 */
package ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean;

public class DashboardItem
{
    private String action;
    private String icon;
    private String title;
    private String description;

    public DashboardItem()
    {
    }

    public String getAction()
    {
        return action;
    }

    public DashboardItem setAction( String action )
    {
        this.action = action;
        return this;
    }

    public String getIcon()
    {
        return icon;
    }

    public DashboardItem setIcon( String icon )
    {
        this.icon = icon;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public DashboardItem setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public DashboardItem setDescription( String description )
    {
        this.description = description;
        return this;
    }

}
