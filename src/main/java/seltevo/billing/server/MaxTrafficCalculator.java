/*
 * Charges each contract a monthly amount for each configured max-traffic service. For every
 * service id in the module settings, it finds the contracts subscribed to that service during the
 * month and trims each tariff period to the month and to the subscription dates. It then asks the
 * subclass for the usage amount and prices it through the contract's tariff tree. All services add
 * their costs to one shared cost cache and one tariff-detail map. When every service is done,
 * balances are updated and the details are flushed in one pass. Subclasses supply the module name
 * and the amount, and can override initTree.
 */
package seltevo.billing.server;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.tariff.detail.TariffDetailKey;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;
import seltevo.billing.server.tariff.detail.TariffDetailValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreesCache;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.kernel.task.server.bean.TaskParameter;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public abstract class MaxTrafficCalculator
	extends TaskBase
{
	protected Calendar startMonth;
	protected Calendar endMonth;
	/**
	 * Settings under the prefix "max.traffic.": each key is a max service id (parsed to 0 if it is
	 * not a number) and each value is the sids string passed to getMaxServiceAmount.
	 */
	private ParameterMap maxTraffics;
	private ContractManager contractManager;
	private ModuleSetup moduleSetup;
	/**
	 * Comma-separated contract ids that limit the run; a blank value means all contracts.
	 * executeTask normalises it with toIdList before it is placed into SQL.
	 */
	private String cids;
	
	@Override
	public String getDescription()
	{
		return defaultDescription + "Модуль " + getModule() +". Задача обсчета максимальный трафиков. Код модуля "+moduleId+". Коды договоров: " + cids;
	}
	
	public void setCids(String cids) 
	{
		this.cids = cids;
	}

	@Override
	protected boolean initTask()
	{
		// Clearing the shared tariff tree cache makes the trees loaded in this run be read afresh.
		TariffTreesCache.getCache().clearCache();
		return true;
	}

	@Override
	protected void executeTask()
	{
		try
		{
			// A part that is not an integer throws here; the outer catch logs it, and nothing is
			// calculated or written.
			cids = toIdList(cids);

			try(Connection con = setup.getDBConnectionFromPool())
			{
				try(Connection conSlave = setup.getDBSlaveConnectionFromPool())
				{
					// The operating time is moved back one hour before snapping to the 1st at hour
					// 0, so a run shortly after midnight on the 1st bills the previous month. Only
					// the day and the hour are reset.
					startMonth = (Calendar) getOperatingTime().clone();
					startMonth.add(Calendar.HOUR_OF_DAY, -1);	// сдвинем на час назад
					startMonth.set(Calendar.DAY_OF_MONTH, 1);
					startMonth.set(Calendar.HOUR_OF_DAY, 0);

					// endMonth is the last day of the same month, e.g. the 30th for a 30-day
					// month.
					endMonth = (Calendar) startMonth.clone();
					endMonth.add(Calendar.MONTH, 1);
					endMonth.add(Calendar.DAY_OF_YEAR, -1);

					moduleSetup = new ModuleSetup(con, moduleId);

					maxTraffics = moduleSetup.sub("max.traffic.");
					// With no max services configured, the task stops before any balance or detail
					// is written.
					if (maxTraffics.entrySet().size() == 0)
					{
						getLogger().error("No max traffics defined!");
						return;
					}
					
					if(getLogger().isDebugEnabled())
					{
						for (Map.Entry<String,String>me: maxTraffics.entrySet())
						{
							getLogger().debug("{} => {}", me.getKey(), me.getValue());
						}
					}

					contractManager = new ContractManager(con);

					ServiceCostCache costCache = new ServiceCostCache();
					Set<Integer> affectedContracts = new HashSet<Integer>();
					StringBuilder maxSids = new StringBuilder(20);
					Map<TariffDetailKey, TariffDetailValue> tariffDetailMap = new HashMap<TariffDetailKey, TariffDetailValue>(1024);
					final Set<Integer> tariffDetailRangeTakeAllSet = TariffDetailUtils.getCostTypeRangeTakeAllIdSet(moduleSetup);
					for (Map.Entry<String,String> me : maxTraffics.entrySet())
					{
						int maxService = Utils.parseInt(me.getKey(), 0);
						String services = me.getValue();
						// Builds the list of processed service ids, e.g. "5,7", which later limits
						// the balance update to those services.
						if (maxSids.length() > 0) maxSids.append(",");
						maxSids.append(maxService);
						getLogger().info("Processing service " + maxService);

						// Every service writes into the same costCache and tariffDetailMap, so the
						// results are saved together after the loop.
						processService(con, maxService, services, costCache, affectedContracts, tariffDetailMap);
					}
					
					try(BalanceUtils bu = new BalanceUtils(con))
					{
						// Balances are updated once for all services, limited to the processed
						// service ids and to cids (if it was given).
						bu.setAccount(con, org.slf4j.LoggerFactory.getLogger(getClass()), startMonth, costCache, maxSids.toString(), cids, null);
					}
					
					// The accumulated tariff details are written for the whole month range in one
					// call.
					TariffDetailUtils.flushTariffDetail(org.slf4j.LoggerFactory.getLogger(getClass()), getModule(), Setup.getSetup(), moduleSetup, con, moduleId, startMonth, endMonth, cids, 0L, tariffDetailMap, tariffDetailRangeTakeAllSet, 2);
				}
			}
		}
		catch (Exception ex)
		{
			logError(ex);
		}
	}

	/**
	 * A blank input is returned unchanged, null included. Otherwise each part is trimmed, empty
	 * parts are dropped, and each part is parsed as an int, so " 3, ,12 " becomes "3,12". Only
	 * integers reach the IN clause.
	 */
	private static String toIdList(String ids)
	{
		if (!Utils.notBlankString(ids))
		{
			return ids;
		}

		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(","))
		{
			String p = part.trim();
			if (p.isEmpty())
			{
				continue;
			}
			if (sb.length() > 0) sb.append(",");
			sb.append(Integer.parseInt(p));
		}
		return sb.toString();
	}

	private void processService(Connection con, int maxService, String sids, ServiceCostCache costCache, Set<Integer> affectedCotracts, final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap) throws SQLException, BGException
	{
		String andCidPart = "";
		if (Utils.notBlankString(cids))
		{
			andCidPart = " AND cid IN (" + cids + ")";
		}

		// Selects subscriptions that overlap the month: the start is on or before the month end
		// and the end is on or after the month start. A null date counts as open-ended.
		String query = 
			"SELECT cid, date1, date2 FROM contract_service " +
			"WHERE sid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) " + andCidPart;

		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, maxService);
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(startMonth));

			try (ResultSet rs = ps.executeQuery())
			{
				Set<Integer> suspendedOrClosed = StatusCache.getInstance().getModuleSuspendStatusSet(moduleId);
				final ContractStatusDao contractStatusDao = new ContractStatusDao(con);
				
				while (rs.next())
				{
					int contractId = rs.getInt(1);
					
					// получить периоды простоя/выключения
					final List<Period> suspendPeriodList = contractStatusDao.getPeriodList(contractId, 0, suspendedOrClosed, startMonth.getTime(), endMonth.getTime());
					
					Calendar date1 = TimeUtils.convertDateToCalendar(rs.getDate(2));
					Calendar date2 = TimeUtils.convertDateToCalendar(rs.getDate(3));
					getLogger().debug("contractId: {}", contractId);
					// The tree set is cached per contract, so a contract seen under several max
					// services is loaded once.
					TariffTreeSet treeSet = getTreeSet(contractId);

					for (TariffTreeSet.TariffSetEntry entry : treeSet.getEntries())
					{
						Period tariffPeriod = new Period();
						tariffPeriod.setDateFrom(entry.getDateFrom());
						tariffPeriod.setDateTo(entry.getDateTo());
						
						if (getLogger().isDebugEnabled())
						{
							getLogger().debug("Tariff period: {}", TimeUtils.formatPeriod(tariffPeriod.getDateFrom(), tariffPeriod.getDateTo()));
						}

						// filter result
						if (tariffPeriod.getDateFrom() != null && TimeUtils.dateBefore(endMonth, tariffPeriod.getDateFromCalendar()))
						{
							continue;
						}

						// A start on or before the month start is cleared to null, meaning the
						// period is open from the month start.
						if (tariffPeriod.getDateFrom() != null && TimeUtils.dateBeforeOrEq(tariffPeriod.getDateFromCalendar(), startMonth))
						{
							tariffPeriod.setDateFrom(null);
						}

						if (tariffPeriod.getDateTo() != null && TimeUtils.dateBefore(endMonth, tariffPeriod.getDateToCalendar()))
						{
							tariffPeriod.setDateTo(null);
						}
						
						// Skips a tariff period that starts after the subscription has already
						// ended.
						if (tariffPeriod.getDateFrom() != null && date2 != null
							&& TimeUtils.dateBefore(date2, tariffPeriod.getDateFromCalendar()))
						{
							getLogger().debug("Skipping service already stop");
							continue;
						}

						// Skips a tariff period that ended before the subscription started.
						if (tariffPeriod.getDateTo() != null && date1 != null
							&& TimeUtils.dateBefore(tariffPeriod.getDateToCalendar(), date1))
						{
							getLogger().debug("Skipping service not start");
							continue;
						}

						if (getLogger().isDebugEnabled())
						{
							getLogger().debug("Process period: " + TimeUtils.formatPeriod(tariffPeriod.getDateFrom(), tariffPeriod.getDateTo()));
						}

						// processing request
						TariffModuleTree tree = entry.getTree();

						// The amount is taken for the trimmed period; a null bound means the
						// period reaches that edge of the month or beyond.
						long amount = getMaxServiceAmount(contractId, tariffPeriod, sids);

						// The request time is the tariff period's end if one remains, otherwise
						// the month end.
						Calendar time = tariffPeriod.getDateToCalendar();
						if (time == null)
							time = endMonth;

						getLogger().debug("Amount: {}", amount);
						initTree(tree, contractId, time, maxService, amount);

						TariffRequest req = new TariffRequest();
						req.setRequestParam("cid", contractId);
						req.setRequestParam("time", time);
						req.setRequestParam("sid", maxService);
						req.setRequestParam("amount", amount);
						req.setRequestParam("action", "calculate");

						// проверка периода
						if (date1 == null || TimeUtils.dateBefore(date1, startMonth)) date1 = startMonth;
						// The subscription dates are clamped to the month. These variables keep
						// their clamped values for the later entries of the same contract.
						if (date2 == null || TimeUtils.dateBefore(endMonth, date2)) date2 = endMonth;

						// Days are counted inclusively. For a subscription starting on the 11th of
						// a 30-day month, daysDelta gives 19, so days is 20 and part is 20/30 ≈
						// 0.667. For a full month, part is not set.
						int days = TimeUtils.daysDelta(date1, date2) + 1;
						int daysInMonth = startMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

						if (days < daysInMonth)
						{
							req.setRequestParam("part", ((float) days / daysInMonth));
						}

						req.setRequestParam("part_tariff", entry.getPartOnPeriod(startMonth, endMonth));
						req.setRequestParam("part_tariff_suspended", entry.getPartOnPeriod(startMonth, endMonth, suspendPeriodList));
						tree.processRequest(req);

						if (req.wasAccepted())
						{
							// The cost is chosen in order: costAmount if given; otherwise
							// amount*cost/divisor when divisor is positive, e.g. 2048*1.5/1024 =
							// 3.0; otherwise -1, which keeps the record out of the cost cache.
							Float costAmount = (Float) req.getResponseParam("costAmount");
							Float cost = (Float) req.getResponseParam("cost");
							Long divisor = (Long) req.getResponseParam("divisor");

							double recordCost = -1.0;
							if (costAmount != null)
							{
								recordCost = costAmount.floatValue();
							}
							else if (cost != null && divisor != null && divisor > 0)
							{
								recordCost = amount * cost / divisor;
							}

							if (recordCost >= 0)
							{
								costCache.addAmount(new CostSum(contractId, maxService, BigDecimal.valueOf(recordCost)));
							}
							// The contract is marked as affected, and its detail is stored, even
							// when no cost was found (recordCost -1).
							affectedCotracts.add(contractId);
							
							TariffDetailUtils.putTariffDetail(tariffDetailMap, req, contractId, maxService, recordCost, amount);
						}
					}
				}
			}
		}
	}

	/**
	 * Hook called before each pricing request with the tree, contract, time, service and amount;
	 * by default it does nothing.
	 */
	protected void initTree(TariffModuleTree tree, int contractId, Calendar time, int maxService, long amount)
	{}

	/**
	 * Tree sets by contract id. The map lives as long as this task object and is never cleared
	 * here.
	 */
	private Map<Integer, TariffTreeSet> treeSetMap = new HashMap<Integer, TariffTreeSet>();

	/**
	 * On a contract's first lookup, this loads its realtime tariff tree set as of the month start.
	 * It then sends every tree a request holding only "cid" before the set is used for pricing.
	 */
	private TariffTreeSet getTreeSet(int contractId)
	{
		TariffTreeSet result = treeSetMap.get(contractId);
		if (result == null)
		{
			result = contractManager.getRealtimeTariffTreeSet(contractId, startMonth.getTime(), getModule(), moduleId, true);

			treeSetMap.put(contractId, result);

			// initialize records
			TariffRequest request = new TariffRequest();
			request.setRequestParam("cid", contractId);
			for (TariffModuleTree tree : result.getTreeList())
			{
				tree.processRequest(request);
			}
		}
		return result;
	}

	protected abstract String getModule();

	protected abstract long getMaxServiceAmount(int contractId, Period period, String sids);

	@Override
	public List<TaskParameter> taskParameters()
	{
		List<TaskParameter> taskParameters = super.taskParameters();
		// Adds the "mid" (module ID) task parameter with default "-1".
		taskParameters.add(new TaskParameter().setKey("mid").setTitle("module ID").setDefaultValue("-1"));

		return taskParameters;
	}
}
