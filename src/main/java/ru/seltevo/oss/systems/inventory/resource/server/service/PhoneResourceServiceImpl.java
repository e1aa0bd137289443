/*
 * Exposes phone-number inventory as a web service: categories, number ranges within a category
 * (resources), and subscribers' claims on single numbers. Each method hands a lambda to tryReturn
 * or tryCall from the base class, and most lambdas wrap their body in a catch-all that passes the
 * throwable to rethrow, so checked DAO exceptions leave the lambda unchanged. Range edits are
 * checked for overlap with other ranges of the same category, and for existing subscribers.
 * Free-number search builds a RangedLongSet from the active ranges and excludes numbers already
 * subscribed at the given date.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.ThrowingConsumer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.util.RangedLongSet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService;

@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService")
public class PhoneResourceServiceImpl extends AbstractVoiceService implements PhoneResourceService {
    @Override
    public List<PhoneCategory> phoneCategoryList() throws BGException {
        return tryReturn(() -> {
            try {
                return getPhoneCategoryDao().listPhoneCategory();
            } catch (Throwable t) {
                // The throw in front of rethrow tells the compiler the lambda cannot complete
                // normally, although rethrow itself already throws the original throwable.
                throw rethrow(t);
            }
        });
    }

    @Override
    public PhoneCategory phoneCategoryRoot() throws BGException {
        return tryReturn(() -> {
            try {
                return getPhoneCategoryDao().root();
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Override
    public int phoneCategoryUpdate(PhoneCategory category) throws BGException {
        return tryReturn(() -> {
            getPhoneCategoryDao().update(category);
            return category.getId();
        });
    }


    @Override
    public void phoneCategoryDelete(int id) throws BGException {
        tryCall(() -> {
            // A category is deletable only while its range list is empty; any range blocks the
            // delete with a user-facing message.
            if (getPhoneResourceDao().list(id).size() > 0) {
                throw new BGMessageException(" Вы не можете удалить эту категорию, так как в ней есть диапазоны");
            }  else {
                getPhoneCategoryDao().delete(id);
            }
        });
    }

    @Override
    public List<PhoneResource> phoneResourceList(int categoryId) throws BGException {
        return tryReturn(() -> {
            try {
                // A categoryId of zero or below means no category filter, so every range is
                // returned.
                return categoryId > 0 ? getPhoneResourceDao().list(categoryId) : getPhoneResourceDao().list();
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }
    @Override
    public void phoneResourceDelete(int id) throws BGException {
        tryCall(() -> {
            // Any subscription returned for this resource blocks the delete.
            List<PhoneResourceSubscription> list = getPhoneResourceSubscriptionDao().list(id, null, null);
            if (list.size() > 0) {
                throw new BGMessageException("Нельзя удалить этот ресурс, так на него есть подписчики ");
            } else {
                getPhoneResourceDao().delete(id);
            }
        });
    }

    @Override
    public PhoneResource phoneResourceGet(int id) throws BGException {
        return tryReturn(() -> getPhoneResourceDao().get(id));
    }

    @Override
    public int phoneResourceUpdate(PhoneResource resource) throws BGException {
        return tryReturn(() -> {
            try {
                List<PhoneResource> list = getPhoneResourceDao().list(resource.getCategoryId());
                for (PhoneResource r : list) {
                    // Two closed intervals overlap when each starts no later than the other ends;
                    // for example, an existing 100..199 and a new 150..250 overlap because 100 <=
                    // 250 and 199 >= 150. The resource's own row is skipped by id, so re-saving it
                    // unchanged is not a conflict.
                    if (r.getId() != resource.getId() && r.getPhoneFrom() <= resource.getPhoneTo()
                            && r.getPhoneTo() >= resource.getPhoneFrom()) {
                        // A null date counts as an open end here, so a missing bound on either
                        // side makes the date periods intersect. Only ranges that overlap in both
                        // numbers and dates are rejected.
                        if ((r.getDateFrom() == null || resource.getDateTo() == null ||
                                r.getDateFrom().compareTo(resource.getDateTo()) <= 0)
                                && (r.getDateTo() == null || resource.getDateFrom() == null ||
                                r.getDateTo().compareTo(resource.getDateFrom()) >= 0)) {
                            throw new BGMessageException("Этот диапазон пересекается с другоим диапазоном в данной категории!");
                        }
                    }
                }
                // Only a record that already has an id is compared with its stored version. New
                // records skip the subscriber check.
                if (resource.getId() > 0) {
                    PhoneResource oldRes = getPhoneResourceDao().get(resource.getId());
                    // The XOR catches a date being added or removed. Because the || evaluates left
                    // to right, compareTo runs only when both dates are present. A change to
                    // either date or either number bound is what triggers the subscriber check.
                    if (oldRes.getDateFrom() == null ^ resource.getDateFrom() == null ||
                            oldRes.getDateFrom() != null && oldRes.getDateFrom().compareTo(resource.getDateFrom()) != 0 ||
                            oldRes.getDateTo() == null ^ resource.getDateTo() == null ||
                            oldRes.getDateTo() != null && oldRes.getDateTo().compareTo(resource.getDateTo()) != 0 ||
                            oldRes.getPhoneFrom() != resource.getPhoneFrom() ||
                            oldRes.getPhoneTo() != resource.getPhoneTo()) {
                        List<PhoneResourceSubscription> subList = getPhoneResourceSubscriptionDao().list(resource.getId(), null, null);
                        if (subList.size() > 0) {
                            throw new BGMessageException("Нельзя Изменить этот ресурс, так как на него есть подписчики ");
                        }
                    }
                }
                getPhoneResourceDao().update(resource);
                // The id is read back from the bean after update, so the caller gets whatever id
                // the DAO left on it.
                return resource.getId();
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Override
    public Result<PhoneResourceSubscription> phoneSubscriptionList(int phoneResourceId, Date dateFrom, Date dateTo, Page page) throws BGException {
        return tryReturn(()-> {
            try {
                return getPhoneResourceSubscriptionDao().list(phoneResourceId, dateFrom, dateTo, page);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Override
    public List<Long> phoneFreeList(Integer categoryId, Set<Integer> resourceIds, Date date, String numberFilter, int maxCount) throws BGException {
        return tryReturn(() -> {
            try {
                List<PhoneResource> resourceList = getPhoneResourceDao().list(categoryId, date);
                // A non-empty resourceIds narrows the category's ranges to those ids. A null or
                // empty set keeps them all.
                if (resourceIds != null && !resourceIds.isEmpty()) {
                    resourceList = getPhoneResourceDao().list(categoryId, date)
                            .stream()
                            .filter(a-> resourceIds.contains(a.getId()))
                            .toList();
                }
                List<long[]> list = resourceList.stream().map(a-> new long[] {a.getPhoneFrom(), a.getPhoneTo()}).toList();
                RangedLongSet longSet = new RangedLongSet(list);
                List<PhoneResourceSubscription> subResult = new ArrayList<>();
                // The cast to ThrowingConsumer lets the checked-exception DAO call compile inside
                // forEach.
                resourceList.forEach((ThrowingConsumer<PhoneResource>) item -> {
                    subResult.addAll(getPhoneResourceSubscriptionDao().list(item.getId(), date, date));
                });
                // Numbers with a subscription at the given date become the exclusion set passed to
                // freeList.
                Set<Long> excepts = subResult.stream().map(a-> a.getPhone()).collect(Collectors.toSet());
                // Without a usable filter, the search bounds span the whole long range.
                long phoneFrom = Long.MIN_VALUE;
                long phoneTo = Long.MAX_VALUE;
                if (Utils.notBlankString(numberFilter)) {
                    // An 11-digit number, with an optional +N suffix, sets an explicit range. For
                    // example, 79001234567+50 gives phoneFrom 79001234567 and phoneTo 79001234617.
                    // The first replaceAll strips the suffix, and the second keeps only the digits
                    // after the plus.
                    if (numberFilter.matches("^\\d{11}(\\+\\d+)?$")) {
                        phoneFrom = Utils.parseLong(numberFilter.replaceAll("^(\\d{11})\\+\\d+$", "$1"), phoneFrom);
                        phoneTo = phoneFrom + Utils.parseLong(numberFilter.replaceAll("^\\d{11}\\+?(\\d+)?$", "$1"), 0L);
                    } else if (numberFilter.matches("^\\d{1,10}$")) {
                        return longSet.freeList(0, maxCount, numberFilter, excepts);
                    }
                }
                return longSet.freeList(0, maxCount, phoneFrom, phoneTo, excepts);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Override
    public boolean phoneResourceSubscribe(long phone, int subscriberId, String subscriberTitle, Date dateFrom, Date dateTo)  throws BGException{
        return tryReturn(()-> {
            try {
                // Every earlier subscription of this subscriber is removed before the busy check.
                // A subscriber taking its own current number again is therefore not reported as
                // taken.
                getPhoneResourceSubscriptionDao().deleteBySubscriberId(subscriberId);
                List<PhoneResource> sources = getPhoneResourceDao().list(dateFrom, dateTo);
                int resourceId = -1;
                // All ranges of the period that contain the number are scanned. A subscription on
                // any of them rejects the request. Otherwise the first containing range becomes
                // the owner of the new subscription.
                for (PhoneResource resource : sources) {
                    if (resource.getPhoneFrom() <= phone && phone <= resource.getPhoneTo()) {
                        List<PhoneResourceSubscription> list = getPhoneResourceSubscriptionDao().list(resource.getId(), dateFrom, dateTo, phone);
                        if( list.size() > 0) {
                            throw new BGMessageException("Этот номер уже занят ");
                        } else if (resourceId == -1) {
                            resourceId = resource.getId();
                        }
                    }
                }

                // A number outside every range active in the period cannot be subscribed.
                if (resourceId == -1) throw new BGMessageException("Не найден подходящий ресурс номера");
                PhoneResourceSubscription subcripton = new PhoneResourceSubscription()
                        .setSubscriberId(subscriberId)
                        .setSubscriberTitle(subscriberTitle)
                        .setPhone(phone)
                        .setPhoneResourseId(resourceId)
                        .setDateFrom(dateFrom)
                        .setDateTo(dateTo);
                getPhoneResourceSubscriptionDao().update(subcripton);
                return true;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    @Override
    public void phoneResourceUnsubscribe(int subscriberId)  throws BGException{
        tryCall(()-> {
            // Removes every subscription of the subscriber, not just one number.
            getPhoneResourceSubscriptionDao().deleteBySubscriberId(subscriberId);
        });
    }

    @Override
    public void phoneResourceImport(int categoryId, String importData) throws BGException {
        tryCall(()->{
            getPhoneResourceDao().importData(categoryId, importData);
        });
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable propagates as is.
        // At the call sites T is inferred as RuntimeException, so callers need no throws clause.
        throw (T) thrown;
    }
}
