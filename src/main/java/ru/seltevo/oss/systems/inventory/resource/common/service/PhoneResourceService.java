/*
 * SOAP service contract for phone number resources: a category tree, resources within a category,
 * subscriptions of numbers to subscribers over a date span, a search for free numbers and a bulk
 * import into a category. Phone numbers travel as long values, and the @WebParam names fix the
 * element names clients see.
 */
package ru.seltevo.oss.systems.inventory.resource.common.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface PhoneResourceService
{
    public List<PhoneCategory> phoneCategoryList() throws BGException;

    public PhoneCategory phoneCategoryRoot() throws BGException;

    public int phoneCategoryUpdate( @WebParam(name = "category") PhoneCategory category ) throws BGException;

    public void phoneCategoryDelete( @WebParam(name = "id") int id ) throws BGException;

    public List<PhoneResource> phoneResourceList( @WebParam(name = "categoryId") int categoryId ) throws BGException;

    public void phoneResourceDelete( @WebParam(name = "id") int id ) throws BGException;

    public PhoneResource phoneResourceGet( @WebParam(name = "id") int id ) throws BGException;

    public int phoneResourceUpdate( @WebParam(name = "resource") PhoneResource resource ) throws BGException;

    /**
     * Paged like the other subscription lists: a Page goes in and a Result comes back.
     */
    public Result<PhoneResourceSubscription> phoneSubscriptionList( @WebParam(name = "phoneResourceId") int phoneResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page ) throws BGException;

    /**
     * categoryId is a boxed Integer here, unlike the int ids elsewhere in this interface, so a
     * caller can pass null; the answer is a list of bare numbers rather than PhoneResource
     * objects.
     */
    public List<Long> phoneFreeList( @WebParam(name = "categoryId") Integer categoryId, @WebParam(name = "resourceIds") Set<Integer> resourceIds, @WebParam(name = "date") Date date, @WebParam(name = "numberFilter") String numberFilter, @WebParam(name = "maxCount") int maxCount ) throws BGException;

    public boolean phoneResourceSubscribe( @WebParam(name = "phone") long phone, @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo ) throws BGException;

    public void phoneResourceUnsubscribe( @WebParam(name = "subscriberId") int subscriberId ) throws BGException;

    /**
     * The whole import payload is sent as one String argument.
     */
    public void phoneResourceImport( @WebParam(name = "categoryId") int categoryId, @WebParam(name = "importData") String importData ) throws BGException;
}
