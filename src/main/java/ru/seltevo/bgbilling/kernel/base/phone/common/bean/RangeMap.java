/*
 * Named range map record; id and title come from IdTitle, and the setters are overridden only to
 * return RangeMap for chaining.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Карта диапазонов номеров.
 */
public class RangeMap
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    @Override
    public RangeMap setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public RangeMap setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }
}
