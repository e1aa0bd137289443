/*
 * Implements the product-order web service: it lists the product offerings open to a tariff or to
 * a contract, and it activates, deactivates and reactivates products on a contract. Offerings are
 * built from the module's product specs plus those of module 0, filtered by tariff, contract
 * labels and customer visibility, priced by TvTarifficationManager, and passed through a
 * ProductOfferingListEvent whose listeners can replace the list. The contract listing is then
 * ordered as a parent/child tree. Each order operation holds the contract runtime lock, checks the
 * spec and its activation mode, checks dependencies through the cached Tied helpers, and requests
 * a ProductOrderEvent that can refuse the change before or after the product is stored through
 * productService.
 */
package ru.seltevo.oss.systems.order.product.server.service;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.modules.tv.server.bean.enums.ModuleSetupKeys;
import ru.seltevo.bgbilling.modules.tv.server.runtime.TvTarifficationManager;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.util.Ranger;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOfferingActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.order.product.common.event.ProductDeactivatedEvent;
import ru.seltevo.oss.systems.order.product.common.event.ProductOfferingListEvent;
import ru.seltevo.oss.systems.order.product.common.event.ProductOrderEvent;
import ru.seltevo.oss.systems.order.product.common.service.ProductOrderService;

@WebService(endpointInterface = "ru.seltevo.oss.systems.order.product.common.service.ProductOrderService")
public class ProductOrderServiceImpl extends AbstractService
	implements ProductOrderService
{
	/**
	 * Spec and product store used for every lookup and for persisting activations and
	 * deactivations.
	 */
	@Resource
	private ProductService productService;
	/**
	 * Lazily created label DAO; read only through getContractLabelManager.
	 */
	private ContractLabelDao contractLabelManager;

	/**
	 * Returns a label DAO bound to getConnection(), assigning it to the field; the offering filter
	 * uses it to fetch the contract's label ids.
	 */
	private ContractLabelDao getContractLabelManager() {
		return Optional.ofNullable(contractLabelManager)
				.orElse(contractLabelManager = new ContractLabelDao(getConnection()));
	}

	/**
	 * Both Tied helpers stay null until their getter is first called and are then reused by this
	 * service instance.
	 */
	private Tied.Utils<Product, ProductSpec> tiedUtils = null;
	private Tied.TieResolver<Product, ProductSpec> tiedResolver = null;

	/**
	 * On the first call, loads the full spec list with all filters null and keeps it in a map
	 * captured by the resolver, so specs created later are not seen by this instance. Lookups go
	 * through Map.get and give null for an unknown spec id.
	 */
	public Tied.TieResolver<Product, ProductSpec> getTiedResolver() throws Exception {
		if (tiedResolver != null) {
			return tiedResolver;
		}

		final Map<Integer, ProductSpec> map = Id.newMap(productService.productSpecList(null, null, null, null, null));

		tiedResolver = new Tied.TieResolver<Product, ProductSpec>() {
			@Override
			public ProductSpec resolve(Product t) {
				// Resolves a product by reading its productSpecId and looking that id up in the
				// captured map.
				return map.get(resolveId(t));
			}

			@Override
			public int resolveId(Product t) {
				return t.getProductSpecId();
			}

			@Override
			public ProductSpec resolve(Integer id) {
				return map.get(id);
			}
		};
		return tiedResolver;
	}

	/**
	 * Pairs the resolver with a Ranger that exposes each product's timeFrom and timeTo as its
	 * range, so the dependency checks in activation and deactivation can compare product periods.
	 */
	public Tied.Utils<Product, ProductSpec> getTieUtils() throws Exception {
		if (tiedUtils != null) {
			return tiedUtils;
		}

		return tiedUtils = new Tied.Utils<Product, ProductSpec>(getTiedResolver(), new Ranger<Product, Date>() {
			@Override
			public Date getMaxValue(Product r) {
				return r.getTimeTo();
			}

			@Override
			public Date getMinValue(Product r) {
				return r.getTimeFrom();
			}
		});
	}

	/**
	 * Turns an unresolved-tie exception into one readable message: first a line for each product
	 * missing a required product, then a line for each incompatibility, using the GUI title where
	 * the object has one and toString otherwise. It always throws, even when both maps are empty
	 * and the message is empty.
	 */
	protected void processTieException(Tied.TieUnresolvedException ex)
		throws BGMessageException
	{
		StringBuilder sb = new StringBuilder();
		if (ex.getDependsUnresolved().size() > 0) {
			for (Map.Entry<? extends Tied, Set<Object>> e : ex.getDependsUnresolved().entrySet()) {
				String key = (e.getKey() instanceof GuiTitlable) ? ((GuiTitlable) e.getKey()).getGuiTitle() : e.getKey().toString();
				List<String> values = e.getValue().stream()
						.map(a -> ((a instanceof GuiTitlable) ? ((GuiTitlable) a).getGuiTitle() : a.toString()))
						.toList();
				// The choice pattern picks the singular word for a count of 1 and the plural for
				// more; for values A and B the list is joined as A", "B and size 2 selects the
				// plural.
				sb.append(MessageFormat.format("Для подписки на продукт \"{0}\" необходима подписка на {2,choice,1#продукт|1<продукты:} \"{1}\".", key , Utils.toString(values, "\", \""), values.size())).append("\n");
			}
		}

		if (ex.getIncompatibleUnresolved().size() > 0) {
			for (Map.Entry<? extends Tied, Set<Object>> e : ex.getIncompatibleUnresolved().entrySet()) {
				String key = (e.getKey() instanceof GuiTitlable) ? ((GuiTitlable) e.getKey()).getGuiTitle() : e.getKey().toString();
				List<String> values = e.getValue().stream()
						.map(a -> ((a instanceof GuiTitlable) ? ((GuiTitlable) a).getGuiTitle() : a.toString()))
						.toList();
				sb.append(MessageFormat.format("Продукт \"{0}\" несовместим с {2,choice,1#продуктом|1<продуктами:} \"{1}\".", key , Utils.toString(values, "\", \""), values.size())).append("\n");
			}
		}
		// Drops the newline left after the last appended line.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		throw new BGMessageException(sb.toString());
	}

	/**
	 * Lists offerings for a bare tariff with no contract, so no label, customer, spec or mode
	 * filters apply and the event gets contract 0, account 0 and no active products.
	 */
	@Override
	public List<ProductOffering> productTariffOfferingList(Integer moduleId, int tariffId, Date time, boolean availableOnly)
			throws BGException
	{
		// A null moduleId falls back to the service's own module only when that is positive; for
		// example null with this.moduleId 5 gives 5, while null with 0 stays null.
		final Integer localModuleId = moduleId == null && this.moduleId > 0 ? this.moduleId : moduleId;
		final Date localTime = time == null ? new Date() : time;

		return tryReturn(() -> {

			List<ProductSpec> fullProductSpecList = productService.productSpecList(localModuleId, localTime, localTime, null, null);

			if (localModuleId != null && localModuleId > 0) {
				// For a positive module the module-0 specs are appended, so module-wide and global
				// products are offered together.
				fullProductSpecList.addAll(productService.productSpecList(0, localTime, localTime, null, null));
			}

			// A one-element set lets the same intersection test as the contract listing be reused
			// for a single tariff.
			final Set<Integer> tariffIds = new HashSet<>();
			tariffIds.add(tariffId);

			List<ProductOffering> productOfferingList = new ArrayList<ProductOffering>();
			for (ProductSpec productSpec : fullProductSpecList) {
				List<ProductOfferingActivationMode> productOfferingActivationModeList = new ArrayList<ProductOfferingActivationMode>();

				// Every spec becomes an offering in the list, including those the checks below
				// skip; skipped ones are just never enabled here.
				ProductOffering productOffering = new ProductOffering()
						.setProductSpec(productSpec)
						.setActivationModeList(productOfferingActivationModeList);
				productOfferingList.add(productOffering);

				// An empty tariff set on the spec means no tariff limit; for spec tariffs {3, 7}
				// and tariff 7 the intersection is {7} and the spec is kept, for tariff 5 it is
				// empty and skipped.
				if ((productSpec.getTariffIds().size() > 0
					&& CollectionUtils.intersection(productSpec.getTariffIds(), tariffIds).size() == 0)
					|| productSpec.getActivationModeList() == null
					|| productSpec.getActivationModeList().size() == 0)
				{
					continue;
				}

				for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
					// Only modes whose date range contains localTime are offered, each with an
					// amount of BigDecimal.ZERO; tariffication runs afterwards on the same list.
					if (TimeUtils.dateInRange(localTime, activationMode.getDateFrom(), activationMode.getDateTo())) {
						productOfferingActivationModeList.add(
								new ProductOfferingActivationMode(activationMode, BigDecimal.ZERO));
					}
				}

				// The offering is enabled once the spec has any activation mode, even if none of
				// them fell inside the date range.
				productOffering.setEnable(true);
			}

			// Tariffication is given the whole list, disabled offerings included.
			new TvTarifficationManager(context.getSetup(), getConnectionSet(), localModuleId)
					.tarifficateOfferings(getConnection(), tariffId, productOfferingList, localTime);

			// Listeners may return a different list, which replaces the local one before
			// filtering.
			ProductOfferingListEvent availableListEvent = EventProcessor.getInstance().request(
					new ProductOfferingListEvent(localModuleId, 0, 0, userId, localTime, null, tariffIds, null, availableOnly, productOfferingList));

			productOfferingList = availableListEvent.getProductOfferingList();

			List<ProductOffering> result;
			// With availableOnly only enabled offerings are returned; otherwise the event's list
			// is returned as is.
			if (availableOnly) {
				result = new ArrayList<>();
				for (ProductOffering productOffering : productOfferingList) {
					if (productOffering.isEnable()) {
						result.add(productOffering);
					}
				}
			} else {
				result = productOfferingList;
			}

			return result;
		});
	}

	/**
	 * Returns the first offering of the list filtered to one spec and one activation mode, or null
	 * when nothing matches.
	 */
	@Override
	public ProductOffering productOfferingGet(Integer moduleId, int contractId, int accountId, int productSpecId, int activationModeId, Date time, boolean availableOnly, boolean customer)
		throws BGException
	{
		List<ProductOffering> productOfferingList = productOfferingList(moduleId, contractId, accountId, time, availableOnly, customer, null, productSpecId, activationModeId);

		return productOfferingList.size() > 0 ? productOfferingList.get(0) : null;
	}

	/**
	 * Passes -1 as the activation mode id, which turns the mode filter off.
	 */
	@Override
	public List<ProductOffering> productOfferingList(Integer moduleId, int contractId, int accountId, int productSpecId, Date time, boolean availableOnly, boolean customer)
		throws BGException
	{
		return productOfferingList(moduleId, contractId, accountId, time, availableOnly, customer, null, productSpecId, -1);
	}

	/**
	 * Builds the contract's offering list: specs are gathered, filtered, given their valid
	 * activation modes, priced under the contract runtime lock, passed to listeners, optionally
	 * cut to enabled offerings and ordered as a tree. activeProductList may be passed in by a
	 * caller that has already loaded it; a productSpecId or activationModeId of 0 or less disables
	 * that filter. Any exception is rethrown wrapped in BGException.
	 */
	private List<ProductOffering> productOfferingList(Integer moduleId, int contractId, int accountId, Date time, boolean availableOnly, boolean customer, List<Product> activeProductList, int productSpecId, int activationModeId)
		throws BGException
	{
		try {
			if (moduleId == null && this.moduleId > 0) {
				moduleId = this.moduleId;
			}

			// A missing contract is rejected; the exception is wrapped by the catch at the end of
			// the method.
			if (contractId <= 0) {
				throw new BGIllegalArgumentException();
			}
			if (time == null) {
				time = new Date();
			}

			// productActivate passes its own active list here so the same list is used for both
			// the offering check and the tie check.
			if (activeProductList == null) {
				activeProductList = activeProductList(contractId, accountId, time);
			}

			// Same spec gathering as the tariff listing: module specs plus module-0 specs for a
			// positive module.
			List<ProductSpec> fullProductSpecList = productService.productSpecList(moduleId, time, time, null, null);

			if (moduleId != null && moduleId > 0) {
				fullProductSpecList.addAll(productService.productSpecList(0, time, time, null, null));
			}

			if (getLogger().isTraceEnabled()) {
				getLogger().trace("fullProductSpecList.size() = {}", fullProductSpecList.size());
				fullProductSpecList.forEach(a -> getLogger().trace("\t" + a));
			}

			// The contract's tariffs on the requested day, plus the parent tree of its personal
			// tariff, form the set each spec's tariffs must meet.
			final Set<Integer> tariffIds = new HashSet<>();
			final LocalDate localDate = TimeUtils.convertDateToLocalDate(time);

			new ContractTariffDao(getConnection())
				.list(contractId, localDate)
				.forEach(a -> tariffIds.add(a.getTariffPlanId()));

			tariffIds.addAll(new PersonalTariffManager(getConnection())
				.getParentTreeTariffIds(contractId, time));

			List<ProductOffering> productOfferingList = new ArrayList<ProductOffering>();
			// Label ids currently on the contract, used by both the label filter and the customer
			// hide filter.
			List<Integer> labelsOnContract = getContractLabelManager().getContractLabelIds(contractId);

			getLogger().trace(String.format(
				"ProductOfferingList. cid=%s, productSpecId=%s, tariffIds=%s, fullProductSpecList size=%s, isCustomer=%s",
				contractId, productSpecId, tariffIds.size(), fullProductSpecList.size(), customer));

			// ищем все подходящие продукты
			for (ProductSpec productSpec : fullProductSpecList) {

				if (getLogger().isTraceEnabled()) {
					getLogger().trace("productSpecId={}; productSpec.getId()={}", productSpecId, productSpec.getId());
				}

				// Unlike the later checks, a spec excluded by the requested id is not added to the
				// list at all.
				if (productSpecId > 0 && productSpec.getId() != productSpecId) {
					continue; // запрос по конкретному продукту
				}

				// Offerings are added before the remaining checks, so a spec that fails them still
				// appears, not enabled, unless availableOnly drops it.
				ProductOffering productOffering = new ProductOffering()
						.setProductSpec(productSpec)
						.setActivationModeList(new ArrayList<>());
				productOfferingList.add(productOffering);

				if (productSpec.getTariffIds().size() > 0
						&& CollectionUtils.intersection(productSpec.getTariffIds(), tariffIds).size() == 0) {
					getLogger().trace("SKIP: \"Не пересекается множество тарифов на договоре с множеством поддерживаемых продуктом тарифов");
					continue; // надо обязательно пересечение множеств
				}

				// The label filter applies only when both the contract and the spec carry labels;
				// the spec then passes when one of its labels is on the contract and the matched
				// id is positive.
				if (Utils.notEmptyCollection(labelsOnContract)
						&& Utils.notEmptyCollection(productSpec.getContractLabels())) {

					boolean allowProductForContract = productSpec
							.getContractLabels()
							.stream()
							.filter(labelId -> labelsOnContract.stream().anyMatch(labelId::equals))
							.findAny()
							.orElse(-1) > 0;

					if (!allowProductForContract) {
						getLogger().trace("SKIP: Не прошел фильтрацию по меткам");
						continue;
					}
				}

				// The hide checks below apply only to customer requests.
				if (customer) {
					if (productSpec.isHideForCustomer()) {
						getLogger().trace(String.format(
							"Скрыто для WEB. productSpecId=%s", productSpec.getId()));

						getLogger().trace("SKIP: пропускаем, если стоит галка \"скрывать в web\"");
						continue;
					}

					// Hide mode 0 hides the spec when any of its hide labels is on the contract.
					// Otherwise the spec is hidden when the contract carries all of its hide labels,
					// so an empty hide list never hides it.
					if (productSpec.getHideForContractGroupsMode() == 0) {

						boolean hideThisProduct = productSpec
								.getHideForContractLabels()
								.stream()
								.filter(labelId -> labelsOnContract.stream().anyMatch(labelId::equals))
								.findAny().orElse(-1) > 0;

						if (hideThisProduct) {
							getLogger().trace("SKIP: Не прошёл фильтр по меткам договора. Режим ИЛИ. labelsOnContract={}", labelsOnContract);

							continue;
						}
					} else {
						// For example, hide labels {2, 4} hide the spec on a contract with labels
						// {2, 4, 9} but not on one with {1, 2}.
						if(Utils.notEmptyCollection(productSpec.getHideForContractLabels()) && labelsOnContract.containsAll(productSpec.getHideForContractLabels())){
							getLogger().trace("SKIP: Не прошёл фильтр по меткам договора. Режим И. labelsOnContract={}", labelsOnContract);

							continue;
						}
					}
				}

				// A spec with no activation modes is left not enabled.
				if (productSpec.getActivationModeList() == null
					|| productSpec.getActivationModeList().size() == 0) {
					getLogger().trace("SKIP: Не задан режим активации для продукта");
					continue;
				}

				// проставляем режимы активации
				for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
					// When a specific mode is requested, every other mode is left out of the
					// offering.
					if (activationModeId > 0 && activationMode.getId() != activationModeId) {

						if (getLogger().isTraceEnabled()) {
							getLogger().trace("Не прошел условие activationModeId > 0 && activationMode.getId() != activationModeId. activationModeId=" + activationModeId + ", activationMode=" + activationMode.getId() );
						}

						continue; // запрос по конкретному режиму активации
					}

					// Only modes whose date range contains the requested time are offered.
					if (TimeUtils.dateInRange(time, activationMode.getDateFrom(), activationMode.getDateTo())) {
						productOffering.getActivationModeList().add(
								new ProductOfferingActivationMode(activationMode, BigDecimal.ZERO));
					}
				}
				// если есть режимы активации, продукт доступен для подключения
				productOffering.setEnable(true);
			}

			// tariffication
			ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime(getConnection(), contractId);
			// Tariffication runs while the contract runtime is locked, and the unlock sits in
			// finally so a failing tariffication still releases it.
			contractRuntime.lock();
			try {
				// получаем стоимость каждого продукта и режима подключения
				TvTarifficationManager tvTarifficationManager = new TvTarifficationManager(context.getSetup(), getConnectionSet(), moduleId);
				tvTarifficationManager.tarifficateOfferings(contractId, accountId, productOfferingList, time);
			} finally {
				contractRuntime.unlock();
			}

			// The contract object is fetched only to put it into the event; it is passed even if
			// getContract returns null.
			Contract contract = getContract(contractId);

			// Unlike the tariff listing, this event carries the contract, its tariffs and its
			// active products, so listeners can decide per contract.
			ProductOfferingListEvent productOfferingListEvent = new ProductOfferingListEvent(moduleId, contractId, accountId, userId, time, contract, tariffIds, activeProductList, availableOnly, productOfferingList);

			// запускаем обработку события
			ProductOfferingListEvent availableListEvent = EventProcessor.getInstance().request(productOfferingListEvent);

			// The list returned by the listeners replaces the local one.
			productOfferingList = availableListEvent.getProductOfferingList();

			if (getLogger().isTraceEnabled()) {
				getLogger().trace("availableOnly = {}; productOfferingList.size() = {}", availableOnly, productOfferingList.size());
			}

			List<ProductOffering> result;
			// оставляем только доступные для подключения
			if (availableOnly) {
				getLogger().trace("availableOnly=true");
				result = new ArrayList<>();
				for (ProductOffering productOffering : productOfferingList) {
					if (productOffering.isEnable()) {
						result.add(productOffering);
					}
				}
			} else {
				result = productOfferingList;
			}

			if (getLogger().isTraceEnabled()) {
				getLogger().trace("Result productOfferingList size={}", productOfferingList.size());
			}

			// Orders the result so that each parent is followed by its children sorted by their
			// sort value. An offering is added at top level only when no other offering in the
			// list has an id equal to its own parent id.
			List<ProductOffering> sortResult = new ArrayList<>();
			// Roots keep the order of the result; an offering whose parent was dropped, for
			// example by availableOnly, becomes a root. For A (id 1, parent 0), B (id 2, parent 1,
			// sort 5) and C (id 3, parent 1, sort 2) with no spec 0 in the list, the order is A,
			// C, B.
			for (ProductOffering offering : result) {
				// The lambda tests whether any element a is the parent of the outer offering.
				if (result.stream().noneMatch(a -> a.getProductSpec().getId() == offering.getProductSpec().getParentId())) {
					// добавляем и ищем детей
					sortResult.add(offering);
					addChildren(offering.getProductSpec().getId(), sortResult, result);
				}
			}
			return sortResult;
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Adds the children of parentId, each followed by its own children.
	 */
	private void addChildren(int parentId, List<ProductOffering> sortResult, List<ProductOffering> result) {
		// Walks the whole result for each parent, so the work grows with the square of the list
		// size.
		List<ProductOffering> adds = new ArrayList<>();
		for (ProductOffering offering : result) {
			if (offering.getProductSpec().getParentId() == parentId) {
				adds.add(offering);
			}
		}
		// Direct children are ordered by ascending sort value; Collections.sort is stable, so
		// equal sort values keep their list order.
		Collections.sort(adds, new Comparator<ProductOffering>() {
			@Override
			public int compare(ProductOffering o1, ProductOffering o2) {
				return o1.getProductSpec().getSort() - o2.getProductSpec().getSort();
			}
		});
		// Each child is added and its own children right after it, giving a depth-first order.
		for (ProductOffering add : adds) {
			sortResult.add(add);
			addChildren(add.getProductSpec().getId(), sortResult, result);
		}
	}

	/**
	 * Tells whether any offering holds a spec equal to the given one under ProductSpec.equals;
	 * productActivate uses it to check availability.
	 */
	private static boolean containsProductSpec(List<ProductOffering> productOfferingList, ProductSpec productSpec) {
		int size = productOfferingList.size();
		for (int i = 0; i < size; i++) {
			if (productSpec.equals(productOfferingList.get(i).getProductSpec())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the products productService lists for the contract and account at the given time,
	 * with the other filter arguments fixed as passed.
	 */
	@Override
	public List<Product> activeProductList(int contractId, int accountId, Date time)
		throws BGException
	{
		return tryReturn(() -> productService.productList(-1, contractId, accountId, true, null, null, time, null, false, false));
	}

	@Override
	@Deprecated
	public int productActivate(final Product product, final boolean customer, final boolean sync)
		throws BGException
	{
		// Delegates with a null time, so the product's own timeFrom or the current moment becomes
		// the activation time.
		return tryReturn(() -> productActivate(product, null, customer, sync));
	}

	/**
	 * Activates a product under the contract runtime lock and returns the id of the product the
	 * order event hands back. Steps: load the spec, choose and round the time, check availability
	 * through the offering list, check the mode and contract, fill in the product, adjust its
	 * period, check ties, store it, then let the event confirm or refuse.
	 */
	@Override
	public int productActivate(final Product product, Date time, final boolean customer, final boolean sync)
		throws BGException
	{
		return tryReturn(() -> {

			// проверка переданных параметров
			if(product == null
				|| product.getContractId() <= 0
				|| product.getProductSpecId() <= 0
				|| product.getActivationModeId() <= 0)
			{
				// Any missing contract, spec or activation mode id is rejected before the lock is
				// taken.
				throw new BGIllegalArgumentException();
			}

			Date localTime = time;
			Product localProduct = product;

			// получение информации о продукте
			ProductSpec productSpec = productService.productSpecGet(localProduct.getProductSpecId());
			// A spec id unknown to productService is rejected with a message.
			if (productSpec == null) {
				throw new BGMessageException("Продукт не найден.");
			}

			// назначаем время
			int contractId = localProduct.getContractId();
			int accountId = localProduct.getAccountId();
			// timeSet means the caller passed a time; timeFromSet means no time was passed but the
			// product carries its own timeFrom. With time null and timeFrom X, X becomes the
			// activation time and the period start is kept, not rounded; with a time passed, that
			// time overwrites timeFrom.
			boolean timeSet = localTime != null;
			boolean timeFromSet = localProduct.getTimeFrom() != null && localTime == null;
			if (timeFromSet) {
				localTime = localProduct.getTimeFrom();
			}
			// With no time from either source the current moment is used; the result goes through
			// TimeUtils.rountToSeconds either way.
			localTime = new Date(TimeUtils.rountToSeconds(localTime == null ? System.currentTimeMillis()
					: localTime.getTime()));

			ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);
			// The lock is released in the finally at the end, so every exception below also
			// unlocks.
			contractRuntime.lock();
			try {

				// Active products at the activation time feed both the offering check and the tie
				// check.
				List<Product> activeProductList = activeProductList(contractId, accountId, localTime);

				//проверяем доступность продукта
				List<ProductOffering> productOffering = productOfferingList(productSpec.getModuleId(), contractId, accountId, localTime, true, customer, activeProductList, productSpec.getId(), localProduct.getActivationModeId());

				// The spec must come out of the offering list with availableOnly true, filtered to
				// this spec and mode; an offering can be enabled with the mode out of range, which
				// is why the mode's dates are checked again below.
				if (!containsProductSpec(productOffering, productSpec)) {
					throw new BGMessageException("Активация данного продукта невозможна.");
				}

				// получение информации о режиме активации
				int productActivationModeId = localProduct.getActivationModeId();
				// The mode is taken from the spec so its period and end settings drive
				// adjustProductPeriod.
				ProductSpecActivationMode activationMode = productSpec.getActivationModeList()
						.stream()
						.filter(a -> a.getId() == productActivationModeId)
						.findFirst()
						.orElse(null);

				if (activationMode == null) {
					throw new BGMessageException("Не найден режим активации с ID "
							+ localProduct.getActivationModeId() + ".");
				}

				// проверяем возможно ли использование данного режима активации в текущий момент
				if (!TimeUtils.dateInRange(localTime, activationMode.getDateFrom(), activationMode.getDateTo())) {
					// The requested mode must be valid at the activation time.
					throw new BGMessageException("Активация продукта с данным режимом запрещена!");
				}

				Contract contract = getContract(contractId);
				// A missing contract stops activation before anything is written.
				if (contract == null) {
					throw new BGMessageException("Договор с ID " + contractId + " не найден!");
				}
				// заполнение данных для активации
				localProduct.setActivationTime(localTime);
				// Device state is -1 for a sync request and 1 otherwise.
				localProduct.setDeviceState(sync ? (short) -1 : (short) 1);
				localProduct.setUserId(userId);
				localProduct.setTimeFrom(localTime);

				// Runs after timeFrom is set, because the period is computed from it.
				adjustProductPeriod(localProduct, activationMode, timeFromSet);

				// проверка зависимостей и несовместимостей с активными продуктами
				Date productTimeTo = localProduct.getTimeTo();
				// timeTo is briefly set to one second after timeFrom so the tie check sees the
				// product only at its start, and the finally restores the value
				// adjustProductPeriod set.
				try {
					localProduct.setTimeTo(new Date(localProduct.getTimeFrom().getTime() + 1000));
					getTieUtils().checkAdd(activeProductList, localProduct, 14);
				} catch (Tied.TieUnresolvedException ex) {
					// The exception becomes an error for a customer, when neither a time nor a
					// timeFrom was given, or when a dependency is missing; an operator giving an
					// explicit time with only incompatibilities goes on with the activation.
					if (customer || (!timeSet && !timeFromSet) || ex.getDependsUnresolved() != null && ex.getDependsUnresolved().size() > 0) {
						processTieException(ex);
					}
				} finally {
					localProduct.setTimeTo(productTimeTo);
				}

				// внесение продукта в БД
				final int id = productService.productUpdate(localProduct);
				// The stored id is set on the product before the event, so listeners see the
				// persisted product.
				localProduct.setId(id);

				// обработка событий
				ProductOrderEvent activateOrderEvent = EventProcessor.getInstance().request(new ProductOrderEvent(
						1, contractId, userId, customer, productSpec, activationMode,
						null, localProduct, sync, true));

				// если отказ обработки события, отменяем активацию продукта
				if (!activateOrderEvent.isProcess()) {
					// A listener that refuses the order turns its message into the error; the
					// product row has already been written at this point.
					throw new BGMessageException(activateOrderEvent.getMessage());
				}

				// The returned id comes from the product the event hands back, which may be a
				// different object than the one stored.
				localProduct = activateOrderEvent.getNewProduct();

				return localProduct.getId();
			} finally {
				// Unlocked in finally so a failed activation never leaves the contract runtime
				// locked.
				contractRuntime.unlock();
			}
		});
	}

	/**
	 * Sets the product's period from the activation mode: mode[0] picks the unit (1 minute, 2
	 * hour, 3 day, 4 week, 5 or anything else month), mode[1] how timeFrom is moved when the
	 * caller gave none, mode[2] how timeTo is built. For a month unit, begin mode 3, amount 1 and
	 * end mode 1, a timeFrom mid-month becomes the start of the next month and timeTo the start of
	 * the month after that minus 1 ms.
	 */
	public void adjustProductPeriod(final Product product, final ProductSpecActivationMode activationMode, final boolean timeFromSet) {
		// [0] - единица периода, [1] - режим начала, [2] - режим окончания
		int[] mode = ProductSpecActivationMode.mode(activationMode.getPeriodMode());
		int modeField = mode[0];
		int modeBegin = mode[1];
		int modeEnd = mode[2];

		int calendarField;
		switch (modeField) {
			case 1:
				calendarField = Calendar.MINUTE;
				break;
			case 2:
				calendarField = Calendar.HOUR_OF_DAY;
				break;
			case 3:
				calendarField = Calendar.DAY_OF_MONTH;
				break;
			case 4:
				calendarField = Calendar.WEEK_OF_YEAR;
				break;
			case 5:
			default:
				calendarField = Calendar.MONTH;
				break;
		}

		// приводим begin/end
		Calendar calendar = TimeUtils.convertDateToCalendar(product.getTimeFrom());

		// A caller-supplied timeFrom is kept as is; otherwise begin mode 2 moves it to the start
		// of the unit, 3 to the start of the next unit, and 4 to the next full hour whatever the
		// unit. Other modes leave it unchanged.
		if (!timeFromSet) {
			if (modeBegin == 2
				|| modeBegin == 3) {
				// timeFrom = STARTof(timeFrom)
				TimeUtils.floor(calendar, calendarField);
				if(modeBegin == 3) {
					// timeFrom = STARTof(timeFrom) + 1 WEEK/MONTH/ ...
					calendar.add(calendarField, 1);
				}
			} else if(modeBegin == 4) {
				// timeFrom = STARTof(timeFrom) + 1 HOUR
				TimeUtils.clear_MIN_MIL_SEC(calendar);
				calendar.add(Calendar.HOUR_OF_DAY, 1);
			}
			product.setTimeFrom(TimeUtils.convertCalendarToDate(calendar));
		}

		// An end already on the product is kept; only an empty end is derived from the mode.
		if (product.getTimeTo() == null) {
			// An amount of zero gives an open-ended product.
			if (activationMode.getPeriodAmount() == 0) {
				product.setTimeTo(null); // timeTo = NULL
			} else {
				// End mode 2 counts the period from the start of the unit holding timeFrom; any
				// other end mode counts it from timeFrom itself, which the calendar still holds.
				if (modeEnd == 2) {
					// timeTo = STARTof(timeFrom) + period.amount MODE_FIELD WEEK/MONTH/ ...
					TimeUtils.floor(calendar, calendarField);
				} // else // timeTo = timeFrom + period.amount MODE_FIELD WEEK/MONTH/ ...
				calendar.add(calendarField, activationMode.getPeriodAmount());
				// Taking away 1 ms makes the end the last instant before the next period, not its
				// first.
				calendar.add(Calendar.MILLISECOND, -1);
				product.setTimeTo(TimeUtils.convertCalendarToDate(calendar));
			}
		} else {
			// A given end is kept but moved to the last millisecond of its second.
			calendar.setTime(product.getTimeTo());
			calendar.set(Calendar.MILLISECOND, 999);
			product.setTimeTo(TimeUtils.convertCalendarToDate(calendar));
		}
	}

	@Override
	@Deprecated
	public void productDeactivate(final int contractId, final int productId, Date time, final boolean customer, final boolean sync)
		throws BGException
	{
		// Delegates with now false, so the activation mode's deactivation rule applies.
		tryCall(() -> productDeactivate(contractId, productId, time, customer, sync, false));
	}

	/**
	 * Deactivates a product under the contract runtime lock by setting its end time: a product
	 * that has not started yet ends at the request time after a dependency check; a running one
	 * ends according to the deactivation mode, or at once when now is set for a non-customer. The
	 * event may refuse or replace the product; the result is stored and a ProductDeactivatedEvent
	 * is published.
	 */
	@Override
	public void productDeactivate(final int contractId, final int productId, Date time, final boolean customer, final boolean sync, boolean now)
		throws BGException
	{
		tryCall(() -> {
			Date localTime = time;
			boolean localNow = now;

			ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);
			contractRuntime.lock();
			try {
				Product product = productService.productGet(contractId, productId);

				// проверка наличия продукта
				if (product == null) {
					throw new BGMessageException("Не найден продукт с ID " + productId + ".");
				}

				// клиент не может отключить продукт немедленно
				if (customer) {
					// The customer case forces now off, so the mode's deactivation rule always
					// applies to customers.
					localNow = false;
				}

				// The unchanged copy goes into the order event next to the changed product.
				Product oldProduct = product.clone();

				// получение информации о продукте
				ProductSpec productSpec = productService.productSpecGet(product.getProductSpecId());
				if (productSpec == null) {
					throw new BGMessageException("Не найдена спецификация продукта с ID " + product.getProductSpecId() + ".");
				}

				// получение информации о режиме активации
				ProductSpecActivationMode activationMode = null;
				// The product's activation mode must still exist on its spec, since it carries the
				// deactivation rule.
				for (ProductSpecActivationMode mode : productSpec.getActivationModeList()) {
					if (mode.getId() == product.getActivationModeId()) {
						activationMode = mode;
						break;
					}
				}

				if (activationMode == null) {
					throw new BGMessageException("Не найден режим активации с ID " + product.getActivationModeId() + ".");
				}

				// The request time defaults to now and is cut to whole seconds before it is
				// compared with anything.
				Calendar calendar = new GregorianCalendar();
				try {
					// determine timeTo
					if(localTime == null) {
						localTime = new Date();
					}
					calendar.setTime(localTime);
					calendar.set(Calendar.MILLISECOND, 0);
					localTime = calendar.getTime();

					// Active products are taken at the request time for the dependency checks.
					List<Product> activeProductList = activeProductList(contractId, product.getAccountId(), localTime);

					// если продукт уже отключался
					if (product.getTimeTo() != null && (customer || !product.getTimeTo().after(localTime))) {
						// A product with an end is refused for customers, and for operators when
						// that end is not after the request time; an operator may only move an end
						// that is still in the future.
						throw new BGMessageException("Невозможно деактивировать уже деактивированный продукт.");
					} else {
						// A product that has not started ends at the request time whatever the
						// mode, and the tie helper checks that no active product depends on it.
						if (product.getTimeFrom().compareTo(localTime) > 0) {
							product.setTimeTo(localTime);
							getTieUtils().checkRemove(activeProductList, product, 14);
						} else {
							Date close = localTime;
							calendar.setTime(close);
							calendar.set(Calendar.MILLISECOND, 0);

							// Mode codes used below: 0 now, 2 next hour, 3 next day, 4 next week,
							// 5 next month, 10 end of the last period; any other code is rejected.
							int deactivationMode = localNow ? 0 : activationMode.getDeactivationMode();

							switch (deactivationMode) {
								case 0: // немедленно
									break;
								case 2: // с начала следующего часа
									TimeUtils.clear_MIN_MIL_SEC(calendar);
									calendar.add(Calendar.HOUR_OF_DAY, 1);
									break;
								case 3: // с начала следующего дня
									TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
									calendar.add(Calendar.DAY_OF_MONTH, 1);
									break;
								case 4: // с начала следующей недели
									TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
									// Moves back to the first day of the current week by the
									// calendar's locale, then forward one week.
									calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
									calendar.add(Calendar.WEEK_OF_YEAR, 1);
									break;
								case 5: // с начала следующего месяца
									TimeUtils.clear_HOUR_MIN_MIL_SEC(calendar);
									calendar.set(Calendar.DAY_OF_MONTH, 1);
									calendar.add(Calendar.MONTH, 1);
									break;
								case 10: // по окончании последнего периода
									// With no periods the end stays at the request time; otherwise
									// the last list element gives the end, taken only when it is
									// later than the request time.
									List<ProductPeriod> productPeriodList = productService.productPeriodList(contractId, productId);
									if (productPeriodList.size() > 0) {
										ProductPeriod lastPeriod = productPeriodList.get(productPeriodList.size() - 1);
										if (lastPeriod.getTimeTo() == null) {
											// An open last period is an error because no end can
											// be taken from it.
											throw new BGException("lastProductPeriod.getTimeTo() == null");
										}
										if (calendar.getTime().compareTo(lastPeriod.getTimeTo()) < 0) {
											calendar.setTime(lastPeriod.getTimeTo());
											calendar.set(Calendar.MILLISECOND, 0);
										}
									}
									break;
								default:
									throw new BGIllegalArgumentException();
							}

							close = TimeUtils.convertCalendarToDate(calendar);

							product.setTimeTo(close);

							// Collects active products whose spec depends on this spec, whose
							// period overlaps the new one and that have no end; any of them blocks
							// deactivation.
							List<ProductSpec> depends = new ArrayList<>();
							for (Product activeProduct : activeProductList) {
								ProductSpec activeProductSpec = getTiedResolver().resolve(activeProduct);
								if (activeProductSpec.getDepends() != null
									&& activeProductSpec.getDepends().contains(product.getProductSpecId())
									&& RangeUtils.intersects(activeProduct.getTimeFrom(), activeProduct.getTimeTo(),
									product.getTimeFrom(), product.getTimeTo())
									&& activeProduct.getTimeTo() == null)
								{
									depends.add(activeProductSpec);
								}
							}

							if (depends.size() > 0) {
								// Same wording as processTieException, with the spec and the
								// dependents shown through their toString.
								throw new BGMessageException(MessageFormat.format("Для подписки на продукт \"{0}\" необходима подписка на {2,choice,1#продукт|1<продукты:} \"{1}\".", productSpec , Utils.toString(depends, "\", \""), depends.size()));
							}
						}
					}
				} catch (Tied.TieUnresolvedException ex) {
					// Only checkRemove in the not-yet-started branch raises this; it is turned
					// into a message error.
					processTieException(ex);
				}

				// The deactivation time is the request time, not the computed end.
				product.setDeactivationTime(localTime);

				// event processing
				ProductOrderEvent deactivateOrderEvent = EventProcessor.getInstance().request(new ProductOrderEvent(
						2, contractId, userId, customer, productSpec, activationMode,
						oldProduct, product, sync, true));

				// A refusing listener stops deactivation before anything is stored.
				if (!deactivateOrderEvent.isProcess()) {
					throw new BGMessageException(deactivateOrderEvent.getMessage());
				}

				// The product the event returns is the one written and announced.
				product = deactivateOrderEvent.getNewProduct();

				// update date in DB
				productService.productUpdate(product);

				// Published only after the update, with the service's own module id.
				EventProcessor.getInstance().publish(
						new ProductDeactivatedEvent(product.getId(), product.getProductSpecId(),
								product.getAccountId(), product.getContractId(), userId, moduleId));
			} finally {
				contractRuntime.unlock();
			}
		});
	}

	/**
	 * Cancels a scheduled deactivation under the contract runtime lock by clearing the product's
	 * end and deactivation time, provided the mode allows it; the order event may refuse it or
	 * replace the product before it is stored.
	 */
	@Override
	public void productReactivate(final int contractId, final int productId, final boolean sync)
		throws BGException
	{
		tryCall(() -> {
			if (contractId <= 0 || productId <= 0) {
				// Non-positive ids are rejected before the lock is taken.
				throw new BGIllegalArgumentException();
			}

			ContractRuntime contractRuntime = ContractRuntimeMap.getInstance().getContractRuntime(getConnectionSet(), contractId);
			contractRuntime.lock();
			try {
				Product product = productService.productGet(contractId, productId);
				// The product must belong to the given contract.
				if (product == null || product.getContractId() != contractId) {
					throw new BGMessageException("Не найден активированный продукт с ID=" + productId + ".");
				}

				ProductSpec productSpec = productService.productSpecGet(product.getProductSpecId());
				if (productSpec == null) {
					throw new BGMessageException("Не найдена спецификация продукта с ID=" + product.getProductSpecId() + ".");
				}

				ProductSpecActivationMode activationMode = null;
				for (ProductSpecActivationMode productSpecActivationMode : productSpec.getActivationModeList()) {
					if (productSpecActivationMode.getId() == product.getActivationModeId()) {
						activationMode = productSpecActivationMode;
						break;
					}
				}

				if (activationMode == null) {
					throw new BGMessageException("Не найден режим активации с ID=" + product.getActivationModeId() + ".");
				}

				// реактивация разрешена только для режима 1 и ещё не наступившей даты отключения
				if (activationMode.getReactivationMode() != 1
						|| product.getTimeTo() == null
						|| !product.getTimeTo().after(new Date())) {
					// A product with no end cannot be reactivated, nor one whose end has already
					// passed.
					throw new BGMessageException("Реактивация данного продукта не возможна!");
				}

				Product oldProduct = product.clone();

				// update product
				product.setDeactivationTime(null);
				// Clearing the end makes the product open-ended again.
				product.setTimeTo(null);

				// event processing
				ProductOrderEvent reactivateOrderEvent = EventProcessor.getInstance().request(new ProductOrderEvent(
						4, contractId, userId, true, productSpec, activationMode,
						oldProduct, product, sync, true));

				// termination if event not processed
				if (!reactivateOrderEvent.isProcess()) {
					throw new BGMessageException(reactivateOrderEvent.getMessage());
				}

				// The event's product is the one stored.
				product = reactivateOrderEvent.getNewProduct();

				// update date in DB
				productService.productUpdate(product);
			} finally {
				contractRuntime.unlock();
			}
		});
	}

	/**
	 * Проверка можно ли активировать продукты на данном договоре в данном модуле.
	 * @param moduleId модуль
	 * @param contractId id договора
	 * @throws BGMessageException если нельзя активировать продукт
	 */
	@Override
	public void isAllowProductActivate(int moduleId, int contractId) throws BGException {
		// Allows activation only for a contract whose status is in the configured active codes:
		// the module setting, read only for a module named tv, takes priority over the kernel
		// setting. A missing contract gives the inactive-status error; no configured codes at all
		// gives a separate error.
		Setup setup = Setup.getSetup();
		Contract contract = getContract(contractId);
		String kernelContractStatusActiveCodes = setup.get("contract.status.active.codes");
		String moduleContractStatusActiveCodes = null;

		if ("tv".equals(ModuleCache.getInstance().getModule(moduleId).getName())) {
			moduleContractStatusActiveCodes = setup.getModuleSetup(moduleId).get(ModuleSetupKeys.CONTRACT_STATUS_ACTIVE_CODES);
		}

		// A null contract skips the status check and falls straight into the refusal below.
		boolean allow = contract != null;

		if(allow) {
			if (moduleContractStatusActiveCodes != null) {
				allow = Utils.toIntegerSet(moduleContractStatusActiveCodes).contains(contract.getStatus());
			} else if (kernelContractStatusActiveCodes != null) {
				allow = Utils.toIntegerSet(kernelContractStatusActiveCodes).contains(contract.getStatus());
			} else {
				throw new BGMessageException("Активация запрещена. В конфигурации модуля или ядра не настроены активные статусы.");
			}
		}

		if (!allow) {
			throw new BGMessageException("Активация запрещена. Договор в \"не активном\" статусе [contractId=" + contractId + "]");
		}
	}

	/**
	 * проверяет корректность даты активации услуги
	 * параметр 'product.activation.maxFutureDays' (по умолчанию '31') устанавливает максимально допустимое количество дней от текущего дня
	 */
	@Override
	public boolean validateActivationTime(Date productActivateDate) {
		ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(moduleId);
		// Accepts a date at most product.activation.maxFutureDays days from now, 31 when unset,
		// using the service's own module setup.
		return TimeUtils.daysDelta(new Date(), productActivateDate) <= moduleSetup.getInt("product.activation.maxFutureDays", 31);
	}
}
