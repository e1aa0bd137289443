/*
 * Bean naming a global script link by id, title and class name; every setter, including the
 * overridden setId, returns this so calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.Id;

public class GlobalScriptLink extends Id
{
    private String title;
    private String className;

    public String getTitle()
    {
        return title;
    }

    public GlobalScriptLink setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getClassName()
    {
        return className;
    }

    public GlobalScriptLink setClassName( String className)
    {
        this.className = className;
        return this;
    }

    @Override
    public GlobalScriptLink setId( int id)
    {
        super.setId( id);
        return this;
    }
}
