/*
 * Plain mutable bean of query-log filter values: a user id, contract id and action lists, a
 * parameter name and value and a regexp flag. The setters return void, and every field starts at
 * 0, null or false.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.List;

public class BGSQueryLogParam
{
    private int userId;
    /**
     * Both lists are null until set; this bean does not create empty ones.
     */
    private List<Integer> contractIds;
    private List<String> actionList;
    private String paramName;
    private String paramValue;
    /**
     * Stored only; this bean never uses the flag together with paramName or paramValue.
     */
    private boolean regexp;

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId)
    {
        this.userId = userId;
    }

    public List<Integer> getContractIds()
    {
        return contractIds;
    }

    public void setContractIds( List<Integer> contractIds)
    {
        this.contractIds = contractIds;
    }

    public List<String> getActionList()
    {
        return actionList;
    }

    public void setActionList( List<String> actionList)
    {
        this.actionList = actionList;
    }

    public String getParamName()
    {
        return paramName;
    }

    public void setParamName( String paramName)
    {
        this.paramName = paramName;
    }

    public String getParamValue()
    {
        return paramValue;
    }

    public void setParamValue( String paramValue)
    {
        this.paramValue = paramValue;
    }

    public boolean isRegexp()
    {
        return regexp;
    }

    public void setRegexp( boolean regexp)
    {
        this.regexp = regexp;
    }
}
