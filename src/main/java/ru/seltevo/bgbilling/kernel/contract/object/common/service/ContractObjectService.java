/*
 * Web service contract for contract objects. It covers reading and saving the objects of a
 * contract, reading and changing their parameter values by attribute kind, and reading and
 * clearing the value history. It also maintains object types, the ordered set of parameters linked
 * to each type, and the values of list parameters. In the shown implementation, most methods that
 * take a contractId check that the object belongs to that contract. Every method declares
 * BGException, and the @WebParam names fix the argument names on the wire.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.RowData;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * Объекты договоров, их типы, параметры и списки значений.
 */
@WebService
public interface ContractObjectService
{
    /**
     * Returns null rather than throwing when the object is missing or belongs to another contract.
     */
    ContractObject contractObjectGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId )
        throws BGException;

    /**
     * Сохраняет объект договора, возвращает его код.
     */
    int contractObjectUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractObject") ContractObject contractObject )
        throws BGException;

    /**
     * Параметры типа объекта со значениями: строки JSON {pid, type, title, value}.
     */
    List<RowData> contractObjectParameters( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId )
        throws BGException;

    /**
     * Value of one parameter of the object, read after the object is matched to the contract.
     */
    EntityAttr objectParameterGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
                                   @WebParam(name = "parameterId") int parameterId )
        throws BGException;

    /**
     * The four update methods differ only in the attribute class. Each attribute carries the
     * object id as its entity id and the parameter id as its spec attribute id, and all four go
     * through one shared implementation.
     */
    void objectParameterTextUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "attr") EntityAttrText attr )
        throws BGException;

    void objectParameterFlagUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "attr") EntityAttrBoolean attr )
        throws BGException;

    void objectParameterDateUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "attr") EntityAttrDate attr )
        throws BGException;

    void objectParameterAddressUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "attr") EntityAttrAddress attr )
        throws BGException;

    /**
     * Removes the stored value; when the parameter keeps history, a null value is logged.
     */
    void objectParameterAddressDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
                                       @WebParam(name = "parameterId") int parameterId )
        throws BGException;

    /**
     * parameterType changes only the display: for the boolean attribute code, stored values come
     * back as on/off text.
     */
    List<ParameterHistoryEntry> objectParameterHistoryList( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
                                                            @WebParam(name = "parameterId") int parameterId,
                                                            @WebParam(name = "parameterType") int parameterType )
        throws BGException;

    /**
     * Deletes every logged value of the parameter for that object.
     */
    void objectParameterHistoryClear( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
                                      @WebParam(name = "parameterId") int parameterId, @WebParam(name = "parameterType") int parameterType )
        throws BGException;

    List<ObjectType> objectTypeList( @WebParam(name = "onlyVisible") boolean onlyVisible )
        throws BGException;

    int objectTypeUpdate( @WebParam(name = "objectType") ObjectType objectType )
        throws BGException;

    void objectTypeDelete( @WebParam(name = "objectTypeId") int objectTypeId )
        throws BGException;

    /**
     * Parameters linked to the type, in the order the links are returned, with a placeholder title
     * for ids that have no parameter description.
     */
    List<ObjectTypeParameter> objectTypeParameterList( @WebParam(name = "objectTypeId") int objectTypeId )
        throws BGException;

    /**
     * Параметры объектов, ещё не привязанные к типу.
     */
    List<IdTitle> getAvailableTypeForObjectType( @WebParam(name = "objectTypeId") int objectTypeId )
        throws BGException;

    /**
     * When link is true the parameter is added to the type; when it is false it is removed.
     */
    void updateLinkParameterWithObjectType( @WebParam(name = "objectTypeId") int objectTypeId, @WebParam(name = "parameterId") int parameterId,
                                            @WebParam(name = "link") boolean link )
        throws BGException;

    /**
     * Changes the parameter's position in the type through the type-parameter DAO's moveUp or
     * moveDown, chosen by up.
     */
    void parameterMoving( @WebParam(name = "objectTypeId") int objectTypeId, @WebParam(name = "parameterId") int parameterId,
                          @WebParam(name = "up") boolean up )
        throws BGException;

    /**
     * Параметры объектов типа "список".
     */
    List<IdTitle> getListParameters()
        throws BGException;

    /**
     * Values of one list parameter, as returned by the list value manager.
     */
    List<ListValue> getValuesForListParameter( @WebParam(name = "parameterId") int parameterId )
        throws BGException;

    void updateListParameterValue( @WebParam(name = "value") ListValue value )
        throws BGException;

    void deleteListParameterValue( @WebParam(name = "valueId") int valueId )
        throws BGException;
}
