/*
 * SOAP web service contract (JAX-WS @WebService) for entity specifications, their attributes and
 * the items of list attributes, plus lookup of one address attribute value. Get and list calls
 * only read. Update calls take a whole bean and return an int. Delete calls take ids. Every
 * operation declares BGException.
 */
package ru.seltevo.oss.kernel.entity.common.service;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.dto.EntitySpecDTO;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecType;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface EntityService
{
    public EntitySpec entitySpecGet( @WebParam(name = "id") int id ) throws BGException;

    public List<EntitySpec> entitySpecList() throws BGException;

    public List<EntitySpecDTO> entitySpecDtoList() throws BGException;

    public int entitySpecUpdate( @WebParam(name = "entitySpec") EntitySpec entitySpec ) throws BGException;

    public EntitySpecAttr entitySpecAttrGet( @WebParam(name = "id") int id ) throws BGException;

    public List<EntitySpecAttr> entitySpecAttrList() throws BGException;

    /**
     * Filters by a plain numeric type code, whereas entityAttrAddressGet takes the EntitySpecType
     * enum.
     */
    public List<EntitySpecAttr> entitySpecAttrListByType( @WebParam(name = "type") int type ) throws BGException;

    public int entitySpecAttrUpdate( @WebParam(name = "entitySpecAttr") EntitySpecAttr entitySpecAttr ) throws BGException;

    /**
     * List items are scoped by the owning specification id; item update and delete take that same
     * id alongside the item.
     */
    public List<EntitySpecAttrListItem> entitySpecAttrListItemList( @WebParam(name = "entitySpecId") int entitySpecId ) throws BGException;

    public int entitySpecAttrListItemUpdate( @WebParam(name = "entitySpecId") int entitySpecId, @WebParam(name = "item") EntitySpecAttrListItem item ) throws BGException;

    public void entitySpecAttrListItemDelete( @WebParam(name = "entitySpecId") int entitySpecId, @WebParam(name = "id") int id ) throws BGException;

    public void entitySpecAttrDelete( @WebParam(name = "id") int id ) throws BGException;

    public EntityAttrAddress entityAttrAddressGet( @WebParam(name = "entityId") int entityId, @WebParam(name = "entitySpecId") int entitySpecId, @WebParam(name = "entitySpecType") EntitySpecType entitySpecType, @WebParam(name = "moduleId") int moduleId ) throws BGException;
}
