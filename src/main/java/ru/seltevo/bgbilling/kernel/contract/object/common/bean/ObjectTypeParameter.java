/*
 * Bean for one parameter linked to an object type: the parameter id, its title and the title of
 * its attribute type, filled by the service through chained setters.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

public class ObjectTypeParameter
{
    /**
     * Stays filled even when the parameter has no description; the service then sets a placeholder
     * title and an empty type title.
     */
    private int parameterId;
    private String parameterTypeTitle;
    private String parameterTitle;

    public ObjectTypeParameter()
    {
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public ObjectTypeParameter setParameterId( int parameterId )
    {
        this.parameterId = parameterId;
        return this;
    }

    public String getParameterTypeTitle()
    {
        return parameterTypeTitle;
    }

    public ObjectTypeParameter setParameterTypeTitle( String parameterTypeTitle )
    {
        this.parameterTypeTitle = parameterTypeTitle;
        return this;
    }

    public String getParameterTitle()
    {
        return parameterTitle;
    }

    public ObjectTypeParameter setParameterTitle( String parameterTitle )
    {
        this.parameterTitle = parameterTitle;
        return this;
    }

}
