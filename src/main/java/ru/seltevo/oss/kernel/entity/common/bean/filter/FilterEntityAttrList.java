/*
 * Filters one list attribute by the set of allowed item ids.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * Список: один атрибут и допустимые значения (id элементов).
 */
public class FilterEntityAttrList
    extends FilterEntityAttr
{
    private int entitySpecAttrId;
    private Set<Integer> valueIds = new HashSet<>();

    public FilterEntityAttrList()
    {
    }

    public FilterEntityAttrList( int entitySpecAttrId, Set<Integer> valueIds )
    {
        // The attribute id also goes into the base set, wrapped in a HashSet because Set.of is
        // immutable; setEntitySpecAttrId later changes only this field, not the base set.
        super( new HashSet<>( Set.of( entitySpecAttrId ) ) );
        this.entitySpecAttrId = entitySpecAttrId;
        this.valueIds = valueIds;
    }

    public int getEntitySpecAttrId()
    {
        return entitySpecAttrId;
    }

    public void setEntitySpecAttrId( int entitySpecAttrId )
    {
        this.entitySpecAttrId = entitySpecAttrId;
    }

    public Set<Integer> getValueIds()
    {
        return valueIds;
    }

    public void setValueIds( Set<Integer> valueIds )
    {
        this.valueIds = valueIds;
    }
}
