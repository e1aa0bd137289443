/*
 * Holds a text attribute for one entity and spec attribute; toString returns the text as is, with
 * null printed as an empty string.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

public class EntityAttrText
    extends EntityAttr
{
    private String value;

    public EntityAttrText()
    {
    }

    public EntityAttrText( int entityId, int entitySpecAttrId, String value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value != null ? value : "";
    }
}
