/*
 * Describes one contract object parameter on top of AbstractSpecAttr and adds a history flag.
 * setId and setTitle are overridden only to return ObjectParam for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;

/**
 * Параметр объектов договора (таблица object_param); type - тип атрибута сущности.
 */
public class ObjectParam
    extends AbstractSpecAttr
{
    private boolean history;

    public ObjectParam()
    {
    }

    @Override
    public ObjectParam setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ObjectParam setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    /**
     * typeId is an alias for the base class's type, so getTypeId and getType always agree.
     */
    public int getTypeId()
    {
        return getType();
    }

    public ObjectParam setTypeId( int typeId )
    {
        setType( typeId );
        return this;
    }

    public boolean isHistory()
    {
        return history;
    }

    public ObjectParam setHistory( boolean history )
    {
        this.history = history;
        return this;
    }
}
