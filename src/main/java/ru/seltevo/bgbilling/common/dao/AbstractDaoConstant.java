/*
 * Base for DAOs that have a connection and a table but no bean type. The constructors only pass
 * the connection, the table name and the module id up to AbstarctDaoConstant. Its getFromRS is the
 * fallback row mapper, and AbstractDao narrows it to a bean.
 */
package ru.seltevo.bgbilling.common.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

import ru.seltevo.common.dao.AbstarctDaoConstant;

/**
 * Основа DAO без бина: соединение, таблица и помощники запросов.
 */
public abstract class AbstractDaoConstant
    extends AbstarctDaoConstant
{
    protected AbstractDaoConstant()
    {
    }

    protected AbstractDaoConstant( Connection con )
    {
        super( con );
    }

    protected AbstractDaoConstant( Connection con, String tableName )
    {
        super( con, tableName );
    }

    protected AbstractDaoConstant( Connection con, String tableName, int moduleId )
    {
        super( con, tableName, moduleId );
    }

    /** Текущая строка как карта колонка - значение (DAO с бином переопределяют). */
    protected Object getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        ResultSetMetaData meta = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>();
        // JDBC columns are numbered from 1. The key is the column label, meaning the alias when
        // one is given. LinkedHashMap keeps the select order, so SELECT id, title AS t gives the
        // keys id, then t.
        for( int i = 1; i <= meta.getColumnCount(); i++ )
        {
            row.put( meta.getColumnLabel( i ), rs.getObject( i ) );
        }
        return row;
    }
}
