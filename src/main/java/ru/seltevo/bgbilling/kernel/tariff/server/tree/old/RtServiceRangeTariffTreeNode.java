/*
 * Caps how much of a counted amount a contract can consume through this node per day, per month or
 * per calculation period, and prices the part it takes using its children. Running totals per
 * contract and time key are kept in a concurrent map, with the last key and total kept in fields
 * to skip map lookups. The init action only reserves amounts. Other actions run the children to
 * obtain cost and divisor, take what fits under the cap and the remaining balance, add the charge
 * to costAmount, and write the rest of the amount back on the request for later nodes. A reset
 * drops all totals of the contract.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.old;

import seltevo.billing.server.tariff.detail.TariffDetailUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class RtServiceRangeTariffTreeNode extends DefaultTariffTreeNode
{
	private static final boolean debug = false;

	private static final int FOR_MONTH = 1;
	private static final int FOR_DAY = 2;
	private static final int FOR_CALC_PERIOD = 3;

	private long maxNodeAmount = 0;
	private int forTime = FOR_MONTH;
	/**
	 * Key is built by getKey from the contract ID and time bucket; the value is the amount already
	 * taken in that bucket.
	 */
	private Map<String, Long> contractAmounts = new ConcurrentHashMap<String, Long>(100, 20);

	/**
	 * One-entry cache of the last key and total; reset clears it so stale totals are not reused.
	 */
	private String lastKey = "";
	private long lastAmount = 0;
	int mode = 0;

	@Override
	public void init(String dataStr, int deep, int nodeID)
	{
		super.init(dataStr, deep, nodeID);

		Map<String, String> data = getDataInHash();

		int type = Utils.parseInt(data.get("type"), -1);
		long col = Utils.parseLong(data.get("col"), -1);
		mode = Utils.parseInt(data.get("mode"), 0);
		forTime = Utils.parseInt(data.get("for_time"), forTime);

		if(type >= 0 && col >= 0)
		{
			maxNodeAmount = getServiceAmount(type, col);
		}
	}

	@Override
	public void processRequest(TariffRequest request)
	{
		String action = (String)request.getRequestParam("action");
		Integer cid = (Integer)request.getRequestParam("cid");
		Calendar periodEnd = (Calendar)request.getRequestParam("period_end");
		long maxNodeAmount = this.maxNodeAmount;
		Float part = null;

		// For month and calculation-period modes, the cap is scaled by a request fraction chosen
		// by mode; the long is multiplied as a float and cast back, so a cap of 1000 with part 0.5
		// becomes 500.
		if(forTime == FOR_MONTH || forTime == FOR_CALC_PERIOD)
		{
			if(mode == 1)
			{
				part = (Float)request.getRequestParam("part_service");
				if(part != null)
				{
					maxNodeAmount *= part;
				}
			}
			else if(mode == 2)
			{
				part = (Float)request.getRequestParam("part_tariff");
				if(part != null)
				{
					maxNodeAmount *= part;
				}
			}
			else if(mode == 3)
			{
				part = (Float)request.getRequestParam("part_tariff_suspended");
				if(part != null)
				{
					maxNodeAmount *= part;
				}
			}
		}

		if(action != null && cid != null)
		{
			if(action.equals("reset"))
			{
				// The "_" suffix keeps contract 1 from matching keys of contract 12.
				String cidStr = cid+"_";

				for(Iterator<String> it = contractAmounts.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();

					if(key.startsWith(cidStr))
					{
						it.remove();
					}
				}

				request.setResponseParam("reset", "");

				lastKey = "";
				lastAmount = 0;
			}
			else
			{
				Long amount = (Long)request.getRequestParam("amount");
				Calendar time = null;

				if(forTime == FOR_MONTH)
				{
					time = (Calendar)request.getRequestParam("month_time");
				}

				if(time == null)
				{
					time = (Calendar)request.getRequestParam("time");
				}

				if(amount != null && amount != 0 && time != null)
				{
					long takedAmount = 0;

					Object in_mirror = request.getRequestParam("in_mirror");

					// A negative amount is first handed to the mirror sibling with in_mirror set;
					// if that sibling is another node of this class, it sees the marker and
					// processes the amount itself rather than passing it back.
					if(amount < 0 && in_mirror == null)
					{
						request.setRequestParam("in_mirror", "");

						processForMirrorNode(request);
					}
					else
					{
						request.dropRequestParam("in_mirror");

						String key = getKey(cid, time, periodEnd);

						long nodeAmount = 0;
						// Totals come from the cache when the key repeats, otherwise from the map,
						// and start at 0 for an unseen key.
						if(key.equals(lastKey))
							nodeAmount = lastAmount;
						else
						{
							Long storedAmount = null;
							if((storedAmount = contractAmounts.get(key)) != null)
								nodeAmount = storedAmount;
						}

						long requestAmount = amount;

						// Positive amounts are taken only while under the cap or when the cap is 0
						// (unlimited); negative amounts only when something is there to give back.
						if(	(requestAmount > 0 && (nodeAmount < maxNodeAmount || maxNodeAmount == 0)) 
								|| (requestAmount < 0 && nodeAmount > 0))
						{
							if(action.equals("init"))
							{
								if(requestAmount > 0)
								{
									if(maxNodeAmount == 0)
									{
										takedAmount = requestAmount;
									}
									else
									{
										// Takes only what fits: cap 1000, current 800, request 500
										// gives 200.
										takedAmount = Math.min(maxNodeAmount-nodeAmount, requestAmount);
									}
								}
								else
								{
									// Returns no more than was taken: current 100, request -250
									// gives -100.
									takedAmount = Math.max(-nodeAmount, requestAmount);
								}
								nodeAmount += takedAmount;
								contractAmounts.put(key, nodeAmount);
							}
							else
							{
								// Acceptance, cost and divisor are cleared first so that only
								// values left by these children are read below.
								request.setNoAccepted();

								request.dropResponseParam("cost");
								request.dropResponseParam("divisor");

								processForChilds(request);

								Float cost = (Float)request.getResponseParam("cost");
								Long divisor = (Long)request.getResponseParam("divisor");

								if(request.wasAccepted() && cost != null && divisor != null && divisor != 0)
								{
									Float balance = (Float)request.getRequestParam("balance");

									if(requestAmount > 0)
									{
										if(maxNodeAmount == 0)
										{
											takedAmount = requestAmount;
										}
										else
										{
												takedAmount = Math.min(maxNodeAmount-nodeAmount, requestAmount);
										}

										if(balance != null && cost > 0)
										{
											// Limits the positive take to what the balance pays
											// for, e.g. balance 10, cost 2, divisor 60 gives at
											// most 300.
											takedAmount = Math.min(takedAmount, (long)((balance/cost)*divisor));
										}
									}
									else
									{
										takedAmount = Math.max(-nodeAmount, requestAmount);
									}

									// Charge for the amount taken: 300*2/60 = 10, which is
									// subtracted from the balance and added to costAmount.
									float takedBalance = takedAmount * cost / divisor;

									if(balance != null)
									{
										balance -= takedBalance;
										request.setRequestParam("balance", balance);
									}

									Float costAmount = (Float)request.getResponseParam("costAmount");
									if(costAmount == null)
										costAmount = 0f;
									costAmount += takedBalance;
									request.setResponseParam("costAmount", costAmount);

									Integer sid = (Integer)request.getRequestParam("sid");

									TariffDetailUtils.processRequest(request, cid, sid, takedAmount, takedBalance, maxNodeAmount, cost, divisor);

									nodeAmount += takedAmount;
									contractAmounts.put(key, nodeAmount);
								}

								request.dropResponseParam("cost");
								request.dropResponseParam("divisor");
							}
						}
						lastKey = key;
						lastAmount = nodeAmount;

						// The untaken remainder is written back for later nodes: request 500 with
						// 200 taken leaves 300; if nothing was taken, the amount is unchanged.
						requestAmount -= takedAmount;
						request.setRequestParam("amount", requestAmount);

					}
				}
			}
		}
		else
		{
			System.err.println("RtServiceRangeTariffTreeNode cid==NULL OR action==NULL");
		}
	}

	/**
	 * Bucket key: contract ID, "_", then the day of year, the zero-based month index or the
	 * formatted period end, e.g. contract 15 in March with monthly buckets gives "15_2".
	 */
	private String getKey(int contractId, Calendar time, Calendar periodEnd)
	{
		StringBuffer result = new StringBuffer(8);
		result.append(contractId).append("_");

		if(forTime == FOR_DAY)
			result.append(time.get(Calendar.DAY_OF_YEAR));
		else if(forTime == FOR_MONTH)
			result.append(time.get(Calendar.MONTH));
		else if(forTime == FOR_CALC_PERIOD)
			result.append(TimeUtils.formatDate(periodEnd));

		return result.toString();
	}
}
