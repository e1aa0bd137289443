/*
 * Object type bean: an id and title inherited from IdTitle plus nameMakros, a comment, a hidden
 * flag and a list of module ids, with fluent setters that return this so the calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.List;

import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.IdTitle;

public class ObjectType
    extends IdTitle
    implements GuiTitlable
{
    private String nameMakros;
    private String comment;
    private boolean hidden;
    private List<Integer> moduleList;

    public ObjectType()
    {
    }

    /**
     * Overridden only to narrow the return type to ObjectType, so a chain that starts with setId
     * or setTitle keeps the subtype's setters.
     */
    @Override
    public ObjectType setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ObjectType setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getNameMakros()
    {
        return nameMakros;
    }

    public ObjectType setNameMakros( String nameMakros )
    {
        this.nameMakros = nameMakros;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ObjectType setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public ObjectType setHidden( boolean hidden )
    {
        this.hidden = hidden;
        return this;
    }

    public List<Integer> getModuleList()
    {
        return moduleList;
    }

    public ObjectType setModuleList( List<Integer> moduleList )
    {
        this.moduleList = moduleList;
        return this;
    }

    /**
     * getGuiTitle and toString both return the raw inherited title field, so GUI lists and string
     * conversion show the same text, including null when no title is set.
     */
    @Override
    public String getGuiTitle()
    {
        return title;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
