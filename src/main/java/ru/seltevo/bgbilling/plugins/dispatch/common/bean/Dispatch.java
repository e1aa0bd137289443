/*
 * Holds a dispatch title and its conditions. DispatchDao stores the conditions as one JSON array
 * and rebuilds them on read.
 */
package ru.seltevo.bgbilling.plugins.dispatch.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.bgbilling.plugins.dispatch.common.bean.condition.base.DispatchCondition;
import ru.seltevo.common.model.Id;

public class Dispatch extends Id
{
    private String title;
    /**
     * Starts empty rather than null; DispatchDao writes a null list as an empty array.
     */
    private List<DispatchCondition> conditions = new ArrayList<>();

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title)
    {
        this.title = title;
    }

    public List<DispatchCondition> getConditions()
    {
        return conditions;
    }

    public void setConditions( List<DispatchCondition> conditions)
    {
        this.conditions = conditions;
    }
}
