package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.HashMap;
import java.util.List;

/**
 * Обслуживающий персонал: для каждой группы (ключ) - список id пользователей.
 */
public class EntityAttrServicingPerson
    extends EntityAttr
{
    private HashMap<Integer, List<Integer>> value = new HashMap<>();

    public EntityAttrServicingPerson()
    {
    }

    public EntityAttrServicingPerson( int entityId, int entitySpecAttrId, HashMap<Integer, List<Integer>> value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public HashMap<Integer, List<Integer>> getValue()
    {
        return value;
    }

    public void setValue( HashMap<Integer, List<Integer>> value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value != null ? value.toString() : "";
    }
}
