/*
 * Keeps an inventory of VLAN and IP address resources: categories, resources with address or VLAN
 * bounds and validity dates, and subscriptions that bind a subscriber to a VLAN or an IP range.
 * Public methods pass their work to DAOs built from getConnection() and moduleId; most run inside
 * tryReturn or tryCall inherited from AbstractService. Saving a resource first checks that it does
 * not overlap another resource in its category. Deleting a resource, or changing its bounds or
 * dates, is refused while subscriptions exist. Subscribing or unsubscribing an IP writes both a
 * subscription record and a "real" record measured from today, then hands an
 * IpResourceSubscriptionEvent to publishAfterCommit.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.util.RangedIntegerSet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceNet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceRange;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscriptionReal;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceModifiedEvent;
import ru.seltevo.oss.systems.inventory.resource.common.event.IpResourceSubscriptionEvent;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionRealDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanCategoryDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanResourceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.VlanResourceSubscriptionDao;

/**
 * Сервис ресурсов
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService")
public class ResourceServiceImpl extends AbstractService implements ResourceService {
	
    /**
     * Category and resource DAOs start as null and are built on first use by the get...Dao helpers
     * below. The three subscription DAOs are built in init and are read directly from their
     * fields.
     */
    private IpCategoryDao ipCategoryDao = null;
    private IpResourceDao ipResourceDao = null;
    private VlanResourceDao vlanResourceDao = null;
    private VlanCategoryDao vlanCategoryDao = null;
    private IpResourceSubscriptionDao ipResourceSubscriptionDao = null;
    private VlanResourceSubscriptionDao vlanResourceSubscriptionDao = null;
    private IpResourceSubscriptionRealDao ipResourceSubscriptionRealDao = null;

    /**
     * Runs after construction, once getConnection() and moduleId are usable. Until it has run, the
     * three subscription fields stay null, and any method that uses them directly needs it to have
     * run.
     */
    @PostConstruct
    protected void init() {
        vlanResourceSubscriptionDao = new VlanResourceSubscriptionDao(getConnection(), moduleId);
        ipResourceSubscriptionDao = new IpResourceSubscriptionDao(getConnection(), moduleId);
        ipResourceSubscriptionRealDao = new IpResourceSubscriptionRealDao(getConnection(), moduleId);
    }
    
    private VlanResourceDao getVlanResourceDao() {
        // The orElseGet lambda assigns the field as it builds the DAO, so each instance builds one
        // VlanResourceDao and reuses it afterwards; the three getters below work the same way.
        return Optional.ofNullable(vlanResourceDao).orElseGet(() -> vlanResourceDao = new VlanResourceDao(getConnection(), moduleId));
    }
    
    private IpCategoryDao getIpCategoryDao() {
        return Optional.ofNullable(ipCategoryDao).orElseGet(() -> ipCategoryDao = new IpCategoryDao(getConnection(), moduleId));
    }

    private IpResourceDao getIpResourceDao() {
        return Optional.ofNullable(ipResourceDao).orElseGet(() -> ipResourceDao = new IpResourceDao(getConnection(), moduleId));
    }

    private VlanCategoryDao getVlanCategoryDao() {
        return Optional.ofNullable(vlanCategoryDao).orElseGet(() -> vlanCategoryDao = new VlanCategoryDao(getConnection(), moduleId));
    }

    public List<VlanResource> vlanResourceList(int categoryId) throws BGException {
        return tryReturn(() -> {
            // A categoryId of zero or less lists resources of every category; a positive id lists
            // only that category.
            return categoryId>0
                ? getVlanResourceDao().list(categoryId)
                : getVlanResourceDao().list();
        });
    }

    public VlanResource vlanResourceGet(int id) throws BGException {
        return tryReturn(() -> getVlanResourceDao().get(id));
    }

    public void vlanResourceDelete(int id) throws BGException {
        tryCall(() -> {
            // Both date arguments are null. Any subscription the DAO returns for this resource id
            // blocks the delete with a user-facing message.
            final List<VlanResourceSubscription> list = vlanResourceSubscriptionDao.list(id, null, null);
            if(list.size()>0) {
                throw new BGMessageException("Нельзя удалить этот ресурс, так на него есть подсписчики ");
            }
            getVlanResourceDao().delete(id);
        });
    }

    public int vlanResourceUpdate(VlanResource resource) throws BGException {
        return tryReturn(() -> {
            // Each resource in the same category is compared, except the one whose id matches. Two
            // resources are disjoint when their VLAN bounds do not meet or their periods do not
            // meet; a null date never separates them. Example: existing 100–199, new 200–300: 199
            // < 200, so the save passes. New 150–250 with null dates: no test holds, so it is
            // rejected.
            final List<VlanResource> list = getVlanResourceDao().list(resource.getCategoryId());
            for( VlanResource r: list) {
                if(!(r.getId()==resource.getId() ||
                        (r.getVlanFrom()>resource.getVlanTo() || r.getVlanTo()<resource.getVlanFrom() ||
                         (r.getDateFrom()!=null && resource.getDateTo()!=null && r.getDateFrom().compareTo(resource.getDateTo())>0) ||
                         (r.getDateTo()!=null && resource.getDateFrom()!=null && r.getDateTo().compareTo(resource.getDateFrom())<0)))) {
                    throw new BGMessageException("Этот диапазон пересекается с другим диапазоном в данной категории!");
                }
            }

            // Only existing resources (id > 0) get the subscriber check; a new resource skips it.
            if(resource.getId()>0) {
                // The XOR on null-ness treats a date changing between null and set as a change.
                // compareTo is reached only when the old date is non-null, and by then the XOR has
                // already shown that the new date is non-null too.
                final VlanResource oldRes = getVlanResourceDao().get(resource.getId());
                // если хоть что-то из дат или границ диапазона изменилось, то проверяем подключения
                if( (oldRes.getDateFrom()==null ^ resource.getDateFrom()==null) || (oldRes.getDateFrom()!=null && oldRes.getDateFrom().compareTo(resource.getDateFrom())!=0)
                || (oldRes.getDateTo()==null ^ resource.getDateTo()==null) || (oldRes.getDateTo()!=null && oldRes.getDateTo().compareTo(resource.getDateTo())!=0)
                || oldRes.getVlanFrom()!=resource.getVlanFrom() || oldRes.getVlanTo()!=resource.getVlanTo()) {
                    final List<VlanResourceSubscription> subList = vlanResourceSubscriptionDao.list(resource.getId(), null, null);
                    if(subList.size()>0) {
                        throw new BGMessageException("Нельзя Изменить этот ресурс, так как на него есть подсписчики ");
                    }
                }
            }

            // The returned id is read after update, so any id the DAO writes into the bean reaches
            // the caller.
            getVlanResourceDao().update(resource);
            return resource.getId();
        });
    }

    public Integer freeVlan(Set<Integer> vlanResourceCategoryIds, Date dateFrom, Date dateTo) throws BGException {
        return tryReturn(() -> {
            Integer vlan = null;
            // A module setting vlan.resource.reverse above 0 makes each range be searched from its
            // last position; without the setting the value is 0 and the search runs forward.
            boolean reverse = getModuleSetup().getInt("vlan.resource.reverse", 0) > 0;
            // Resources are tried in the order the DAO returns them, and the first one that yields
            // a VLAN wins. For each one, subscribed holds the VLANs taken in the period. The set
            // is built from the single pair [vlanFrom, vlanTo] and searched from position 0, or
            // from size()-1 when reversed. A null result moves on to the next resource.
            for(VlanResource resource : getVlanResourceDao().list(vlanResourceCategoryIds, dateFrom, dateTo)) {
                final Set<Integer> subscribed = vlanResourceSubscriptionDao.subscribedVlans(resource.getId(), dateFrom, dateTo);
                final RangedIntegerSet intSet = new RangedIntegerSet(new int[]{resource.getVlanFrom(), resource.getVlanTo()});
                vlan = reverse ? intSet.nextReverse(intSet.size()-1, subscribed) : intSet.next(0, subscribed);
                if(vlan!=null) {
                    break;
                }
            }
            
            // Both an empty resource list and fully used resources end here, so a successful call
            // never returns null.
            if (vlan==null) {
                throw new BGMessageException("Нет свободных VLAN в ресурсе на указанный период.");
            }
            return vlan;
        });
    }

    @Deprecated
    public Integer nextFreeVlan(int vlanResourceCategoryId, int deviceId, Date dateFrom, Date dateTo) throws BGException {
        // The single category id is wrapped in a one-element set; deviceId is not used.
        return freeVlan( Collections.singleton( vlanResourceCategoryId ), dateFrom, dateTo );
    }

    public boolean vlanResourceSubscribe(int vlan, short subscriberType, int subscriberId, String subscriberTitle, Date dateFrom, Date dateTo, Set<Integer> vlanResourceCategoryIds, boolean isVlanPersonal) throws BGException {
        return tryReturn(() -> {
            final VlanResourceSubscription subcripton = new VlanResourceSubscription();

            // Before the new subscription is checked and stored, this subscriber's records of this
            // type are removed through deleteBySubscriberId. As a result, the subscriber's own
            // earlier VLAN does not count as taken in the personal check below.
            vlanResourceUnsubscribe(subscriberType, subscriberId);

            List<VlanResource> sources = getVlanResourceDao().list(vlanResourceCategoryIds, dateFrom, dateTo);

            // -1 marks "no matching resource". The first resource whose bounds contain vlan
            // supplies the id, but in personal mode every containing resource is scanned for a
            // clash. Example: vlan 150 with resources 100–199 and 140–160: the first one's id is
            // stored, and both are checked.
            int resourceId = -1;
            for(VlanResource resource : sources) {
                if(resource.getVlanFrom()<=vlan&& vlan <=resource.getVlanTo()) {
                    // проверка VLAN'а на занятость, если указан признак вланПерсональности
                    if(isVlanPersonal) {
                        final List<VlanResourceSubscription> list = vlanResourceSubscriptionDao.list(resource.getId(), dateFrom, dateTo);
                        for(VlanResourceSubscription sub: list) {
                            if(sub.getVlan()==vlan) {
                                throw new BGMessageException("Этот VLAN уже занят.");
                            }
                        }
                    }
                    
                    if(resourceId==-1) {
                        resourceId = resource.getId();
                    }
                }
            }

            if(resourceId==-1) {
                throw new BGException("Не найден подходящий ресурс VLAN.");
            }

            subcripton.setSubscriberType(subscriberType);
            subcripton.setSubscriberId(subscriberId);
            subcripton.setSubscriberTitle(subscriberTitle);
            subcripton.setVlan(vlan);
            subcripton.setVlanResourseId(resourceId);
            subcripton.setDateFrom(dateFrom);
            subcripton.setDateTo(dateTo);
            // A fresh bean is stored through update. The method returns true only on success;
            // every failure leaves as an exception.
            vlanResourceSubscriptionDao.update(subcripton);
            return true;
        });
    }

    @Deprecated
    public void vlanResourceUnsubscribe(int subscriberId) throws BGException {
        // Calls the typed form with subscriber type 1.
        vlanResourceUnsubscribe((short) 1, subscriberId);
    }

    public void vlanResourceUnsubscribe(short subscriberType, int subscriberId) throws BGException {
        tryCall(() -> {
            vlanResourceSubscriptionDao.deleteBySubscriberId(subscriberType, subscriberId);
        });
    }

    public List<VlanResourceSubscription> vlanSubscriptionList1(int vlanResourceId, Date dateFrom, Date dateTo) throws BGException {
        // The full list for the resource and period; vlanSubscriptionList below is the paged
        // variant.
        return vlanResourceSubscriptionDao.list(vlanResourceId, dateFrom, dateTo);
    }

    public Result<VlanResourceSubscription> vlanSubscriptionList(int vlanResourceId, Date dateFrom, Date dateTo, Page page) throws BGException {
        return vlanResourceSubscriptionDao.list(vlanResourceId, dateFrom, dateTo, page);
    }

    public IpCategory ipCategoryRoot() throws BGException {
        return tryReturn(() -> getIpCategoryDao().root());
    }
    
    public List<IpCategory> ipCategoryList() throws BGException {
        return tryReturn(() -> getIpCategoryDao().list());
    }

    public int ipCategoryUpdate(IpCategory category) throws BGException {
        return tryReturn(() -> {
            getIpCategoryDao().update(category);
            // The id is read after update, in the same way as for VLAN resources.
            return category.getId();
        });
    }

    public void ipCategoryDelete(int id) throws BGException {
        tryCall(() -> {
            // Deletion is refused while any IP resource is listed under this category id.
            if(getIpResourceDao().list(id).size()>0) {
                throw new BGMessageException("В удаляемой категории есть ресурсы, удалите вначале их");
            }
            getIpCategoryDao().delete(id);
        });
    }

    public List<IpResource> ipResourceList(Collection<Integer> categoryIds) throws BGException {
        return tryReturn(() -> {
            // A null or empty collection lists every resource. Otherwise the per-category lists
            // are joined in iteration order, so an id that appears twice in the collection adds
            // its resources twice.
            if(categoryIds!=null && categoryIds.size()>0) {
                final List<IpResource> result = new ArrayList<>();
                for( Integer categoryId: categoryIds) {
                    result.addAll( getIpResourceDao().list(categoryId) );
                }
                return result;
            } else {
                return getIpResourceDao().list();
            }
        });
    }

    public IpResource ipResourceGet(int id) throws BGException {
        return tryReturn(() -> getIpResourceDao().get(id));
    }

    public void ipResourceDelete(int id, boolean skipSubscriptionCheck) throws BGException {
        tryCall(() -> {

            // проверяем на подписчиков
            if( ! skipSubscriptionCheck ) {
                // Only the returned page's list is used, and only to see whether it is empty.
                List<IpResourceSubscription> subList = ipResourceSubscriptionDao.list(id, null, null, new Page(1, 1)).getList();
                if( subList.size() > 0 ) {
                    throw new BGMessageException("Нельзя удалить этот ресурс, так как на него есть подсписчики!");
                }
            }

            // getAndDelete returns the removed resource, so the event passed to publishAfterCommit
            // can carry its category id and id.
            final IpResource oldIpResource = getIpResourceDao().getAndDelete(id);
            context.publishAfterCommit(new IpResourceModifiedEvent(moduleId, userId, oldIpResource.getCategoryId(), oldIpResource.getId()));
        });
    }

    public int ipResourceUpdate(IpResource resource, boolean skipSubscriptionCheck) throws BGException {
        return tryReturn(() -> {

            Set<Integer> categoryIds = new HashSet<>();
            categoryIds.add(resource.getCategoryId());
            if(IpAddress.compare(resource.getAddressFrom(), resource.getAddressTo()) > 0) {
                throw new BGMessageException("Неправильный диапазон IP-адресов");
            }
            // Dates are checked only when both are set; equal dates pass because dateBefore is
            // strict.
            if( resource.getDateTo() != null && resource.getDateFrom() != null && TimeUtils.dateBefore(resource.getDateTo(), resource.getDateFrom()) ) {
                throw new BGMessageException("Неправильный диапазон дат");
            }
            final List<IpResource> list = getIpResourceDao().list(categoryIds, null, resource.getDateFrom(), resource.getDateTo(), null);
            for( IpResource res: list ) {
                // Неудачный результат когда: res.AddrFrom<=resource.AddrTo && res.AddrTo>=resource.AddrFrom
                // Надо проверять в любом случае, даже если запрос от скипера
                if( !(res.getId()==resource.getId() || (IpAddress.compare(res.getAddressFrom(), resource.getAddressTo()) > 0 || IpAddress.compare(res.getAddressTo(), resource.getAddressFrom()) < 0)) ) {
                    throw new BGMessageException("Сохраняемый ресурс пересекается с другими ресурсами в текущий категории.");
                }
            }

            // skipSubscriptionCheck bypasses only this check; the overlap check above always runs.
            if( resource.getId() > 0 && !skipSubscriptionCheck ) {
                final IpResource oldRes = getIpResourceDao().get(resource.getId());
                // если хоть что-то из дат или границ диапазона изменилось, то проверяем подключения
                if( (oldRes.getDateFrom()==null ^ resource.getDateFrom()==null) || (oldRes.getDateFrom()!=null && oldRes.getDateFrom().compareTo(resource.getDateFrom())!=0)
                || (oldRes.getDateTo()==null ^ resource.getDateTo()==null) || (oldRes.getDateTo()!=null && oldRes.getDateTo().compareTo(resource.getDateTo())!=0)
                || IpAddress.compare( oldRes.getAddressFrom(), resource.getAddressFrom()) != 0 || IpAddress.compare( oldRes.getAddressTo(), resource.getAddressTo()) != 0 ) {
                    final List<IpResourceSubscription> subList = ipResourceSubscriptionDao.list(resource.getId(), null, null);
                    if(subList.size() > 0){
                        throw new BGMessageException("Нельзя изменить этот ресурс, так как на него есть подписчики.");
                    }
                }
            }

            if( Utils.notBlankString(resource.getDns())) {
                // The DNS field is a comma-separated list, and the regex also strips spaces around
                // each comma. Each entry goes to InetAddress.getByName: a literal IP is parsed
                // without a lookup, while a host name is resolved and accepted if it resolves.
                String[] addresses = resource.getDns().trim().split("\\s*,\\s*");
                for( String address: addresses ) {
                    try {
                        InetAddress.getByName(address);
                    } catch (UnknownHostException uhe) {
                        throw new BGMessageException("Неправильный формат IP-адреса DNS: " + address);
                    }
                }
            }
            // A null or whitespace-only DNS value is stored as an empty string.
            if( Utils.isBlankString(resource.getDns()) ) {
                resource.setDns("");
            }

            getIpResourceDao().update(resource);
            context.publishAfterCommit(new IpResourceModifiedEvent(moduleId, userId, resource.getCategoryId(), resource.getId()));
            return resource.getId();
        });
    }

    public List<IpResourceNet> freeIpResourceNetList(Collection<Integer> ipResourceCategoryIds, Collection<Integer> ipResourceIds, Date dateFrom, Date dateTo, int mask, int max, String filter) throws BGException {
        return tryReturn(() -> {
            final List<IpResourceNet> result = new ArrayList<>();

            // Networks of the given mask are collected across resources until max is reached. Each
            // call receives the remaining quota max - result.size(). Example: max 10, first
            // resource gives 7, so the next call gets 3. With max 0 the loop stops after the first
            // resource.
            for(IpResource resource : getIpResourceDao().list(ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, false)) {
                final List<IpResourceSubscription> subscriptionList = ipResourceSubscriptionDao.list(resource.getId(), dateFrom, dateTo);
                IpResourceNet.newIpResourceNetList(resource, subscriptionList, filter, mask, max-result.size(), result);
                if(result.size()>=max) {
                    break;
                }
            }

            return result;
        });
    }

    public List<IpResourceRange> freeIpResourceRangeList(Collection<Integer> ipResourceCategoryIds, Collection<Integer> ipResourceIds, Date dateFrom, Date dateTo, int range, int max, String filter) throws BGException {
        return tryReturn(() -> {
            final List<IpResourceRange> result = new ArrayList<>();

            for( IpResource resource: getIpResourceDao().list( ipResourceCategoryIds, ipResourceIds, dateFrom, dateTo, false ) ) {
                final List<IpResourceSubscription> subscriptionList = ipResourceSubscriptionDao.list(resource.getId(), dateFrom, dateTo);
                // добавляем на краях null-подключения для исключения первого и последнего адреса, если они имеются
                if( resource.isReserveStart() ) {
                    // The start entry is inserted at index 0 and the end entry is appended, so the
                    // boundary addresses sit at the list edges. This changes the list the DAO
                    // returned, so that list must be modifiable.
                    subscriptionList.add( 0, new IpResourceSubscription()
                        .setIpResourseId(resource.getId())
                        .setAddressFrom(resource.getAddressFrom())
                        .setAddressTo(resource.getAddressFrom()));
                }
                if( resource.isReserveEnd() ) {
                    subscriptionList.add( new IpResourceSubscription()
                        .setIpResourseId(resource.getId())
                        .setAddressFrom(resource.getAddressTo())
                        .setAddressTo(resource.getAddressTo()));
                }

                // Uses the same remaining-quota scheme as freeIpResourceNetList.
                IpResourceRange.newIpRangeList(resource, subscriptionList, filter, range, max-result.size(), result);
                if(result.size()>=max) {
                    break;
                }
            }

            return result;
        });
    }

    private void ipResourceUnsubscribeReal(int subscriberId, byte[] addressFrom, byte[] addressTo) throws BGException {
        tryCall(() -> {
            // today is the current date with its time fields cleared through TimeUtils; yesterday
            // is one calendar day earlier.
            Calendar calendar = new GregorianCalendar();
            TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
            Date today = calendar.getTime();
            calendar.add( Calendar.DAY_OF_MONTH, -1 );
            Date yesterday = calendar.getTime();

            // Check for already subscribed
            IpResourceSubscriptionReal oldSubscription = ipResourceSubscriptionRealDao.findFromDate(subscriberId, addressFrom, addressTo, today);

            // Does not exist
            if(oldSubscription == null) {
                getLogger().warn("Subcribe was not found for unsuscribing");
                return;
            }

            // date_from > today
            // removing subscription entity
            if(oldSubscription.getDateFrom() != null && TimeUtils.dateBefore(today, oldSubscription.getDateFrom())) {
                ipResourceSubscriptionRealDao.delete(oldSubscription.getId());
                return;
            }

            // unplug: date_to=yesterday, if date_to is not set or not before today
            if(oldSubscription.getDateTo() == null || TimeUtils.dateBeforeOrEq(today, oldSubscription.getDateTo())) {
                oldSubscription.setDateTo(yesterday);
            }

            // if dateTo < dateFrom -> remove record else -> update record
            if(oldSubscription.getDateFrom() != null && TimeUtils.dateBefore(oldSubscription.getDateTo(), oldSubscription.getDateFrom())) {
                ipResourceSubscriptionRealDao.delete(oldSubscription.getId());
            } else {
                ipResourceSubscriptionRealDao.update(oldSubscription);
            }

        });
    }

    public void ipResourceUnsubscribe(int subscriberId, int ipResourceSubscriptionId, byte[] addressFrom, byte[] addressTo) throws BGException {
        tryCall(() -> {
            IpResourceSubscription oldSubscription;

            // A positive subscription id selects that exact record; otherwise the record is found
            // by subscriber id.
            if (ipResourceSubscriptionId > 0) {
                oldSubscription = ipResourceSubscriptionDao.get(ipResourceSubscriptionId);
            } else {
                oldSubscription = ipResourceSubscriptionDao.findSubscribed(subscriberId);
            }

            // When no subscription is found, nothing is deleted, the real record is left alone and
            // no event is sent.
            if(oldSubscription==null) {
                getLogger().warn("Subcribe was not found for unsuscribing");
                return;
            }

            ipResourceSubscriptionDao.delete(oldSubscription.getId());
            // The real record is closed using the caller's addresses, not those stored on the
            // deleted subscription. The event that follows uses type 2 and the deleted record's
            // resource, id, addresses and end date.
            ipResourceUnsubscribeReal(subscriberId, addressFrom, addressTo);
            context.publishAfterCommit(new IpResourceSubscriptionEvent((short) 2, moduleId, -1, subscriberId, null, oldSubscription.getIpResourseId(), oldSubscription.getId(), oldSubscription.getAddressFrom(), oldSubscription.getAddressTo(), null, oldSubscription.getDateTo(), false));
        });
    }

    /**
     * Not wrapped in tryCall; DAO failures are wrapped in BGException. Returns null without
     * storing anything when dateTo is already before today. A null addressTo means a single
     * address.
     */
    private IpResourceSubscriptionReal ipResourceSubscribeReal(int subscriberId, String subscriberTitle, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo) throws BGException {
        Calendar calendar = new GregorianCalendar();
        TimeUtils.clear_HOUR_MIN_MIL_SEC( calendar );
        Date today = calendar.getTime();

        // date_to < today
        // do not need create record
        if( dateTo != null && TimeUtils.dateBefore(dateTo, today) ) {
            return null;
        } else {
            final IpResourceSubscriptionReal subscription = new IpResourceSubscriptionReal()
                    .setSubscriberId(subscriberId).setSubscriberTitle(subscriberTitle).setDateTo(dateTo)
                    .setAddressFrom(addressFrom).setAddressTo(addressTo!=null? addressTo: addressFrom)
                    // dateFrom=Math.max( today, dateFrom )
                    .setDateFrom( dateFrom != null && TimeUtils.dateBefore(today, dateFrom) ? dateFrom: today );

            try {
                ipResourceSubscriptionRealDao.update(subscription);
                return subscription;
            } catch (Exception ex) {
                throw new BGException(ex);
            }
        }
    }

    /**
     * Unlike most public methods here, this one is not wrapped in tryReturn. A null addressTo
     * makes the subscription cover the single address addressFrom.
     */
    public IpResourceSubscription ipResourceSubscribe(int subscriberId, String subscriberTitle, Collection<Integer> ipResourceCategoryIds, int ipResourceId, byte[] addressFrom, byte[] addressTo, Date dateFrom, Date dateTo) throws BGException {
        if(addressTo==null) {
            addressTo = addressFrom;
        }

        // One calendar is reused; setTime resets it for each date. dateFrom moves to the start of
        // its day. dateTo moves to the last millisecond of its day: clear the time, add one day,
        // subtract 1 ms, so a dateTo of the 15th at 14:30 becomes the 15th at 23:59:59.999.
        Calendar utilCalendar = new GregorianCalendar();

        if(dateFrom!=null) {
            utilCalendar.setTime(dateFrom);
            TimeUtils.clear_HOUR_MIN_MIL_SEC( utilCalendar );
            dateFrom = utilCalendar.getTime();
        }
        if(dateTo!=null) {
            utilCalendar.setTime(dateTo);
            TimeUtils.clear_HOUR_MIN_MIL_SEC( utilCalendar );
            utilCalendar.add( Calendar.DAY_OF_MONTH, 1 );
            utilCalendar.add( Calendar.MILLISECOND, -1 );
            dateTo = utilCalendar.getTime();
        }

        final IpResourceSubscription subscription = new IpResourceSubscription()
                .setSubscriberId(subscriberId).setSubscriberTitle(subscriberTitle)
                .setDateFrom(dateFrom).setDateTo(dateTo)
                .setAddressFrom(addressFrom).setAddressTo(addressTo);

        final Object[] resourceRef;
        try {
            // Any failure in findFree becomes a user-facing message that carries only the original
            // message text.
            resourceRef = ipResourceSubscriptionDao.findFree(ipResourceCategoryIds, ipResourceId, addressFrom, addressTo, dateFrom, dateTo, subscriberId);
        }
        catch (Exception e) {
        	throw new BGMessageException( e.getMessage() );
        }

        if (resourceRef==null) {
            throw new BGMessageException("Подходящий ip ресурс не найден");
        }
        // Only the first element of the returned array, the matching IpResource, is used.
        final IpResource resource = (IpResource) resourceRef[0];
        subscription.setIpResourseId(resource.getId());
        try {
            // The subscription is stored first, then the real record is written with the
            // normalised dates; the real method's return value is ignored. Then the type 1 event
            // is built from the stored bean. Any exception from these steps is wrapped in a new
            // BGException.
            ipResourceSubscriptionDao.update(subscription);
            ipResourceSubscribeReal(subscriberId, subscriberTitle, addressFrom, addressTo, dateFrom, dateTo);
            context.publishAfterCommit(new IpResourceSubscriptionEvent((short) 1, moduleId, -1, subscriberId, subscription.getSubscriberTitle(), subscription.getIpResourseId(), subscription.getId(), subscription.getAddressFrom(), subscription.getAddressTo(), subscription.getDateFrom(), subscription.getDateTo(), false));
            return subscription;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    protected boolean dateEqual(Date date1, Date date2) {
        // True when both dates are null, or both are set and TimeUtils.dateEqual holds; if only
        // one is null the result is false.
        return date1==null && date2==null || date1!=null && date2!=null && TimeUtils.dateEqual(date1, date2);
    }

    public VlanCategory vlanCategoryRoot() throws BGException {
        return tryReturn(() -> getVlanCategoryDao().root());
    }

    public int vlanCategoryUpdate(VlanCategory category) throws BGException {
        return tryReturn(() ->{
            getVlanCategoryDao().update(category);
            return category.getId();
        });
    }

    public void vlanCategoryDelete(int id) throws BGException {
        tryCall(() -> {
            // The category cannot be deleted while any VLAN resource is listed under it.
            if(getVlanResourceDao().list(id).size()>0) {
	            throw new BGMessageException(" Вы не можете удалить эту категорию, так как в ней есть диапазоны" );
	        }
            getVlanCategoryDao().delete(id);
        });
    }

    public Result<IpResourceSubscription> ipSubscriptionList(int ipResourceId, Date dateFrom, Date dateTo, Page page) throws BGException {
        return tryReturn(() -> {
            return ipResourceSubscriptionDao.list(ipResourceId, dateFrom, dateTo, page);
        });
    }

    protected List<VlanResource> getVlanResources(Set<Integer> vlanResourceCategoryIds) throws BGException {
        return tryReturn(() -> {
            // Lists VLAN resources for the given set of category ids, inside tryReturn.
            return getVlanResourceDao().list(vlanResourceCategoryIds);
        });
    }

}
