/*
 * Mutable bean for a search module record: an id inherited from Id, a title, an implementation
 * class name and an on flag. Every setter, including the overridden setId, returns this, so values
 * can be chained in one expression.
 */
package ru.seltevo.bgbilling.kernel.search.common.bean;

import ru.seltevo.common.model.Id;

public class SearchModule extends Id
{
    private String title;
    private String classImpl;
    /**
     * New modules start switched on until setOn(false) is called.
     */
    private boolean on = true;

    public String getTitle()
    {
        return title;
    }

    public SearchModule setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getClassImpl()
    {
        return classImpl;
    }

    public SearchModule setClassImpl( String classImpl)
    {
        this.classImpl = classImpl;
        return this;
    }

    public boolean isOn()
    {
        return on;
    }

    public SearchModule setOn( boolean on)
    {
        this.on = on;
        return this;
    }

    @Override
    public SearchModule setId( int id)
    {
        super.setId( id);
        return this;
    }
}
