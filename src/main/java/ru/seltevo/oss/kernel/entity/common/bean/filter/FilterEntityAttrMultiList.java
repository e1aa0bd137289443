/*
 * Filters one multi-select list attribute by the item ids to look for.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * Мультисписок: один атрибут и искомые значения (id элементов).
 */
public class FilterEntityAttrMultiList
    extends FilterEntityAttr
{
    private int entitySpecAttrId;
    private Set<Integer> valueIds = new HashSet<>();

    public FilterEntityAttrMultiList()
    {
    }

    public FilterEntityAttrMultiList( int entitySpecAttrId, Set<Integer> valueIds )
    {
        // The attribute id is copied into a mutable HashSet for the base filter; setting
        // entitySpecAttrId afterwards leaves that set unchanged, so the two can differ.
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
