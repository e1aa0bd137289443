/*
 * Describes one line of the current license: a title with its count and date, all kept as strings,
 * with setters that return the object for chaining.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

public class LicenseItemData
{
    private String title;
    /**
     * Kept as text, so no numeric parsing or check happens here.
     */
    private String count;
    private String date;

    public String getTitle()
    {
        return title;
    }

    public LicenseItemData setTitle( String title)
    {
        this.title = title;
        return this;
    }

    public String getCount()
    {
        return count;
    }

    public LicenseItemData setCount( String count)
    {
        this.count = count;
        return this;
    }

    public String getDate()
    {
        return date;
    }

    public LicenseItemData setDate( String date)
    {
        this.date = date;
        return this;
    }
}
