/*
 * Carries the list-level fields of a license without its data payload. Records are ordered by
 * creation date, then by id, so a sorted list runs from the oldest record.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

import java.util.Date;

public class LicenseDataDTO implements Comparable<LicenseDataDTO>
{
    private int id;
    private boolean active;
    private Date createDate;
    private int count;
    private Storage storage;
    private String hash;

    public int getId()
    {
        return id;
    }

    public void setId( int id)
    {
        this.id = id;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive( boolean active)
    {
        this.active = active;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate( Date createDate)
    {
        this.createDate = createDate;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount( int count)
    {
        this.count = count;
    }

    public Storage getStorage()
    {
        return storage;
    }

    public void setStorage( Storage storage)
    {
        this.storage = storage;
    }

    public String getHash()
    {
        return hash;
    }

    public void setHash( String hash)
    {
        this.hash = hash;
    }

    /**
     * Порядок по дате создания, затем по коду.
     */
    @Override
    public int compareTo( LicenseDataDTO other )
    {
        // A null createDate counts as time 0, so undated records sort before any record dated
        // after the epoch.
        int result = Long.compare( createDate != null ? createDate.getTime() : 0, other.createDate != null ? other.createDate.getTime() : 0 );
        // Equal dates fall back to id; for example, two records with the same time and ids 3 and 7
        // compare as negative, keeping 3 first.
        return result != 0 ? result : Integer.compare( id, other.id );
    }
}
