/*
 * Key and title of one server table, as listed by TableService.tableList; toString yields the
 * title, so list widgets display it.
 */
package ru.seltevo.bgbilling.kernel.table.common.dto;

public class TableDto
{
    private String key;
    private String title;

    public String getKey()
    {
        return key;
    }

    public void setKey( String key)
    {
        this.key = key;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
