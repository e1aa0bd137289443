/*
 * Web service for the dictionary side of contract parameters: parameter groups, parameter
 * descriptions, and the value lists of list and multi-list parameters. Each of these has get or
 * list, update and delete operations, and every list or multi-list item operation is addressed by
 * parameterTypeId. The service also links parameters to a group, sets the order of descriptions,
 * and returns two plain strings: group JSON and phone formats.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.common.model.IdTitle;

@WebService
public interface ContractParameterService
{
    ContractParameterGroup contractParameterGroupGet( @WebParam(name = "id") int id )
        throws BGException;

    List<ContractParameterGroup> contractParameterGroupList()
        throws BGException;

    /**
     * The result is a raw String, so clients parse the JSON themselves instead of receiving bound
     * beans.
     */
    String contractParameterGroupJson()
        throws BGException;

    int contractParameterGroupUpdate( @WebParam(name = "group") ContractParameterGroup group )
        throws BGException;

    void contractParameterGroupDelete( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Each value list is offered in two forms: as full ContractParameterListItem beans, and as
     * IdTitle pairs through contractParameterListItems. The multi-list operations below repeat
     * this pair.
     */
    List<ContractParameterListItem> contractParameterListItemList( @WebParam(name = "parameterTypeId") int parameterTypeId )
        throws BGException;

    List<IdTitle> contractParameterListItems( @WebParam(name = "parameterTypeId") int parameterTypeId )
        throws BGException;

    List<ContractParameterMultiListItem> contractParameterMultiListItemList( @WebParam(name = "parameterTypeId") int parameterTypeId )
        throws BGException;

    List<IdTitle> contractParameterMultiListItems( @WebParam(name = "parameterTypeId") int parameterTypeId )
        throws BGException;

    /**
     * Update takes the owning parameterTypeId separately from the item and returns an int, for
     * both list and multi-list items.
     */
    int contractParameterListItemUpdate( @WebParam(name = "parameterTypeId") int parameterTypeId, @WebParam(name = "item") ContractParameterListItem item )
        throws BGException;

    int contractParameterMultiListItemUpdate( @WebParam(name = "parameterTypeId") int parameterTypeId, @WebParam(name = "item") ContractParameterMultiListItem item )
        throws BGException;

    void contractParameterListItemDelete( @WebParam(name = "parameterTypeId") int parameterTypeId, @WebParam(name = "id") int id )
        throws BGException;

    void contractParameterMultiListItemDelete( @WebParam(name = "parameterTypeId") int parameterTypeId, @WebParam(name = "id") int id )
        throws BGException;

    ContractParameterGroupAttr contractParameterGroupAttrGet( @WebParam(name = "id") int id )
        throws BGException;

    List<ContractParameterGroupAttr> contractParameterGroupAttrList()
        throws BGException;

    int contractParameterGroupAttrUpdate( @WebParam(name = "attr") ContractParameterGroupAttr attr )
        throws BGException;

    void contractParameterGroupAttrDelete( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * parameterIds arrives as a Set, so duplicate ids collapse on binding and no order is carried.
     */
    void contractParameterGroupUpdateLink( @WebParam(name = "contractParameterGroupId") int contractParameterGroupId, @WebParam(name = "parameterIds") Set<Integer> parameterIds )
        throws BGException;

    /**
     * Takes a List, which keeps element order on the wire, unlike the Set used by
     * contractParameterGroupUpdateLink.
     */
    void contractParameterGroupAttrOrderSet( @WebParam(name = "list") List<ContractParameterGroupAttr> list )
        throws BGException;

    /**
     * Like contractParameterGroupJson, this returns a plain String with no arguments.
     */
    String paramPhoneFormats()
        throws BGException;
}
