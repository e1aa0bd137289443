/*
 * Holds a boolean attribute value that defaults to false, and toString renders it as "Да" for true
 * or "Нет" for false.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

public class EntityAttrBoolean
    extends EntityAttr
{
    private boolean value;

    public EntityAttrBoolean()
    {
    }

    public EntityAttrBoolean( int entityId, int entitySpecAttrId, boolean value )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue( boolean value )
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value ? "Да" : "Нет";
    }
}
