/*
 * Bean for one menu row with title, default flag and role count besides the id from Id. The Column
 * annotations on the setters map the columns id, title and default onto the object; roleCount has
 * no such annotation. The getters are XML attributes and every setter returns this for chaining.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import javax.persistence.Column;

import ru.seltevo.common.model.Id;

/**
 * Меню пользователей (таблица bgs_menu); XML меню хранится в поле data и читается отдельно.
 */
public class MenuItem
    extends Id
{
    private String title;
    /**
     * The getter isDefault and the setter setDefault expose this field as the bean property
     * "default".
     */
    private boolean isDefault;
    private int roleCount;

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    @Column( name = "title" )
    public MenuItem setTitle( String title )
    {
        this.title = title;
        return this;
    }

    @XmlAttribute
    public boolean isDefault()
    {
        return isDefault;
    }

    @Column( name = "default" )
    public MenuItem setDefault( boolean isDefault )
    {
        this.isDefault = isDefault;
        return this;
    }

    @XmlAttribute
    public int getRoleCount()
    {
        return roleCount;
    }

    public MenuItem setRoleCount( int roleCount )
    {
        this.roleCount = roleCount;
        return this;
    }

    @Override
    @Column( name = "id" )
    public MenuItem setId( int id )
    {
        super.setId( id );
        return this;
    }
}
