/*
 * Decides whether a tariff request's time falls inside any configured time window, and lets only
 * the first matching filter under a given parent accept the request. The constructor builds the
 * window list once from the parameter map, checkTime tests a time against it, and executeImpl
 * applies that test. executeImpl records the parent node ID in a per-request set shared by all
 * nodes of this class, so sibling filters under the same parent return 0 after one has matched. A
 * positive time_range is copied onto the request when this node accepts.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TimeLimits;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public class TimeFilterTariffTreeNode
    extends TariffTreeNode< AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext >
{
    private final List<TimeLimits> _timeLimits;
    private final int timeRange;

    public TimeFilterTariffTreeNode(int id, ParameterMap parameterMap){
        super(id, parameterMap);

        _timeLimits = new ArrayList<TimeLimits>();

        for (Map.Entry<String, String> values : parameterMap.entrySet())
        {
            // Only entries whose key parses as a non-negative integer are time windows; other keys
            // such as time_range are skipped here.
            if (Utils.parseInt(values.getKey(), -1) >= 0)
            {
                String limitStr = values.getValue();
                _timeLimits.add(new TimeLimits(limitStr));
            }
        }
        timeRange = parameterMap.getInt( "time_range", -1 );
    }

    /**
     * An empty window list accepts any time; otherwise the first window whose checkDate returns
     * true ends the loop with true.
     */
    private boolean checkTime(Calendar time)
    {
        boolean result = false;
        int size = _timeLimits.size();

        if (size != 0)
        {
            for (int i = 0; i < size; i++)
            {
                TimeLimits tl = _timeLimits.get(i);
                result = tl.checkDate(time);
                if (result)
                {
                    return result;
                }
            }
        }
        else{
            result = true;
        }
        return result;
    }

    @Override
    protected int executeImpl(final Long treeNodeId, final Long parentTreeNodeId, final AbstractTariffRequest<?> req, final TariffContext context, final TreeContext treeContext, final ThreadContext workerContext )
    {
        Calendar time = req.getTime();

        // The set is shared by every node of this class for this request and is keyed by parent
        // ID, so the add below blocks later siblings under the same parent.
        Set<Long> acceptedSet = req.getAcceptedSet( TimeFilterTariffTreeNode.class );

        if (time != null && !acceptedSet.contains( parentTreeNodeId ) && checkTime(time))
        {
            // The default of -1, or zero, leaves the request's time range untouched.
            if(timeRange > 0) {
                req.setTimeRangeId( timeRange );
            }

            acceptedSet.add( parentTreeNodeId );

            return 1;
        }
        return 0;
    }
}
