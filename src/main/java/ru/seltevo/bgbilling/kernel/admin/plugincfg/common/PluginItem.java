/*
 * Mutable bean for one installed plugin as exchanged through PlugincfgService: id, name, title,
 * enabled flag and config text. PlugincfgServiceImpl.updatePlugin writes only the enabled flag and
 * the config for the item's id.
 */
package ru.seltevo.bgbilling.kernel.admin.plugincfg.common;

public class PluginItem
{
    private int id;
    private String name;
    private String title;
    /**
     * Exposed through isEnabled, the accessor name that bean tooling expects for a primitive
     * boolean.
     */
    private boolean enabled;
    private String config;

    public int getId()
    {
        return id;
    }

    public void setId( int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name)
    {
        this.name = name;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config)
    {
        this.config = config;
    }
}
