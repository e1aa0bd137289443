/*
 * Keeps cached runtime views of IP resources and categories loaded from the database, and uses
 * them to answer reservation, lookup and counting queries over sets of categories. It also records
 * dynamic occupation and release of addresses and publishes subscription events that update the
 * cached runtimes. Each resource is cached as a future, so concurrent callers share one database
 * load. Category runtimes are built recursively from the category tree, and a flat range set and a
 * category map are built lazily as snapshots. Loads and event-driven updates hold the read lock,
 * while invalidation holds the write lock, so an invalidation cannot interleave with a load in
 * progress.
 */
package ru.seltevo.oss.systems.inventory.resource.server.ip.dynamic;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.modules.inet.server.InetUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.concurrent.FutureResult;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.inet.IpAddressRangeSet2;
import ru.seltevo.common.inet.IpRange;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.util.Matcher;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceReserve;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscribeEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscriptionEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceUnsubscribeEvent;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDynSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;

/**
 * {@link IpCategoryRuntime} менеджер для резервирования и выделения IP адресов
 * выданных при авторизации на оборудовании. 
 */
public class IpResourceRuntimeManager extends BGLogger implements EventListener<Event>
{
	/**
	 * Used to open every connection set this class creates itself; moduleId is passed to each DAO
	 * and event.
	 */
	private final Setup setup;
	private final int moduleId;
	
	/**
	 * Category id to built runtime, filled by both getCategory overloads and emptied per id by
	 * reload; read without taking the lock.
	 */
	private final ConcurrentMap<Integer, IpCategoryRuntime> categoryMap = new ConcurrentHashMap<>();
	/**
	 * A future is placed here before its resource is loaded, so every concurrent caller of
	 * getResource waits on that one load. A future may complete with null when the resource is
	 * missing or its load failed.
	 */
	private final ConcurrentMap<Integer, Future<IpResourceRuntime>> resourceMap = new ConcurrentHashMap<>();
	/**
	 * Keyed by the category ids in the iteration order of the given LinkedHashSet, so the same ids
	 * in a different order get a different manager. It is a plain HashMap, touched only under
	 * writeLock.
	 */
	private final Map<List<Integer>, IpResourceReserveManager> reserveManagerMap = new HashMap<>();
	private final PoolEventPublisher<IpResourceSubscriptionEvent> subscriptionEP;

	/**
	 * A thread that holds the read lock cannot take the write lock, so reload must not be reached
	 * from inside a read-locked section.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();

	/**
	 * Both snapshots are rebuilt on demand and set to null by reload; volatile lets the lock-free
	 * fast paths see a new value.
	 */
	private volatile Map<Integer, IpCategory> ipCategoryMap;
	private volatile IpAddressRangeSet2<IpResourceRange> rangeSet;

	/**
	 * The publisher is created in every mode so that subscribe and unsubscribe can publish. Only
	 * in realtime mode does this instance listen for the events that update and invalidate its
	 * caches.
	 */
	public IpResourceRuntimeManager(final boolean realtime, final Setup setup, final int moduleId) throws BGException
	{
		this.setup = setup;
		this.moduleId = moduleId;

		EventProcessor ep = EventProcessor.getInstance();
		this.subscriptionEP = ep.newPoolEventPublisher(IpResourceSubscriptionEvent.class, moduleId, 500, 2000);

		if(realtime)
		{
			ep.addListener(this, IpResourceSubscriptionEvent.class, moduleId, null);
			ep.addListener(this, IpResourceSubscribeEvent.class, moduleId, null);
			ep.addListener(this, IpResourceUnsubscribeEvent.class, moduleId, null);
			ep.addListener(this, IpResourceModifiedEvent.class, moduleId, null);
		}
	}
	
