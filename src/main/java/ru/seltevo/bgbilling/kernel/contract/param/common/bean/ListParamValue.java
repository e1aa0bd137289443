/*
 * Holds one selected list value of a contract parameter: an id, a title, the catalogue value, the
 * user's own value and a comment. Getters and setters store and return fields without checks.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

public class ListParamValue
{
    private int id;
    private String title;
    private String value;
    private String customValue;
    private String comment;

    public ListParamValue()
    {
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public String getCustomValue()
    {
        return customValue;
    }

    public void setCustomValue( String customValue )
    {
        this.customValue = customValue;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /**
     * Своё значение пользователя заменяет значение из справочника.
     */
    @Override
    public String toString()
    {
        // An empty customValue counts as absent, so "" falls back to value. When both are null the
        // result is null.
        return customValue != null && !customValue.isEmpty() ? customValue : value;
    }
}
