package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.List;

public class ObjectType
{
    private int id;
    private String title;
    private String nameMakros;
    private String comment;
    private boolean hidden;
    private List<Integer> moduleList;

    public ObjectType()
    {
    }

    public int getId()
    {
        return id;
    }

    public ObjectType setId( int id )
    {
        this.id = id;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ObjectType setTitle( String title )
    {
        this.title = title;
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

    @Override
    public String toString()
    {
        return title;
    }
}
