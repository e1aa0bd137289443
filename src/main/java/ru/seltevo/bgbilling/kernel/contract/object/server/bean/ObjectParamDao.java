/*
 * Directory DAO for object parameter descriptions. The base class runs the queries and calls
 * getFromRS to map each row and updateImpl to save one description. The two getParamList overloads
 * list either all descriptions or those of one attribute type code, both ordered by title.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Параметры объектов договоров (таблица object_param: id, title, type, history, comment).
 */
public class ObjectParamDao
    extends AbstractDirectoryIdDao<ObjectParam>
{
    public ObjectParamDao( Connection con )
    {
        super( con, "object_param" );
    }

    @Override
    protected ObjectParam getFromRS( ResultSet rs )
        throws SQLException
    {
        ObjectParam param = new ObjectParam()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setTypeId( rs.getInt( "type" ) )
            .setHistory( rs.getBoolean( "history" ) );
        param.setComment( rs.getString( "comment" ) );
        return param;
    }

    @Override
    protected void updateImpl( ObjectParam param )
        throws SQLException
    {
        // An id above zero updates that row; otherwise a new row is inserted with the same SET
        // list.
        boolean update = param.getId() > 0;
        String query = ( update ? "UPDATE " : "INSERT INTO " ) + tableName + " SET title=?, type=?, history=?, comment=?"
            + ( update ? " WHERE id=?" : "" );
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, param.getTitle() );
            ps.setInt( 2, param.getTypeId() );
            ps.setBoolean( 3, param.isHistory() );
            // A null comment is stored as an empty string, so after a save a read returns an empty
            // comment rather than null.
            ps.setString( 4, param.getComment() == null ? "" : param.getComment() );
            if( update )
            {
                ps.setInt( 5, param.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // The new id comes from the generated keys; unlike ContractObjectDao, there is no
                // entity id to mirror.
                param.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    /**
     * Все параметры, по названию.
     */
    public List<ObjectParam> getParamList()
        throws BGException
    {
        // A null where clause lists every row.
        return list( null, "title" );
    }

    /**
     * Параметры заданного типа атрибута.
     */
    public List<ObjectParam> getParamList( int type )
        throws BGException
    {
        // type is the attribute type code; the service passes EntitySpecAttrType.LIST.getCode() to
        // list the list parameters.
        return list( "type=?", "title", type );
    }
}
