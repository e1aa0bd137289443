/*
 * Carries an entity specification's id, title, comment and attribute ids as a plain bean, without
 * the attribute objects themselves.
 */
package ru.seltevo.oss.kernel.entity.common.bean.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Спецификация сущности для списков: без самих атрибутов, только их id.
 */
public class EntitySpecDTO
{
    private int id;
    private String title;
    private String comment;
    /**
     * Empty by default for the no-argument constructor.
     */
    private List<Integer> attributeIds = new ArrayList<>();

    public EntitySpecDTO()
    {
    }

    public EntitySpecDTO( int id, String title, String comment, List<Integer> attributeIds )
    {
        this.id = id;
        this.title = title;
        this.comment = comment;
        // Copies the list, so later changes to the caller's list do not reach the DTO; a null list
        // throws here, while setAttributeIds stores the given list itself.
        this.attributeIds = new ArrayList<>( attributeIds );
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public List<Integer> getAttributeIds()
    {
        return attributeIds;
    }

    public void setAttributeIds( List<Integer> attributeIds )
    {
        this.attributeIds = attributeIds;
    }
}
