/*
 * Base for a specification attribute: a title plus an int type code and a comment, with setters
 * that return this.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Атрибут спецификации: название и тип значения (код {@link ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType}).
 */
public abstract class AbstractSpecAttr
    extends IdTitle
{
    private int type;
    /**
     * Starts as an empty string, not null.
     */
    private String comment = "";

    public int getType()
    {
        return type;
    }

    public AbstractSpecAttr setType( int type )
    {
        this.type = type;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public AbstractSpecAttr setComment( String comment )
    {
        this.comment = comment;
        return this;
    }
}
