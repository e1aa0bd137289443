/*
 * Base of the attribute search filters: it holds the ids of the spec attributes to search, and
 * each subclass adds the value to match for one attribute type. XmlSeeAlso lists those subclasses
 * so JAXB knows them when binding a filter by its concrete type.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.HashSet;
import java.util.Set;

/**
 * Фильтр поиска по значениям атрибутов: набор атрибутов спецификации, среди которых ищется значение
 * (пустой набор - любой атрибут этого типа).
 */
@XmlSeeAlso( { FilterEntityAttrText.class, FilterEntityAttrInt.class, FilterEntityAttrBoolean.class, FilterEntityAttrList.class,
               FilterEntityAttrMultiList.class, FilterEntityAttrDate.class, FilterEntityAttrHouse.class, FilterEntityAttrAddress.class,
               FilterEntityAttrEmail.class, FilterEntityAttrContract.class, FilterEntityAttrPhone.class } )
public abstract class FilterEntityAttr
{
    // Non-null by default; the protected constructor and the setter store the given set as is.
    private Set<Integer> entitySpecAttrIds = new HashSet<>();

    protected FilterEntityAttr()
    {
    }

    protected FilterEntityAttr( Set<Integer> entitySpecAttrIds )
    {
        this.entitySpecAttrIds = entitySpecAttrIds;
    }

    public Set<Integer> getEntitySpecAttrIds()
    {
        return entitySpecAttrIds;
    }

    public void setEntitySpecAttrIds( Set<Integer> entitySpecAttrIds )
    {
        this.entitySpecAttrIds = entitySpecAttrIds;
    }
}
