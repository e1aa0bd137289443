/*
 * Computes a service's cost for one accounting period from a monthly price and writes it into the
 * request's service cost. The monthly price comes from the service object, a contract tariff
 * variable or the configured cost. The type parameter picks how the period is compared with the
 * month: by days, by amounts, by the larger of the two, or by the days where tariff dates overlap
 * the month or the service period. Every branch divides by the request's month days or month
 * amount using the context's MathContext, and the method returns 1 on every path.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree.npay;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayServiceCost;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffContext;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffRequest;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;

/**
 * Расчёт стоимости услуги по периоду, из которого дней, относительно месяца.
 */
public class MonthModeCostTariffTreeNode
	extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
	protected final BigDecimal cost;
	protected final String costMode;
	protected final int type;
	protected final int tariffVarId;

	public MonthModeCostTariffTreeNode(int id, ParameterMap parameterMap)
	{
		super(id, parameterMap);

		cost = parameterMap.getBigDecimal("cost", BigDecimal.ZERO);
		type = parameterMap.getInt("type", 0);
		costMode = parameterMap.get("costMode", "const");
		tariffVarId = parameterMap.getInt("tariffVarId", 0);
	}

	@Override
	protected int executeImpl(Long treeNodeId, NPayTariffRequest req, NPayTariffContext ctx)
	{
		// Priority order: a cost set on the service object wins, then a contract tariff variable
		// when costMode is var, then the configured cost (zero by default). A non-numeric variable
		// value makes the BigDecimal constructor throw NumberFormatException.
		BigDecimal inCost = cost;
		if(req.getServiceObject().getCost() != null) {
			inCost = req.getServiceObject().getCost();
		}
		else if ("var".equals(costMode)) {
			String value = req.getContractTariffVarValue(tariffVarId);
			if(value != null) {
				inCost = new BigDecimal(value);
			}
		}
		BigDecimal outCost = BigDecimal.ZERO;

		int monthDays = req.getAccountingMonthDays();
		int periodDays = req.serviceCost.getAccountingPeriodDays();
		BigDecimal monthAmount = req.serviceCost.monthAmount;
		BigDecimal periodAmount = req.serviceCost.periodAmount;
		MathContext mathContext = ctx.mc;
		// Types 2 and 3 use the amount ratio only when both amounts are present; type 2 yields
		// zero without them.
		boolean hasAmounts = monthAmount != null && periodAmount != null;

		switch (type)
		{
			case 0:
				// Type 0 charges the full monthly cost for any period with at least one day, and
				// zero otherwise.
				outCost = periodDays > 0 ? inCost : BigDecimal.ZERO;
				break;
			case 1:
				// Day proportion, e.g. cost 300, 10 period days, 30 month days gives 300*10/30 =
				// 100; a month day count of zero makes divide throw ArithmeticException.
				outCost = inCost.multiply(BigDecimal.valueOf(periodDays), mathContext).divide(BigDecimal.valueOf(monthDays), mathContext);
				break;
			case 2:
				// Amount proportion, e.g. cost 300, period amount 5, month amount 20 gives 75.
				outCost = hasAmounts ? inCost.multiply(periodAmount, mathContext).divide(monthAmount, mathContext) : BigDecimal.ZERO;
				break;
			case 3:
				// Type 3 takes the larger of the day and amount proportions: with the numbers
				// above, 100 beats 75, so 100 is charged.
				outCost = inCost.multiply(BigDecimal.valueOf(periodDays), mathContext).divide(BigDecimal.valueOf(monthDays), mathContext);
				if(hasAmounts){
					BigDecimal costPropAmount = inCost.multiply(periodAmount, mathContext).divide(monthAmount, mathContext);
					if(costPropAmount.compareTo(outCost) > 0) {
						outCost = costPropAmount;
					}
				}
				break;
			case 4:
				if(periodDays > 0)
				{
					// Определяем начала и окончание месяца для заданной контекстом дата
					java.util.Calendar startMonth = TimeUtils.getStartMonth(ctx.getCurrentDay());
					startMonth = TimeUtils.clear_HOUR_MIN_MIL_SEC(startMonth);
					java.util.Calendar endMonth = TimeUtils.getEndMonth(ctx.getCurrentDay());

					java.util.Calendar dateFrom = req.getTariffDateFrom();
					java.util.Calendar dateTo = req.getTariffDateTo();

					// Проверяем общее пересечение интервалов
					if (dateFrom == null || TimeUtils.dateBefore(dateFrom, startMonth)) {
						dateFrom = startMonth;
					}
					if (dateTo == null || TimeUtils.dateBefore(endMonth, dateTo)) {
						dateTo = endMonth;
					}

					// Определяем количество дней в промежутке
					int periodDaysTariff = dateTo.get(java.util.Calendar.DATE) - dateFrom.get(java.util.Calendar.DATE) + 1;
					outCost = inCost.multiply(BigDecimal.valueOf(periodDaysTariff), mathContext).divide(BigDecimal.valueOf(monthDays), mathContext);
				}
				else{
					outCost = BigDecimal.ZERO;
				}
				break;
			case 5:
				if(periodDays > 0)
				{
					// Получаем даты из запроса
					LocalDate s1 = TimeUtils.convertDateToLocalDate(req.serviceCost.getDate1().getTime()) ;
					LocalDate s2 = TimeUtils.convertDateToLocalDate(req.serviceCost.getDate2().getTime());

					// Определяем границы тарифа, в противном случае промежуток равен всему месяцу
					LocalDate t1 = Optional.ofNullable(req.getTariffDateFrom())
							.map(calendar -> TimeUtils.convertDateToLocalDate(calendar.getTime()))
							.orElse(s1.withDayOfMonth(1));

					LocalDate t2 = Optional.ofNullable(req.getTariffDateTo())
							.map(calendar -> TimeUtils.convertDateToLocalDate(calendar.getTime()))
							.orElse(s2.withDayOfMonth(s2.lengthOfMonth()));

					// Проверяем границы t1 и t2 на корректность, т.е. если вышли за границы периода услуги, то урезаем их до границ
					t1 = t1.isBefore(s1) ? s1 : t1;
					t2 = t2.isAfter(s2) ? s2 : t2;

					int days = 0;
					// Проверяем на пересечение временные интервалы
					if (!s1.isAfter(t2) && !t1.isAfter(s2)) {
						LocalDate p1 = s1.isBefore(t1) ? t1 : s1;
						LocalDate p2 = s2.isAfter(t2) ? t2 : s2;
						days = p2.getDayOfMonth() - p1.getDayOfMonth() + 1;
					}

					if(days > 0) {
						outCost = inCost.multiply(BigDecimal.valueOf(days), mathContext).divide(BigDecimal.valueOf(monthDays), mathContext);
					}
					else{
						outCost = BigDecimal.ZERO;
					}
				}
				else{
					outCost = BigDecimal.ZERO;
				}
				break;
			default:
				outCost = BigDecimal.ZERO;
				break;
		}

		// The result always replaces the request's service cost, including zero for unknown types
		// or empty periods.
		req.serviceCost.setCost(outCost);
		return 1;
	}
}