	/**
	 * The first check avoids the lock once the range set exists. Otherwise all resources of the
	 * module are loaded under the read lock, and the set is built, stored and queried.
	 */
	public boolean contains(final byte[] address, final Matcher<IpResourceRange> matcher)
	{
		IpAddressRangeSet2<IpResourceRange> rangeSet = this.rangeSet;
		if(rangeSet != null) return rangeSet.contains(address, matcher);

		this.readLock.lock();
		try
		{
			rangeSet = this.rangeSet;
			if(rangeSet != null) return rangeSet.contains(address, matcher);

			try(ConnectionSet connectionSet = ConnectionSet.newInstance(this.setup, true))
			{
				Calendar utilCalendar = new GregorianCalendar();
				rangeSet = IpAddressRangeSet2.newInstance(IpResourceRange.class, 1);
				rangeSet.addAll(new IpResourceDao(connectionSet.getConnection(), this.moduleId).list().stream()
					.map(resource -> new IpResourceRange(resource, utilCalendar)).toList());

				this.rangeSet = rangeSet;
				return rangeSet.contains(address, matcher);
			}
			catch(Exception ex)
			{
				error(ex);
				// On a load failure the address is reported as contained, and rangeSet stays null,
				// so the next call tries to load again.
				return true;
			}
		}
		finally
		{
			this.readLock.unlock();
		}
	}
	
	/**
	 * Opens and closes its own connection set if this call turns out to be the one doing the load.
	 */
	public IpResourceRuntime getResource(final Integer id) throws BGException
	{
		return getResource(null, id);
	}
	
	/**
	 * Works in three steps: look up the future under the read lock; if there is none, install a
	 * new one under the write lock; and, if this call's future won, load and complete it under the
	 * read lock. Waiters block for at most 3 minutes, and a timeout or failure comes back wrapped
	 * in BGException.
	 */
	private IpResourceRuntime getResource(final ConnectionSet connectionSetExternal, final Integer id) throws BGException
	{
		Future<IpResourceRuntime> result;
		this.readLock.lock();
		try
		{
			result = this.resourceMap.get(id);
		}
		catch(Exception ex)
		{
			throw new BGException(ex);
		}
		finally
		{
			this.readLock.unlock();
		}
		// The future is waited on whether it is already complete or still loading in another
		// thread.
		if(result != null)
		{
			try
			{
				return result.get(3, TimeUnit.MINUTES);
			}
			catch(Exception e)
			{
				throw new BGException(e);
			}
		}
		
		FutureResult<IpResourceRuntime> newResult = new FutureResult<>();
		this.writeLock.lock();
		try
		{
			// Only the thread whose future goes into the map becomes the loader; a thread that
			// loses the race gets the winner's future and waits on it.
			result = this.resourceMap.putIfAbsent(id, newResult);
			if(result == null) result = newResult;
		}
		catch(Exception ex)
		{
			throw new BGException(ex);
		}
		finally
		{
			this.writeLock.unlock();
		}
		if(result != newResult)
		{
			try
			{
				return result.get(3, TimeUnit.MINUTES);
			}
			catch(Exception e)
			{
				throw new BGException(e);
			}
		}
		
		// Holding the read lock for the whole load makes reload, which needs the write lock, wait
		// until the future is completed.
		this.readLock.lock();
		try
		{
			ConnectionSet connectionSet;
			try
			{
				// An external connection set comes from loadCategory and is left open for the
				// caller; one opened here is closed in the finally below.
				connectionSet = (connectionSetExternal != null ? connectionSetExternal : ConnectionSet.newInstance(this.setup, true));
			}
			catch(Exception ex)
			{
				// Waiters wake with null, and the entry is dropped so that later calls load again.
				this.resourceMap.remove(id, newResult);
				newResult.set(null);
				throw ex;
			}
			try
			{
				IpResourceRuntime newRuntime = null;
				Connection con = connectionSet.getConnection();
				try
				{
					// A missing resource completes the future with null. The entry stays, so later
					// calls get null without touching the database until reload removes it.
					IpResource resource = new IpResourceDao(con, this.moduleId).get(id);
					if(resource != null)
					{
						// The runtime joins the resource with its dynamic subscriptions and with
						// its subscriptions as of the current moment.
						newRuntime = new IpResourceRuntime(
							resource,
							new IpResourceDynSubscriptionDao(con, this.moduleId).listRuntime(id),
							new IpResourceSubscriptionDao(con, this.moduleId).listRuntime(id, new Date(), null));
					}
					else
					{
						getLogger().error("IpResource not found with id=" + id);
					}
				}
				finally
				{
					// Completing in finally releases the waiters even if a DAO throws; they then
					// see null while the exception reaches this caller.
					newResult.set(newRuntime);
				}
			}
			finally
			{
				if(connectionSet != connectionSetExternal) connectionSet.close();
			}
			
			// result is newResult here and has already been completed, so this get does not block.
			return result.get();
		}
		catch(Exception ex)
		{
			throw new BGException(ex);
		}
		finally
		{
			this.readLock.unlock();
		}
	}

