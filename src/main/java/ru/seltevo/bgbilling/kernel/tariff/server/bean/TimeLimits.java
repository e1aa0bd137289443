/*
 * Parses a time-mask string made of underscore-separated key and value pairs, then checks calendar
 * dates against those masks. Unknown keys, a trailing key with no value, and values that don't
 * parse (these become 0) are ignored.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.util.Calendar;
import java.util.StringTokenizer;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TimeLimits
{
	private int _minute = 0;
	private int _hour = 0;
	private int _month = 0;	
	private int _dayOfMonth = 0;
	private int _dayOfWeek = 0;
	
	/**
	 * Example: "hour_5_minute_3" sets _hour to 5 and _minute to 3, and the other masks stay 0.
	 */
	public TimeLimits(String data)
	{
		StringTokenizer st = new StringTokenizer(data, "_");
		
		while(st.hasMoreTokens())
		{
			String key = st.nextToken();
			
			if(st.hasMoreTokens())
			{
				String value = st.nextToken();
				
				if(key.equals("minute"))
					_minute = Utils.parseInt(value, 0);
				else if(key.equals("hour"))
					_hour = Utils.parseInt(value, 0);
				else if(key.equals("month"))
					_month = Utils.parseInt(value, 0);
				else if(key.equals("dayOfMonth"))
					_dayOfMonth = Utils.parseInt(value, 0);
				else if(key.equals("dayOfWeek"))
					_dayOfWeek = Utils.parseInt(value, 0);
			}
		}
	}
	
	public boolean checkDate(final Calendar date)
	{
		boolean result = TimeUtils.checkMasks(date, _hour, _dayOfWeek, _month, _dayOfMonth);
		
		if(result)
		{
			if(_minute > 0)
			{
				// The minute mask has bit n set for each allowed minute n; for example, 3 sets
				// bits 0 and 1 and so allows minutes 0 and 1. A zero mask skips the minute check.
				result = (_minute & (1 << date.get(Calendar.MINUTE))) != 0;
			}
		}
		
		return result;
	}
}
