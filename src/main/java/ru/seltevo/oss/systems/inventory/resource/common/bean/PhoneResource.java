/*
 * Phone number pool with an inclusive-looking phoneFrom..phoneTo range of long values, a validity
 * period, a comment and a category id. Its setters return this for chaining, and it has
 * constructors both with and without an id.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Ресурс телефонных номеров: диапазон phoneFrom..phoneTo на период.
 */
public class PhoneResource
    extends Id
{
    /**
     * Numbers are kept as long values, not strings, so leading zeros are not preserved; the
     * setters do not check that phoneFrom is at most phoneTo.
     */
    private long phoneFrom;
    private long phoneTo;
    private Date dateFrom;
    private Date dateTo;
    private String comment;
    /**
     * Links the pool to a PhoneCategory node by id.
     */
    private int categoryId;

    public PhoneResource()
    {
    }

    /**
     * Narrows the return type so setId can start a chain on PhoneResource.
     */
    @Override
    public PhoneResource setId( int id )
    {
        super.setId( id );
        return this;
    }

    public long getPhoneFrom()
    {
        return phoneFrom;
    }

    public PhoneResource setPhoneFrom( long phoneFrom )
    {
        this.phoneFrom = phoneFrom;
        return this;
    }

    public long getPhoneTo()
    {
        return phoneTo;
    }

    public PhoneResource setPhoneTo( long phoneTo )
    {
        this.phoneTo = phoneTo;
        return this;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public PhoneResource setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public PhoneResource setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public PhoneResource setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public PhoneResource setCategoryId( int categoryId )
    {
        this.categoryId = categoryId;
        return this;
    }

    /**
     * Passes the id to the superclass constructor instead of calling setId; the other fields keep
     * their defaults.
     */
    public PhoneResource( int id )
    {
        super( id );
    }
}
