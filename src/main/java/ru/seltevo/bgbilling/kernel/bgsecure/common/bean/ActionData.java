/*
 * Mutable bean for one node of an action tree: type, title, name, operation and mask strings plus
 * child nodes of the same type. children starts as an empty list, so a new node has no children
 * instead of null, though setChildren can replace it with any list or null. Unlike the chained
 * beans here, the setters return void.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

public class ActionData
{
    private String type;
    private String title;
    private String name;
    private String operation;
    private String mask;
    private List<ActionData> children = new ArrayList<>();

    public String getType()
    {
        return type;
    }

    public void setType( String type)
    {
        this.type = type;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name)
    {
        this.name = name;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation( String operation)
    {
        this.operation = operation;
    }

    public String getMask()
    {
        return mask;
    }

    public void setMask( String mask)
    {
        this.mask = mask;
    }

    public List<ActionData> getChildren()
    {
        return children;
    }

    public void setChildren( List<ActionData> children)
    {
        this.children = children;
    }
}
