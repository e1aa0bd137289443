/*
 * Holds one license record, including its encrypted and plain contents, with setters that return
 * the object so calls can be chained. toLicenseDataDTO produces a lighter copy for lists and
 * sorting. That copy carries the id, active flag, creation date, count, storage and hash, but
 * leaves out encryptData and plainData.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

import java.util.Date;

public class LicenseData
{
    private int id;
    private boolean active;
    private Date createDate;
    private int count;
    /**
     * One of the three Storage constants, or null until set.
     */
    private Storage storage;
    private String hash;
    /**
     * Neither this nor plainData reaches the DTO, so code that receives only DTOs never sees the
     * license contents.
     */
    private String encryptData;
    private String plainData;

    public int getId()
    {
        return id;
    }

    public LicenseData setId( int id)
    {
        this.id = id;
        return this;
    }

    public boolean isActive()
    {
        return active;
    }

    public LicenseData setActive( boolean active)
    {
        this.active = active;
        return this;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public LicenseData setCreateDate( Date createDate)
    {
        this.createDate = createDate;
        return this;
    }

    public int getCount()
    {
        return count;
    }

    public LicenseData setCount( int count)
    {
        this.count = count;
        return this;
    }

    public Storage getStorage()
    {
        return storage;
    }

    public LicenseData setStorage( Storage storage)
    {
        this.storage = storage;
        return this;
    }

    public String getHash()
    {
        return hash;
    }

    public LicenseData setHash( String hash)
    {
        this.hash = hash;
        return this;
    }

    public String getEncryptData()
    {
        return encryptData;
    }

    public LicenseData setEncryptData( String encryptData)
    {
        this.encryptData = encryptData;
        return this;
    }

    public String getPlainData()
    {
        return plainData;
    }

    public LicenseData setPlainData( String plainData)
    {
        this.plainData = plainData;
        return this;
    }

    public LicenseDataDTO toLicenseDataDTO()
    {
        // Each call builds a new DTO through its void setters; later changes to this object are
        // not reflected in it.
        LicenseDataDTO dto = new LicenseDataDTO();
        dto.setId( id );
        dto.setActive( active );
        // The DTO receives the same Date instance, not a copy, so mutating that date through
        // either object shows in both.
        dto.setCreateDate( createDate );
        dto.setCount( count );
        dto.setStorage( storage );
        dto.setHash( hash );
        return dto;
    }
}
