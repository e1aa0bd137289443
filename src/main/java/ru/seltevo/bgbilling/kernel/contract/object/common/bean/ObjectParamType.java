/*
 * Plain bean linking a type id to a parameter id together with an int pos. Its setters return this
 * for chaining, and no field is checked here.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

public class ObjectParamType
{
    private int typeId;
    private int paramId;
    private int pos;

    public ObjectParamType()
    {
    }

    public int getTypeId()
    {
        return typeId;
    }

    public ObjectParamType setTypeId( int typeId )
    {
        this.typeId = typeId;
        return this;
    }

    public int getParamId()
    {
        return paramId;
    }

    public ObjectParamType setParamId( int paramId )
    {
        this.paramId = paramId;
        return this;
    }

    public int getPos()
    {
        return pos;
    }

    public ObjectParamType setPos( int pos )
    {
        this.pos = pos;
        return this;
    }

}
