/*
 * Provides the shared read, replace, delete and history logic for one attribute value table, while
 * subclasses name the value columns, bind them and build a value from rows. Both get and the
 * history log go through read, which puts the cursor on the first row before calling getFromRS.
 * Update and delete first remove the stored rows. Update then reinserts through insert, and both
 * then call log, which reads the value back and writes it to history only when support names a log
 * table.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Значения атрибутов одного типа: по строке на пару (сущность, атрибут) в таблице table.
 * Столбцы сущности, атрибута и значения задаёт {@link EntityAttrDaoSupport}.
 */
public abstract class EntityAttrValueDao<A extends EntityAttr>
{
    protected final Connection con;
    protected final EntityAttrDaoSupport support;
    final String table;

    /**
     * Пользователь, от имени которого пишется история.
     */
    int userId;

    protected EntityAttrValueDao( Connection con, EntityAttrDaoSupport support, String table )
    {
        this.con = con;
        this.support = support;
        this.table = table;
    }

    /**
     * Столбцы значения (без столбцов сущности и атрибута) в порядке {@link #setValues}.
     */
    protected abstract String[] valueColumns();

    /**
     * Binds the values of valueColumns() in the same order, starting at index.
     */
    protected abstract void setValues( PreparedStatement ps, int index, A attr )
        throws SQLException;

    /**
     * Called with the cursor already on the first matching row; a subclass may advance it to read
     * further rows.
     */
    protected abstract A getFromRS( ResultSet rs, int entityId, int entitySpecAttrId )
        throws SQLException;

    protected String selectQuery()
    {
        return "SELECT * FROM " + table + " WHERE " + support.idName() + "=? AND " + support.typeName() + "=?";
    }

    public A get( int entityId, int entitySpecAttrId )
        throws BGException
    {
        try
        {
            return read( entityId, entitySpecAttrId );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    private A read( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( selectQuery() ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // When no row matches, the result is null and getFromRS is not called.
                return rs.next() ? getFromRS( rs, entityId, entitySpecAttrId ) : null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        String[] columns = valueColumns();
        // With one value column v, this builds INSERT INTO table SET idName=?, typeName=?, v=?, so
        // the subclass values start at parameter 3.
        StringBuilder query = new StringBuilder( "INSERT INTO " ).append( table ).append( " SET " )
            .append( support.idName() ).append( "=?, " ).append( support.typeName() ).append( "=?" );
        for( String column : columns )
        {
            query.append( ", " ).append( column ).append( "=?" );
        }
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, attr.getEntitySpecAttrId() );
            // The cast is unchecked, so attr has to be of the type this DAO handles.
            setValues( ps, 3, (A)attr );
            ps.executeUpdate();
        }
    }

    /**
     * Заменяет значение атрибута сущности.
     */
    public boolean update( int entityId, AbstractSpecAttr specAttr, EntityAttr attr )
        throws SQLException
    {
        deleteValue( entityId, specAttr );
        // Insert takes the attribute id from attr, so it is copied from specAttr first.
        attr.setEntitySpecAttrId( specAttr.getId() );
        insert( entityId, attr );
        log( entityId, specAttr );
        // Always returns true; failures surface as SQLException.
        return true;
    }

    /**
     * @return true, если значение было.
     */
    public boolean delete( int entityId, AbstractSpecAttr specAttr )
        throws SQLException
    {
        boolean deleted = deleteValue( entityId, specAttr );
        if( deleted )
        {
            log( entityId, specAttr );
        }
        return deleted;
    }

    protected boolean deleteValue( int entityId, AbstractSpecAttr specAttr )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + support.idName() + "=? AND " + support.typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, specAttr.getId() );
            // True when at least one row was removed; for subclasses that store several rows per
            // pair, all of them go.
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Столбцы таблицы истории (кроме сущности, атрибута, времени и пользователя) в порядке {@link #logValues}.
     */
    protected String[] logColumns()
    {
        return new String[] { support.defaultValueName() };
    }

    protected String[] logValues( A attr )
    {
        return new String[] { attr.toString() };
    }

    /**
     * Пишет в историю сохранённое значение атрибута (null, если его больше нет), когда support ведёт историю атрибута.
     */
    private void log( int entityId, AbstractSpecAttr specAttr )
        throws SQLException
    {
        String logTable = support.logTable( table, specAttr );
        if( logTable == null )
        {
            return;
        }
        A attr = read( entityId, specAttr.getId() );
        String[] columns = logColumns();
        // After a delete the value is gone, so each history column is bound with a null string.
        String[] values = attr != null ? logValues( attr ) : new String[columns.length];
        StringBuilder query = new StringBuilder( "INSERT INTO " ).append( logTable ).append( " SET " )
            .append( support.idName() ).append( "=?, " ).append( support.typeName() ).append( "=?, dt_change=NOW(), user_id=?" );
        for( String column : columns )
        {
            query.append( ", " ).append( column ).append( "=?" );
        }
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, specAttr.getId() );
            // Parameters 1 to 3 are the entity, the attribute and the user; history values follow
            // from 4 in logColumns order.
            ps.setInt( 3, userId );
            for( int i = 0; i < values.length; i++ )
            {
                ps.setString( 4 + i, values[i] );
            }
            ps.executeUpdate();
        }
    }

    /**
     * Атрибут спецификации можно удалить, если ни у одной сущности нет его значения.
     */
    public boolean checkEntitySpecAttrDelete( int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM " + table + " WHERE " + support.typeName() + "=? LIMIT 1" ) )
        {
            ps.setInt( 1, entitySpecAttrId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // True when no row uses the attribute; LIMIT 1 stops at the first match.
                return !rs.next();
            }
        }
    }
}
