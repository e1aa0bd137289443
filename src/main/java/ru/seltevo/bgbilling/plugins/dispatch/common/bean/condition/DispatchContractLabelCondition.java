/*
 * Holds a set of contract label ids and converts it to and from a JSON array under labels.
 * DispatchCondition.fromJson calls fromJsonData when the type is contractLabel.
 */
package ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;

/**
 * Условие по меткам договора: договор имеет хотя бы одну из меток.
 */
public class DispatchContractLabelCondition
    extends DispatchCondition
{
    public static final String TYPE = "contractLabel";

    /**
     * Being a HashSet, it merges duplicate ids and does not keep their JSON order.
     */
    private Set<Integer> labels = new HashSet<>();

    public Set<Integer> getLabels()
    {
        return labels;
    }

    public void setLabels( Set<Integer> labels )
    {
        this.labels = labels;
    }

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public JSONObject toJson()
    {
        return new JSONObject().put( "labels", new JSONArray( labels ) );
    }

    public static DispatchContractLabelCondition fromJsonData( JSONObject json )
    {
        DispatchContractLabelCondition condition = new DispatchContractLabelCondition();
        // A missing or non-array labels key leaves the set empty.
        JSONArray array = json.optJSONArray( "labels" );
        if( array != null )
        {
            for( int i = 0; i < array.length(); i++ )
            {
                // An element that is not an integer makes getInt throw a JSONException, which
                // stops the whole parse.
                condition.getLabels().add( array.getInt( i ) );
            }
        }
        return condition;
    }
}
