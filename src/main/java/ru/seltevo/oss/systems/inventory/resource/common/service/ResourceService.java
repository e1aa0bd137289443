/*
 * SOAP service contract for VLAN and IP resources. For each kind it offers a category tree,
 * resource reads and updates, searches for free VLANs or free address blocks over a date span,
 * subscribe and unsubscribe calls, and subscription listings. IP addresses travel as byte arrays
 * and dates as java.util.Date, and several calls take sets or collections of category ids so one
 * request can span many categories.
 */
package ru.seltevo.oss.systems.inventory.resource.common.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceNet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceRange;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;

import jakarta.jws.WebMethod;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface ResourceService
{
    public List<VlanResource> vlanResourceList( @WebParam(name = "categoryId") int categoryId ) throws BGException;

    public VlanResource vlanResourceGet( @WebParam(name = "id") int id ) throws BGException;

    public void vlanResourceDelete( @WebParam(name = "id") int id ) throws BGException;

    public int vlanResourceUpdate( @WebParam(name = "resource") VlanResource resource ) throws BGException;

    /**
     * freeVlan searches a set of categories, while nextFreeVlan takes a single category plus a
     * device id; both return a boxed Integer, so an implementation can answer null.
     */
    public Integer freeVlan( @WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo ) throws BGException;

    public Integer nextFreeVlan( @WebParam(name = "vlanResourceCategoryId") int vlanResourceCategoryId, @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo ) throws BGException;

    /**
     * Takes both the VLAN number and the category ids it may come from, plus the subscriber's
     * type, id and title and the date span; the boolean result is the only outcome reported.
     */
    public boolean vlanResourceSubscribe( @WebParam(name = "vlan") int vlan, @WebParam(name = "subscriberType") short subscriberType, @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "isVlanPersonal") boolean isVlanPersonal ) throws BGException;

    public void vlanResourceUnsubscribe( @WebParam(name = "subscriberId") int subscriberId ) throws BGException;

    /**
     * Overloads share the Java name, but JAX-WS needs unique operation names and wrapper classes,
     * so the variant that also takes subscriberType is published as vlanResourceUnsubscribe2.
     */
    @WebMethod(operationName = "vlanResourceUnsubscribe2")
    @RequestWrapper(className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.VlanResourceUnsubscribe2") @ResponseWrapper(className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.VlanResourceUnsubscribe2Response")
    public void vlanResourceUnsubscribe( @WebParam(name = "subscriberType") short subscriberType, @WebParam(name = "subscriberId") int subscriberId ) throws BGException;

    /**
     * Returns every subscription in the span as a plain List; vlanSubscriptionList below takes a
     * Page and returns a Result for the same query arguments.
     */
    public List<VlanResourceSubscription> vlanSubscriptionList1( @WebParam(name = "vlanResourceId") int vlanResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo ) throws BGException;

    public Result<VlanResourceSubscription> vlanSubscriptionList( @WebParam(name = "vlanResourceId") int vlanResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page ) throws BGException;

    public IpCategory ipCategoryRoot() throws BGException;

    public List<IpCategory> ipCategoryList() throws BGException;

    public int ipCategoryUpdate( @WebParam(name = "category") IpCategory category ) throws BGException;

    public void ipCategoryDelete( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Accepts a Collection of category ids, so one call can list resources of several categories.
     */
    public List<IpResource> ipResourceList( @WebParam(name = "categoryIds") Collection<Integer> categoryIds ) throws BGException;

    public IpResource ipResourceGet( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Delete and update both take the skipSubscriptionCheck flag, so each caller decides per call.
     */
    public void ipResourceDelete( @WebParam(name = "id") int id, @WebParam(name = "skipSubscriptionCheck") boolean skipSubscriptionCheck ) throws BGException;

    public int ipResourceUpdate( @WebParam(name = "resource") IpResource resource, @WebParam(name = "skipSubscriptionCheck") boolean skipSubscriptionCheck ) throws BGException;

    /**
     * The net and range searches take identical arguments except the fifth, mask here and range
     * there, and return IpResourceNet or IpResourceRange lists respectively.
     */
    public List<IpResourceNet> freeIpResourceNetList( @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "mask") int mask, @WebParam(name = "max") int max, @WebParam(name = "filter") String filter ) throws BGException;

    public List<IpResourceRange> freeIpResourceRangeList( @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "range") int range, @WebParam(name = "max") int max, @WebParam(name = "filter") String filter ) throws BGException;

    /**
     * Takes the subscription id as int, while IpResourceSubscriptionEvent carries subscriptionId
     * as long.
     */
    public void ipResourceUnsubscribe( @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "ipResourceSubscriptionId") int ipResourceSubscriptionId, @WebParam(name = "addressFrom") byte[] addressFrom, @WebParam(name = "addressTo") byte[] addressTo ) throws BGException;

    /**
     * Returns the created IpResourceSubscription instead of a boolean as the VLAN and port
     * subscribe calls do; both category ids and a single resource id are passed.
     */
    public IpResourceSubscription ipResourceSubscribe( @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceId") int ipResourceId, @WebParam(name = "addressFrom") byte[] addressFrom, @WebParam(name = "addressTo") byte[] addressTo, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo ) throws BGException;

    public VlanCategory vlanCategoryRoot() throws BGException;

    public int vlanCategoryUpdate( @WebParam(name = "category") VlanCategory category ) throws BGException;

    public void vlanCategoryDelete( @WebParam(name = "id") int id ) throws BGException;

    /**
     * Paged subscription listing for one IP resource, the IP counterpart of vlanSubscriptionList.
     */
    public Result<IpResourceSubscription> ipSubscriptionList( @WebParam(name = "ipResourceId") int ipResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page ) throws BGException;
}
