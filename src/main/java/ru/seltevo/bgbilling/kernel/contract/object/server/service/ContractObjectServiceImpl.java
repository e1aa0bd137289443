/*
 * Server side of the contract object web service. Methods get the connection from AbstractService,
 * open the DAOs they need on it and mostly run inside tryReturn or tryCall; the three object type
 * methods call ObjectTypeManager directly. Before touching an object or its values, most object
 * methods load it through getObject, which rejects an object that is missing or belongs to another
 * contract. Value changes go through ContractObjectDao. When the parameter description has its
 * history flag set, updateParameter and objectParameterAddressDelete also append to the log table
 * that objectParameterHistoryList reads. Type links and list values are delegated to
 * ObjectParamTypeDao and ListValueManager.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.dao.ObjectParamTypeDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.RowData;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

/**
 * Объекты договоров. Изменения значений параметров с признаком истории пишутся в object_param_log
 * (object_id, param_id, dt, uid, value).
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService")
public class ContractObjectServiceImpl
    extends AbstractService
    implements ContractObjectService
{
    /**
     * Shared guard: it throws BGIllegalArgumentException when the object does not exist or its
     * contract id differs, so a caller cannot reach another contract's object by id. It returns
     * the loaded object for callers that need its type.
     */
    private ContractObject getObject( ContractObjectDao dao, int contractId, int objectId )
        throws BGException
    {
        ContractObject object = dao.get( objectId );
        if( object == null || object.getContractId() != contractId )
        {
            throw new BGIllegalArgumentException();
        }
        return object;
    }

    @Override
    public ContractObject contractObjectGet( int contractId, int objectId )
        throws BGException
    {
        return tryReturn( () -> {
            try( ContractObjectDao dao = new ContractObjectDao( getConnection(), userId ) )
            {
                ContractObject object = dao.get( objectId );
                // Unlike getObject, a missing or foreign object yields null instead of an
                // exception.
                return object != null && object.getContractId() == contractId ? object : null;
            }
        } );
    }

    @Override
    public int contractObjectUpdate( int contractId, ContractObject contractObject )
        throws BGException
    {
        // Checked before any connection is used: a null object, a contract id of zero or below, or
        // a type id of zero or below is rejected.
        if( contractObject == null || contractId <= 0 || contractObject.getTypeId() <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn( () -> {
            try( ContractObjectDao dao = new ContractObjectDao( getConnection(), userId ) )
            {
                // For an existing id, the stored row must belong to contractId; new objects with
                // id 0 or below skip this check.
                if( contractObject.getId() > 0 )
                {
                    getObject( dao, contractId, contractObject.getId() );
                }
                // The request's contract id replaces the one in the bean, so a save cannot move an
                // object into another contract.
                contractObject.setContractId( contractId );
                dao.update( contractObject );
                // After an insert the DAO has set the generated id on the bean, so this returns
                // the new id.
                return contractObject.getId();
            }
        } );
    }

    @Override
    public List<RowData> contractObjectParameters( int contractId, int objectId )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();
            List<RowData> result = new ArrayList<>();
            try( ContractObjectDao dao = new ContractObjectDao( con, userId ) )
            {
                ContractObject object = getObject( dao, contractId, objectId );
                // All descriptions are loaded once and matched to the type's links by id.
                Map<Integer, ObjectParam> params = Id.newMap( new ObjectParamDao( con ).getParamList() );
                // Rows follow the order of the links of the loaded object's type.
                for( ObjectParamType typeParam : new ObjectParamTypeDao( con ).getTypeParamList( object.getTypeId() ) )
                {
                    ObjectParam param = params.get( typeParam.getParamId() );
                    // Linked ids without a description are left out of the result.
                    if( param == null )
                    {
                        continue;
                    }
                    EntityAttr value = dao.getObjectParameter( objectId, param.getId() );
                    // Besides pid, type, title and value, each row also carries the history flag.
                    // The value is empty when nothing is stored; otherwise it is the attribute's
                    // toString.
                    result.add( new RowData( new JSONObject()
                        .put( "pid", param.getId() )
                        .put( "type", param.getTypeId() )
                        .put( "title", param.getTitle() )
                        .put( "history", param.isHistory() )
                        .put( "value", value == null ? "" : value.toString() ) ) );
                }
            }
            return result;
        } );
    }

    @Override
    public EntityAttr objectParameterGet( int contractId, int objectId, int parameterId )
        throws BGException
    {
        return tryReturn( () -> {
            try( ContractObjectDao dao = new ContractObjectDao( getConnection(), userId ) )
            {
                getObject( dao, contractId, objectId );
                return dao.getObjectParameter( objectId, parameterId );
            }
        } );
    }

    /**
     * Common path for the four typed update methods: the object id comes from attr.getEntityId()
     * and the parameter id from getEntitySpecAttrId().
     */
    private void updateParameter( int contractId, EntityAttr attr )
        throws BGException
    {
        // Null is rejected before the connection is touched.
        if( attr == null )
        {
            throw new BGIllegalArgumentException();
        }
        tryCall( () -> {
            Connection con = getConnection();
            try( ContractObjectDao dao = new ContractObjectDao( con, userId ) )
            {
                // The ownership check runs before the write, so if it fails the value is left
                // unchanged.
                getObject( dao, contractId, attr.getEntityId() );
                dao.updateObjectParameter( attr.getEntityId(), attr );
                // History is written only after the value is saved, and only when the description
                // exists and has its history flag; the logged value is the attribute's toString.
                ObjectParam param = new ObjectParamDao( con ).get( attr.getEntitySpecAttrId() );
                if( param != null && param.isHistory() )
                {
                    writeHistory( con, attr.getEntityId(), param.getId(), attr.toString() );
                }
            }
        } );
    }

    /**
     * Appends one log row stamped with the database NOW() and the acting userId; the delete path
     * passes null as the value.
     */
    private void writeHistory( Connection con, int objectId, int parameterId, String value )
        throws Exception
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO object_param_log SET object_id=?, param_id=?, dt=NOW(), uid=?, value=?" ) )
        {
            ps.setInt( 1, objectId );
            ps.setInt( 2, parameterId );
            ps.setInt( 3, userId );
            ps.setString( 4, value );
            ps.executeUpdate();
        }
    }

    @Override
    public void objectParameterTextUpdate( int contractId, EntityAttrText attr )
        throws BGException
    {
        updateParameter( contractId, attr );
    }

    @Override
    public void objectParameterFlagUpdate( int contractId, EntityAttrBoolean attr )
        throws BGException
    {
        updateParameter( contractId, attr );
    }

    @Override
    public void objectParameterDateUpdate( int contractId, EntityAttrDate attr )
        throws BGException
    {
        updateParameter( contractId, attr );
    }

    @Override
    public void objectParameterAddressUpdate( int contractId, EntityAttrAddress attr )
        throws BGException
    {
        updateParameter( contractId, attr );
    }

    @Override
    public void objectParameterAddressDelete( int contractId, int objectId, int parameterId )
        throws BGException
    {
        tryCall( () -> {
            Connection con = getConnection();
            try( ContractObjectDao dao = new ContractObjectDao( con, userId ) )
            {
                getObject( dao, contractId, objectId );
                dao.deleteObjectParameter( objectId, parameterId );
                ObjectParam param = new ObjectParamDao( con ).get( parameterId );
                if( param != null && param.isHistory() )
                {
                    // A null value in the log records that the value was removed.
                    writeHistory( con, objectId, parameterId, null );
                }
            }
        } );
    }

    @Override
    public List<ParameterHistoryEntry> objectParameterHistoryList( int contractId, int objectId, int parameterId, int parameterType )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();
            try( ContractObjectDao dao = new ContractObjectDao( con, userId ) )
            {
                // The DAO is closed right after the ownership check; the log query below runs on
                // the same connection.
                getObject( dao, contractId, objectId );
            }
            List<ParameterHistoryEntry> result = new ArrayList<>();
            // Oldest entry first.
            String query = "SELECT dt, uid, value FROM object_param_log WHERE object_id=? AND param_id=? ORDER BY dt";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, objectId );
                ps.setInt( 2, parameterId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // Columns are read by position: 1 is dt, 2 is uid and 3 is value, matching
                        // the SELECT list.
                        int uid = rs.getInt( 2 );
                        String value = rs.getString( 3 );
                        // Only for the boolean type code, a non-null value is shown as text: true
                        // or 1 becomes Включено, and any other value becomes Отключено. Example: a
                        // stored 0 gives Отключено.
                        if( value != null && parameterType == EntitySpecAttrType.BOOLEAN.getCode() )
                        {
                            value = Boolean.parseBoolean( value ) || "1".equals( value ) ? "Включено" : "Отключено";
                        }
                        result.add( new ParameterHistoryEntry()
                            .setDate( rs.getTimestamp( 1 ) )
                            .setUser( uid == 0 ? "Сервер" : Optional.ofNullable( UserMap.getUser( uid ) ).map( User::getName ).orElse( "??? [userId=" + uid + "]" ) )
                            .setValue( value ) );
                    }
                }
            }
            return result;
        } );
    }

    @Override
    public void objectParameterHistoryClear( int contractId, int objectId, int parameterId, int parameterType )
        throws BGException
    {
        tryCall( () -> {
            Connection con = getConnection();
            try( ContractObjectDao dao = new ContractObjectDao( con, userId ) )
            {
                getObject( dao, contractId, objectId );
            }
            // Removes every log row of this object and parameter in one statement.
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_param_log WHERE object_id=? AND param_id=?" ) )
            {
                ps.setInt( 1, objectId );
                ps.setInt( 2, parameterId );
                ps.executeUpdate();
            }
        } );
    }

    @Override
    public List<ObjectType> objectTypeList( boolean onlyVisible )
        throws BGException
    {
        // Called directly, without tryReturn or tryCall around it, as are the other two type
        // methods.
        return new ObjectTypeManager( getConnection() ).getTypeList( onlyVisible );
    }

    @Override
    public int objectTypeUpdate( ObjectType objectType )
        throws BGException
    {
        // Only null is checked here before handing the type to the manager.
        if( objectType == null )
        {
            throw new BGIllegalArgumentException();
        }
        return new ObjectTypeManager( getConnection() ).updateType( objectType );
    }

    @Override
    public void objectTypeDelete( int objectTypeId )
        throws BGException
    {
        new ObjectTypeManager( getConnection() ).deleteType( objectTypeId );
    }

    @Override
    public List<ObjectTypeParameter> objectTypeParameterList( int objectTypeId )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();
            // Descriptions are loaded once. A link whose id has no description still yields a row,
            // with the title ??? [id] and an empty type title.
            Map<Integer, ObjectParam> params = Id.newMap( new ObjectParamDao( con ).getParamList() );
            List<ObjectTypeParameter> result = new ArrayList<>();
            for( ObjectParamType typeParam : new ObjectParamTypeDao( con ).getTypeParamList( objectTypeId ) )
            {
                ObjectParam param = params.get( typeParam.getParamId() );
                result.add( new ObjectTypeParameter()
                    .setParameterId( typeParam.getParamId() )
                    .setParameterTitle( param != null ? param.getTitle() : "??? [" + typeParam.getParamId() + "]" )
                    .setParameterTypeTitle( param != null
                        ? EntitySpecAttrType.optEntitySpecAttrType( param.getTypeId() ).map( type -> type.getTypeTitle() ).orElse( "" )
                        : "" ) );
            }
            return result;
        } );
    }

    @Override
    public List<IdTitle> getAvailableTypeForObjectType( int objectTypeId )
        throws BGException
    {
        return tryReturn( () -> {
            Connection con = getConnection();
            // Ids already linked to the type, kept in a set for the membership test against each
            // description.
            Set<Integer> linked = new HashSet<>();
            for( ObjectParamType typeParam : new ObjectParamTypeDao( con ).getTypeParamList( objectTypeId ) )
            {
                linked.add( typeParam.getParamId() );
            }
            List<IdTitle> result = new ArrayList<>();
            // The result keeps getParamList's title order and holds every description whose id is
            // not in linked.
            for( ObjectParam param : new ObjectParamDao( con ).getParamList() )
            {
                if( !linked.contains( param.getId() ) )
                {
                    result.add( new IdTitle( param.getId(), param.getTitle() ) );
                }
            }
            return result;
        } );
    }

    @Override
    public void updateLinkParameterWithObjectType( int objectTypeId, int parameterId, boolean link )
        throws BGException
    {
        tryCall( () -> {
            ObjectParamTypeDao dao = new ObjectParamTypeDao( getConnection() );
            // Only the type id and parameter id are set; the DAO adds or removes the link
            // identified by this pair.
            ObjectParamType typeParam = new ObjectParamType().setTypeId( objectTypeId ).setParamId( parameterId );
            if( link )
            {
                dao.addTypeParam( typeParam );
            }
            else
            {
                dao.deleteTypeParam( typeParam );
            }
        } );
    }

    @Override
    public void parameterMoving( int objectTypeId, int parameterId, boolean up )
        throws BGException
    {
        tryCall( () -> {
            ObjectParamTypeDao dao = new ObjectParamTypeDao( getConnection() );
            // The same id pair identifies the link whose position moveUp or moveDown changes.
            ObjectParamType typeParam = new ObjectParamType().setTypeId( objectTypeId ).setParamId( parameterId );
            if( up )
            {
                dao.moveUp( typeParam );
            }
            else
            {
                dao.moveDown( typeParam );
            }
        } );
    }

    @Override
    public List<IdTitle> getListParameters()
        throws BGException
    {
        // Only descriptions whose type column equals the LIST code, as id and title pairs in title
        // order; Stream.toList returns an unmodifiable list.
        return tryReturn( () -> new ObjectParamDao( getConnection() ).getParamList( EntitySpecAttrType.LIST.getCode() ).stream()
            .map( param -> new IdTitle( param.getId(), param.getTitle() ) ).toList() );
    }

    @Override
    public List<ListValue> getValuesForListParameter( int parameterId )
        throws BGException
    {
        return tryReturn( () -> new ListValueManager( getConnection() ).getValues( parameterId ) );
    }

    @Override
    public void updateListParameterValue( ListValue value )
        throws BGException
    {
        // Save and delete go straight to ListValueManager inside tryCall, with no contract or
        // object check here.
        tryCall( () -> new ListValueManager( getConnection() ).updateValue( value ) );
    }

    @Override
    public void deleteListParameterValue( int valueId )
        throws BGException
    {
        tryCall( () -> new ListValueManager( getConnection() ).deleteValue( valueId ) );
    }
}