	/**
	 * Возвращает каталог
	 */
	private IpCategoryRuntime getCategory(Integer id) throws Exception
	{
		// Opens its own connection set and commits after caching. If two threads load the same id
		// at once, putIfAbsent keeps the first runtime and the second one is discarded. Returns
		// null for an id that is absent from the category tree.
		IpCategoryRuntime result = this.categoryMap.get(id);
		if(getLogger().isDebugEnabled())
			getLogger().debug("IpCategoryRuntime (from categoryMap): " + result + "; id => " + id);
		if(result == null)
		{
			try(ConnectionSet connectionSet = ConnectionSet.newInstance(this.setup, true))
			{
				final IpCategoryRuntime newResult = loadCategory(connectionSet, id);
				if(getLogger().isDebugEnabled())
					getLogger().debug("IpCategoryRuntime (from database): " + newResult + "; id => " + id);
				if(newResult == null) return null;

				result = categoryMap.putIfAbsent(id, newResult);
				if(result == null) result = newResult;
				connectionSet.commit();
			}
		}

		return result;
	}
	
	/**
	 * Возвращает каталог
	 */
	private IpCategoryRuntime getCategory(ConnectionSet connectionSet, Integer id) throws Exception
	{
		// Same as the other overload but on the caller's connection set; loadCategory uses it for
		// child categories.
		IpCategoryRuntime result = this.categoryMap.get(id);
		if(result == null)
		{
			final IpCategoryRuntime newResult = loadCategory(connectionSet, id);
			if(newResult == null) return null;

			result = categoryMap.putIfAbsent(id, newResult);
			if(result == null) result = newResult;
			connectionSet.commit();
		}

		return result;
	}

	/**
	 * Builds the category tree once: all categories of the module are hung under a synthetic root
	 * with id 0, then indexed by id. Concurrent first callers may each build it, and the last
	 * write to the field stays.
	 */
	private Map<Integer, IpCategory> getIpCategoryRoot() throws Exception
	{
		Map<Integer, IpCategory> result = this.ipCategoryMap;
		if(result != null) return result;

		try (ConnectionSet connectionSet = ConnectionSet.newInstance(this.setup, true))
		{
			List<IpCategory> ipCategoryList = new IpCategoryDao(connectionSet.getConnection(), this.moduleId).list();

			IpCategory root = new IpCategory();
			root.setId(0);
			root.setTitle("Категории IP ресурсов");
			TreeUtils.tree(ipCategoryList, root);

			result = Id.newMap(ipCategoryList);
		}

		this.ipCategoryMap = result;
		return result;
	}

	/**
	 * Формирует IpCategoryRuntime по данным базы
	 * В результате также попадают IpCategoryRuntime для всех вложенных каталогов
	 */
	private IpCategoryRuntime loadCategory(ConnectionSet connectionSet, int id) throws Exception
	{
		// Depth-first: every child is resolved through getCategory, which caches it in
		// categoryMap, before this category's own resources are loaded. For example, category 5
		// with children 7 and 8 caches 7 and 8 first, then returns a runtime for 5 holding both of
		// them and 5's own resources.
		IpCategory category = getIpCategoryRoot().get(id);

		if(getLogger().isDebugEnabled())
			getLogger().debug("loadCategory(...): category = " + category);
		if(category == null) return null;

		// получаем вложенные каталоги
		List<IpCategoryRuntime> children = new ArrayList<>();
		if(category.getChildren() != null)
		{

			for(IpCategory child : category.getChildren())
			{
				IpCategoryRuntime childCategory = getCategory(connectionSet, Integer.valueOf(child.getId()));
				if(childCategory != null)
					children.add(childCategory);
			}
		}

		if(getLogger().isDebugEnabled())
			getLogger().debug("loadCategory(...): children = " + children + "; size = " + children.size());

		List<IpResource> resourceList = null;
		// Only resources placed directly in this category; resources of nested categories reach it
		// through the children.
		resourceList = new IpResourceDao(connectionSet.getConnection(), this.moduleId).list(id);

		// получаем ресурсы
		List<IpResourceRuntime> resources = new ArrayList<>();
		for(IpResource res : resourceList)
		{
			IpResourceRuntime resource = getResource(connectionSet, res.getId());
			// Resources whose runtime came back null are left out of the category.
			if(resource != null)
			{
				resources.add(resource);
			}
		}

		if(getLogger().isDebugEnabled())
			getLogger().debug("loadCategory(...): resources = " + resources + "; size = " + resources.size());

		return new IpCategoryRuntime( id,
				children.toArray(new IpCategoryRuntime[children.size()]),
				resources.toArray(new IpResourceRuntime[resources.size()]) );
	}

