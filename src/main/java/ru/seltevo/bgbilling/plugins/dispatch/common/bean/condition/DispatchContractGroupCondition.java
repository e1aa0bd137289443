/*
 * Holds one long of group bits and writes it to JSON under groups; the type key is added by the
 * caller.
 */
package ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition;

import org.json.JSONObject;

import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;

/**
 * Условие по группам договора: битовая маска групп.
 */
public class DispatchContractGroupCondition
    extends DispatchCondition
{
    /**
     * The type value that DispatchCondition.fromJson matches to choose this class.
     */
    public static final String TYPE = "contractGroup";

    private long groups;

    public long getGroups()
    {
        return groups;
    }

    public void setGroups( long groups )
    {
        this.groups = groups;
    }

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public JSONObject toJson()
    {
        return new JSONObject().put( "groups", groups );
    }

    public static DispatchContractGroupCondition fromJsonData( JSONObject json )
    {
        DispatchContractGroupCondition condition = new DispatchContractGroupCondition();
        // optLong returns 0 when groups is missing, which gives a mask with no bits set.
        condition.setGroups( json.optLong( "groups" ) );
        return condition;
    }
}
