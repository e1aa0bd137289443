/*
 * Web menu as exchanged with BGWebService: the id inherited from Id, a title, the menu tree data
 * as one string, and the default flag. webMenuList fills data only when asked for it.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

import ru.seltevo.common.model.Id;

public class WebMenuItem extends Id
{
    private String title;
    private String data;
    private boolean isDefault;

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public String getData()
    {
        return data;
    }

    public void setData( String data)
    {
        this.data = data;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault( boolean isDefault)
    {
        this.isDefault = isDefault;
    }
}
