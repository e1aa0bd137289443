/*
 * Reads and writes contract objects and their parameter values on top of a generic entity
 * attribute DAO. The base class runs the queries and calls back getFromRS to map a row and
 * updateImpl to save one object, while getEntitySpecAttrDirectory supplies the parameter
 * descriptions. Each object's entity id is kept equal to its row id, both after loading and after
 * insert, so attribute calls can address values by object id. The connection is supplied by the
 * caller and stays open on close.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * Объекты договоров (таблица object: id, cid, type_id, title, date1, date2, status, status_date)
 * и значения их параметров (object_param_value_&lt;тип&gt;, описания - object_param).
 */
public class ContractObjectDao
    extends AbstractEntityAttrDao<ContractObject>
    implements AutoCloseable
{
    public ContractObjectDao( Connection con, int userId )
    {
        // Binds the base DAO to table object and to the acting user; the other constructor
        // arguments are the same for every instance.
        super( con, "object", null, CONTRACT_OBJECT_SUPPORT, 0, userId );
    }

    @Override
    protected Directory<? extends Id> getEntitySpecAttrDirectory()
        throws BGException
    {
        // Created on first use and cached in the inherited field, so one parameter DAO on the same
        // connection serves all later lookups.
        if( entitySpecAttrDirectory == null )
        {
            entitySpecAttrDirectory = new ObjectParamDao( con );
        }
        return entitySpecAttrDirectory;
    }

    @Override
    protected ContractObject getFromRS( ResultSet rs, boolean loadAttributes )
        throws SQLException
    {
        // Null dates in date1 or date2 are passed through TimeUtils; status_date is not mapped
        // into the bean.
        ContractObject object = new ContractObject()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setTypeId( rs.getInt( "type_id" ) )
            .setTitle( rs.getString( "title" ) )
            .setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) )
            .setDateTo( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) )
            .setStatus( rs.getInt( "status" ) );
        // Makes the entity id equal to the row id, so attribute lookups keyed by entity id address
        // this object.
        object.setEntityId( object.getId() );
        return object;
    }

    @Override
    protected void updateImpl( ContractObject object )
        throws SQLException
    {
        // An id above zero means an existing row; zero or negative means insert.
        boolean update = object.getId() > 0;
        // The INSERT ... SET form shares the column list with UPDATE. A new row gets status=0,
        // while an update leaves status unchanged. Example: id 7 gives UPDATE object SET cid=?,
        // type_id=?, title=?, date1=?, date2=? WHERE id=?.
        String query = ( update ? "UPDATE " : "INSERT INTO " ) + tableName + " SET cid=?, type_id=?, title=?, date1=?, date2=?"
            + ( update ? " WHERE id=?" : ", status=0" );
        // Generated keys are requested in both cases but read only after an insert.
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, object.getContractId() );
            ps.setInt( 2, object.getTypeId() );
            ps.setString( 3, object.getTitle() );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( object.getDateFrom() ) );
            ps.setDate( 5, TimeUtils.convertDateToSqlDate( object.getDateTo() ) );
            if( update )
            {
                // Parameter 6 exists only in the UPDATE form of the query.
                ps.setInt( 6, object.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // The new id is read from the generated keys and then mirrored into the entity id,
                // as in getFromRS.
                object.setId( ServerUtils.lastInsertId( ps ) );
                object.setEntityId( object.getId() );
            }
        }
    }

    /**
     * Объекты договора, по названию.
     */
    public List<ContractObject> list( int contractId )
        throws BGException
    {
        return list( "cid=?", "title", contractId );
    }

    public EntityAttr getObjectParameter( int objectId, int paramId )
        throws BGException
    {
        return getEntityAttribute( objectId, paramId );
    }

    public boolean updateObjectParameter( int objectId, EntityAttr attr )
        throws SQLException, BGException
    {
        // Overwrites whatever entity id the attribute carried, so the value is saved under
        // objectId.
        attr.setEntityId( objectId );
        return updateEntityAttribute( objectId, attr );
    }

    public boolean deleteObjectParameter( int objectId, int paramId )
        throws BGException
    {
        return deleteEntityAttribute( objectId, paramId );
    }

    /**
     * Соединение принадлежит вызывающему; закрывать нечего, метод нужен для try-with-resources.
     */
    @Override
    public void close()
    {
    }
}