	/**
	 * Метод резервирования
	 * @param list список, в который добавляются резервы
	 * @param categories список категорий
	 * @param millis момент времени
	 * @param timeout время резервирования адреса
	 * @param max максимальное количество адресов
	 * @throws Exception исключение
	 */
	public int reserve(List<IpResourceReserve> list, Set<Integer> categories, final long millis, long timeout, int max) throws Exception
	{
		// Categories are tried in the set's iteration order, and the value each category returns
		// becomes the limit passed to the next one. For example, if the first category returns 6
		// from a limit of 10, the second is asked with 6. As soon as a category returns 0 or less,
		// that value is returned without trying further categories.
		for(Integer id : categories)
		{
			IpCategoryRuntime category = getCategory(id);

			if(category != null)
			{
				max = category.reserve(list, millis, timeout, max);
				if(max <= 0) return max;
			}
		}
		return max;
	}
	
	/**
	 * Зарезервировать IP определенное время, вернет null если нет свободных адресов 
	 */
	public IpResourceReserve reserve(Set<Integer> categories, long timeout) throws Exception
	{
		// The first category, in iteration order, that yields a reserve decides the result; ids
		// with no category are skipped.
		for(Integer id : categories)
		{
			IpCategoryRuntime category = getCategory(id);

			if(category != null)
			{
				IpResourceReserve result = category.reserve(timeout);
				if(result != null)
				{
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Возвращает IpResource id по адресу или -1 если адрес не содержится ни в одной из категорий
	 * @param categoryIds каталоги
	 * @param address адрес
	 * @param millis момент времени
	 * @throws Exception
	 */
	public int getIpResourceId(final Set<Integer> categoryIds, byte[] address, long millis) throws Exception
	{
		// Only a positive id counts as a match, so a category returning 0 is treated like one that
		// does not contain the address.
		for(Integer id : categoryIds)
		{
			IpCategoryRuntime category = getCategory(id);

			if(category != null)
			{
				int result = category.getIpResourceId(address, millis);
				if(result > 0)
				{
					return result;
				}
			}
		}

		return -1;
	}
	
	/**
	 * Выделить IP адрес под подключение
	 */
	public void subscribe(Connection con, int contractId, String contractTitle, int ipResourceId, byte[] address, Date timeFrom, long connectionId) throws BGException
	{
		if(getLogger().isDebugEnabled())
		{
			getLogger().debug("Subscribing {} to contractId={}", IpAddress.toString(address), contractId);
		}

		try
		{
			// The occupation is written through the caller's connection. Publishing after commit
			// means the cached runtimes change only if that transaction commits. Type 1 is handled
			// as occupation in notify, and -1 is passed as the subscriber type.
			long subscriptionId = new IpResourceDynSubscriptionDao(con, this.moduleId).occupie( ipResourceId, connectionId, address, timeFrom, -1, contractId, contractTitle);
			this.subscriptionEP.publishAfterCommit( new IpResourceSubscriptionEvent(
				(short) 1, this.moduleId, -1, contractId, contractTitle, ipResourceId,
				subscriptionId, address, null, timeFrom, null, true));
		}
		catch(Exception ex)
		{
			throw new BGException(ex);
		}
	}

	/**
	 * Освободить IP адрес от подключения
	 */
	public void unsubscribe(Connection con, int contractId, final int ipResourceId, byte[] address, Date timeTo, long connectionId) throws BGException
	{
		if(getLogger().isDebugEnabled())
		{
			getLogger().debug("Unsubscribing {} from contractId={}", IpAddress.toString(address), contractId);
		}

		// Type 2 is handled as release in notify. As in subscribe, the event goes out only after
		// the caller's transaction commits.
		long subscriptionId = new IpResourceDynSubscriptionDao(con, this.moduleId).free( ipResourceId, connectionId, address, timeTo, -1, contractId);
		this.subscriptionEP.publishAfterCommit( new IpResourceSubscriptionEvent(
			(short) 2, this.moduleId, -1, contractId, null, ipResourceId,
			subscriptionId, address, null, null, timeTo, true));
	}

	@Override
	public void notify(Event e, EventListenerContext ctx) throws Exception
	{
		// Subscribe and unsubscribe events write to the database on the listener's connection and
		// publish a subscription event. Subscription events update cached runtimes, and modified
		// events invalidate caches.
		if(e instanceof IpResourceSubscribeEvent)
		{
			IpResourceSubscribeEvent subscribeEvent = (IpResourceSubscribeEvent) e;

			byte[] address = subscribeEvent.getAddress();
			// The resource is resolved from the event's categories at the moment the subscription
			// starts.
			int ipResourceId = getIpResourceId(subscribeEvent.getCategorieIds(), address, subscribeEvent.getTimeFrom().getTime());
			if(ipResourceId > 0)
			{
				long subscriptionId = new IpResourceDynSubscriptionDao(ctx.getConnection(), this.moduleId).occupie(
					ipResourceId, subscribeEvent.getConnectionId(), address, subscribeEvent.getTimeFrom(),
					subscribeEvent.getSubscriberType(), subscribeEvent.getContractId(), subscribeEvent.getSubscriberTitle());
				this.subscriptionEP.publish( new IpResourceSubscriptionEvent(
					(short) 1, this.moduleId, subscribeEvent.getSubscriberType(),
					subscribeEvent.getContractId(), subscribeEvent.getSubscriberTitle(), ipResourceId,
					subscriptionId, address, null, subscribeEvent.getTimeFrom(), null, true));
			}
			else
			{
				// An address that no category resolves is only logged; nothing is written or
				// published.
				getLogger().error("IpResource not found with categories=" + subscribeEvent.getCategorieIds() + " and ip=" + new IpAddress(address));
			}
		}
		else if(e instanceof IpResourceUnsubscribeEvent)
		{
			IpResourceUnsubscribeEvent unsubscribeEvent = (IpResourceUnsubscribeEvent) e;

			byte[] address = unsubscribeEvent.getAddress();
			long subscriptionId = new IpResourceDynSubscriptionDao(ctx.getConnection(), this.moduleId).free(
				unsubscribeEvent.getIpResourceId(), unsubscribeEvent.getConnectionId(), address, unsubscribeEvent.getTimeTo(),
				unsubscribeEvent.getSubscriberType(), unsubscribeEvent.getContractId());
			this.subscriptionEP.publish( new IpResourceSubscriptionEvent(
				(short) 2, this.moduleId, unsubscribeEvent.getSubscriberType(),
				unsubscribeEvent.getContractId(), null, unsubscribeEvent.getIpResourceId(),
				subscriptionId, address, null, null, unsubscribeEvent.getTimeTo(), true));
		}

		else if(e instanceof IpResourceSubscriptionEvent)
		{
			IpResourceSubscriptionEvent subscriptionEvent = (IpResourceSubscriptionEvent) e;

			// Type 1 occupies and type 2 frees; any other type is ignored.
			switch(subscriptionEvent.getType())
			{
				case 1:
				{
					this.readLock.lock();
					try
					{
						// Only resources already in the cache are changed. One that is not loaded
						// gets the change from the database on its next load. The get without a
						// timeout waits for a load still in flight.
						Map<Integer, Future<IpResourceRuntime>> map = this.resourceMap;
						Future<IpResourceRuntime> future = map.get(subscriptionEvent.getIpResourceId());
						
						if(future != null)
						{
							IpResourceRuntime resource = future.get();
							if(resource != null)
							{
								resource.occipie( subscriptionEvent.getSubscriptionId(),
									subscriptionEvent.getAddressFrom(), subscriptionEvent.getAddressTo(), subscriptionEvent.isDynamic());
							}
						}
					}
					catch(Exception ex)
					{
						throw new BGException(ex);
					}
					finally
					{
						this.readLock.unlock();
					}

					break;
				}
				case 2:
				{
					this.readLock.lock();
					try
					{
						Map<Integer, Future<IpResourceRuntime>> map = this.resourceMap;
						Future<IpResourceRuntime> future = map.get(subscriptionEvent.getIpResourceId());
						
						if(future != null)
						{
							IpResourceRuntime resource = future.get();
							if(resource != null)
							{
								resource.free( subscriptionEvent.getSubscriptionId(),
									subscriptionEvent.getAddressFrom(), subscriptionEvent.getAddressTo(), subscriptionEvent.isDynamic());
							}
						}
					}
					catch(Exception ex)
					{
						throw new BGException(ex);
					}
					finally
					{
						this.readLock.unlock();
					}

					break;
				}
			}
		}
		else if(e instanceof IpResourceModifiedEvent)
		{
			// Invalidates the cached entries for the event's category and resource.
			reload(((IpResourceModifiedEvent) e).getIpResourceCategoryId(), ((IpResourceModifiedEvent) e).getIpResourceId());
		}
	}
	
	/**
	 * Drops the category and resource entries and both snapshots, so the next access rebuilds them
	 * from the database. The write lock waits for loads that hold the read lock; it is reentrant,
	 * so the batch reload below can call this while already holding it.
	 */
	private void reload(final int categoryId, final int ipResourceId)
	{
		writeLock.lock();
		try
		{
			this.categoryMap.remove(categoryId);
			this.resourceMap.remove(ipResourceId);
			this.rangeSet = null;
			this.ipCategoryMap = null;
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Only a completed future with a non-null runtime is invalidated; a load still in flight is
	 * left alone.
	 */
	public void reloadResource(final int ipResourceId)
	{
		Future<IpResourceRuntime> future = this.resourceMap.get(ipResourceId);
		if(future != null && future.isDone())
		{
			try
			{
				IpResourceRuntime resource = future.get();
				if(resource != null)
				{
					reload(resource.categoryId, ipResourceId);
				}
			}
			catch(Exception ex)
			{
				error(ex);
			}
		}
	}
	
	/**
	 * Runs on a new thread so the caller does not wait. It collects the completed, non-null
	 * runtimes whose category is in the given set, then invalidates each one under a single write
	 * lock.
	 */
	public void reload(final LinkedHashSet<Integer> ipResourceCategoryIds)
	{
		new Thread("ip-resource-reload")
		{
			public void run()
			{
				Set<IpResourceRuntime> set = IpResourceRuntimeManager.this.resourceMap.values().stream()
						.filter(future -> future.isDone())
						.map(future ->
						{
							try
							{
								return future.get();
							}
							catch(InterruptedException|ExecutionException ex)
							{
								error(ex);
								return null;
							}
						})
						.filter(resource -> resource != null && ipResourceCategoryIds.contains(resource.categoryId))
						.collect(Collectors.toSet());
				
				IpResourceRuntimeManager.this.writeLock.lock();
				try
				{
					for(IpResourceRuntime r : set)
					{
						reload(r.categoryId, r.id);
					}
				}
				finally
				{
					IpResourceRuntimeManager.this.writeLock.unlock();
				}
			}
		}.start();
	}

	/**
	 * Factory hook used by getReserveManager when no manager exists yet for a category list.
	 */
	protected IpResourceReserveManager newReserveManager(LinkedHashSet<Integer> categories)
	{
		return new IpResourceReserveManager(this.setup, this.moduleId, categories, this);
	}

	public IpResourceReserveManager getReserveManager(LinkedHashSet<Integer> categories, String name)
	{
		return getReserveManager(categories, name, new IpResourceReserveManager.IpResourceReserveManagerConfig());
	}
	
	/**
	 * Callers passing the same ordered ids share one manager. Each call adds its name and replaces
	 * the manager's config with the one given.
	 */
	public IpResourceReserveManager getReserveManager(LinkedHashSet<Integer> categories, String name, IpResourceReserveManager.IpResourceReserveManagerConfig config)
	{
		this.writeLock.lock();
		try
		{
			List<Integer> list = new ArrayList<>(categories);
			IpResourceReserveManager result = reserveManagerMap.get(list);
			if(result == null)
			{
				reserveManagerMap.put(list, result = newReserveManager(categories));
			}
			
			result.names.add(name);
			result.setConfig(config);
			
			return result;
		}
		finally
		{
			this.writeLock.unlock();
		}
	}

	/**
	 * Long.MIN_VALUE from any category is returned as the whole result and stops the summing. For
	 * example, sizes 256 then MIN_VALUE give MIN_VALUE, not their sum.
	 */
	public long getSize(Set<Integer> categories) throws Exception
	{
		long result = 0;
		getLogger().debug("getSize(...): categories => {}", categories);

		for(Integer id : categories)
		{
			IpCategoryRuntime category = getCategory(id);
			getLogger().debug("getSize(...): category => {}", category);

			if(category != null)
			{
				long size = category.getSize();
				getLogger().debug("getSize(...): category.getSize() => {}", size);
				if(size != Long.MIN_VALUE)
				{
					result += size;
				}
				else
				{
					result = Long.MIN_VALUE;
					break;
				}
			}
		}

		return result;
	}

	public long getOccupiedCount(Set<Integer> categories) throws Exception
	{
		long result = 0;

		for(Integer id : categories)
		{
			IpCategoryRuntime category = getCategory(id);

			if(category != null)
			{
				result += category.getOccupiedCount();
			}
		}

		return result;
	}

	public long getReservedCount(Set<Integer> categories) throws Exception
	{
		long result = 0;

		for(Integer id : categories)
		{
			IpCategoryRuntime category = getCategory(id);
			if(category != null)
			{
				result += category.getReservedCount();
			}
		}

		return result;
	}
	
	/**
	 * Adds both counts of each category found; unknown ids add nothing.
	 */
	public long getOccupiedAndReservedCount(Set<Integer> categories) throws Exception
	{
		long result = 0;

		for(Integer id : categories)
		{
			IpCategoryRuntime category = getCategory(id);
			if(category != null)
			{
				result += category.getOccupiedCount() + category.getReservedCount();
			}
		}

		return result;
	}
	
	/**
	 * The managers are copied under the lock and paused outside it, so pausing does not hold up
	 * other users of the lock.
	 */
	public void initPools(final ParameterMap config)
	{
		this.writeLock.lock();
		List<IpResourceReserveManager> list;
		try
		{
			list = new ArrayList<>(reserveManagerMap.values());
		}
		finally
		{
			this.writeLock.unlock();
		}
		
		for(IpResourceReserveManager reserveManager : list)
		{
			reserveManager.pauseBatchReserve();
		}
	}

	/**
	 * Copies the managers under the lock and builds one line per manager outside it.
	 */
	public String status()
	{
		StringBuilder sb = new StringBuilder();
		List<IpResourceReserveManager> list;

		this.writeLock.lock();
		try
		{
			list = new ArrayList<>(this.reserveManagerMap.values());
		}
		finally
		{
			this.writeLock.unlock();
		}
		
		try
		{
			int i = 0;
			for(IpResourceReserveManager reserveManager : list)
			{
				// The listing is capped at this count, and the remaining pools are summed up in a
				// single line.
				if(i++ > 50)
				{
					sb.append("Skip next pools: " + (list.size() - 50) + "\n");
					break;
				}
				sb.append("IP pool [" + Utils.toString(reserveManager.names) + "] ")
					.append("ipCategoryIds: " + reserveManager.getIpResourceCategoryIds() + ", ")
					.append("size: " + reserveManager.getSize() + ", ")
					.append("occupied: " + reserveManager.getOccupiedCount() + ", ")
					.append("reserved: " + reserveManager.getReservedCount() + ", ")
					.append("localReserved: " + reserveManager.getLocalReservedCount() + ", ")
					.append("fetchSize: " + reserveManager.getFetchSize())
					.append('\n');
			}

			// Removes the trailing newline of the last line.
			if(sb.length() > 0)
			{
				sb.setLength(sb.length() - 1);
			}
		}
		catch(Exception ex)
		{
			// An exception from a manager ends the listing; whatever text was built up to that
			// point is still returned.
			error(ex);
		}

		return sb.toString();
	}

	/**
	 * Returns the live map itself, so changes made through it affect this manager's cache.
	 */
	ConcurrentMap<Integer, IpCategoryRuntime> getLoadedCategoryMap()
	{
		return this.categoryMap;
	}
	
	/**
	 * An address range that also carries the resource's validity period in milliseconds, converted
	 * by InetUtils from the resource's dates.
	 */
	public static final class IpResourceRange extends IpRange
	{
		public final long dateFrom;
		public final long dateTo;
	
		public IpResourceRange(IpResource resource, Calendar utilCalendar)
		{
			super(resource.getAddressFrom(), resource.getAddressTo());
			this.dateFrom = InetUtils.dateFrom(resource.getDateFrom(), utilCalendar);
			this.dateTo = InetUtils.dateTo(resource.getDateTo(), utilCalendar);
		}
	}
}
