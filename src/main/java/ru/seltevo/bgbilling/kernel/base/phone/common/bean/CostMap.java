/*
 * Named cost map record: id and title come from IdTitle, and both setters are overridden only to
 * return CostMap so calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Карта стоимости: цены по телефонным кодам.
 */
public class CostMap
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    @Override
    public CostMap setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public CostMap setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }
}
