/*
 * Named list of id-title items for the tariff tree, with lookup of a title by its id.
 */
package ru.seltevo.bgbilling.kernel.directory.tariff.common;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Именованный справочник дерева тарифа: список элементов id - название.
 */
public class Directory
{
    private String name;
    /**
     * Never null: the list starts empty, and setItems copies its argument into a new ArrayList.
     * Later changes to the caller's list therefore have no effect here, and a null argument throws
     * NullPointerException.
     */
    private List<IdTitle> items = new ArrayList<>();

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public List<IdTitle> getItems()
    {
        // Returns the live internal list, so changes made through it change this directory.
        return items;
    }

    public void setItems( List<? extends IdTitle> items )
    {
        this.items = new ArrayList<>( items );
    }

    /**
     * Название элемента по коду, null - элемента нет.
     */
    public String getValue( int id )
    {
        // Linear scan in list order, so with duplicate ids the first match wins.
        for( IdTitle item : items )
        {
            if( item.getId() == id )
            {
                return item.getTitle();
            }
        }
        return null;
    }
}
