/*
 * Runs a node's children only when the request's time falls inside one of the configured windows,
 * and lets only the first matching filter under a given parent do so. init parses the data string
 * into windows and an optional time_range. processRequest marks the parent in a response parameter
 * after a match so sibling filters skip the request. A reset always reaches the children.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TimeLimits;
import ru.seltevo.common.Utils;

public class TimeFilterTariffTreeNode extends DefaultTariffTreeNode
{
	private List<TimeLimits> _timeLimits = new ArrayList<TimeLimits>();
	private int timeRange = 0;

	@Override
	public void init(String data, int deep, int nodeID)
	{
		super.init(data, deep, nodeID);

		Map<String, String> values = getDataInHash();
		for(String key : values.keySet())
		{
			if(Utils.parseInt(key, -1) >= 0)
			{
				String limitStr = values.get(key);
				_timeLimits.add(new TimeLimits(limitStr));
			}
		}
		timeRange =  Utils.parseInt(values.get("time_range"), -1);
	}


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
		else
		{
			result = true;
		}

		return result;
	}

	@Override
	public void processRequest(TariffRequest request)
	{
		String action = (String)request.getRequestParam("action");
		Calendar time = (Calendar)request.getRequestParam("time");
		// Requires loadChilds to have set _parent before any request arrives; the marker name is
		// unique per parent.
		String paramName = "t_f_a_"+_parent.getId();
		String timeFilterAccepted = (String)request.getResponseParam(paramName);

		if (action != null && action.equals("reset"))
		{
			processForChilds(request);
		}
		else
		{
			// Unlike the base node, this ignores wasAccepted; only the per-parent marker and the
			// time window decide.
			if(time != null && timeFilterAccepted == null && checkTime(time))
			{
				if(timeRange > 0){
					request.setResponseParam("time_range", timeRange);
				}
				processForChilds(request);
				// The marker is set after the children run, whether or not they accepted, so later
				// siblings under this parent are skipped.
				request.setResponseParam(paramName, "true");
			}
		}
	}
}
