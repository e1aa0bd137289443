package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.Map;

import ru.seltevo.common.model.Id;

/**
 * Сущность с атрибутами: строка своей таблицы (id), запись в таблице entity (entityId)
 * со спецификацией (entitySpecId) и значения атрибутов по id атрибута спецификации.
 */
public class Entity
    extends Id
{
    /**
     * id and entityId are separate numbers, one from the entity's own table and one from the
     * entity table, and must not be swapped.
     */
    private int entityId;
    private int entitySpecId;
    /**
     * Keyed by spec attribute id. This is null until set.
     */
    private Map<Integer, EntityAttr> entityAttributes;

    @Override
    public Entity setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public Entity setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public int getEntitySpecId()
    {
        return entitySpecId;
    }

    public Entity setEntitySpecId( int entitySpecId )
    {
        this.entitySpecId = entitySpecId;
        return this;
    }

    public Map<Integer, EntityAttr> getEntityAttributes()
    {
        return entityAttributes;
    }

    public Entity setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
    {
        this.entityAttributes = entityAttributes;
        return this;
    }
}
