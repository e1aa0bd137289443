/*
 * Holds an integer attribute for one entity and spec attribute; toString prints the number in
 * decimal, so an unset value prints as 0.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

public class EntityAttrInt
    extends EntityAttr
{
    private int value;

    public EntityAttrInt()
    {
    }

    public EntityAttrInt( int entityId, int entitySpecAttrId, int value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return String.valueOf( value );
    }
}
