/*
 * Holds the selected items of a multi-select list attribute as id/title pairs for one entity and
 * spec attribute; toString joins their titles with ", ".
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Мультисписок: выбранные элементы (id и название).
 */
public class EntityAttrMultiList
    extends EntityAttr
{
    /**
     * Starts empty, so a new attribute prints as ""; setValues replaces the list by reference.
     */
    private List<IdTitle> values = new ArrayList<>();

    public EntityAttrMultiList()
    {
    }

    public EntityAttrMultiList( int entityId, int entitySpecAttrId )
    {
        super( entityId, entitySpecAttrId );
    }

    public List<IdTitle> getValues()
    {
        return values;
    }

    public void setValues( List<IdTitle> values )
    {
        this.values = values;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for( IdTitle value : values )
        {
            if( sb.length() > 0 )
            {
                sb.append( ", " );
            }
            // Only titles are printed; items titled A and B give "A, B".
            sb.append( value.getTitle() );
        }
        return sb.toString();
    }
}
