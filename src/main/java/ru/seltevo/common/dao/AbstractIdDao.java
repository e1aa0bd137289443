package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * DAO бинов с кодом (колонка id); ошибки базы отдаёт как BGException.
 */
public abstract class AbstractIdDao<T extends Id>
    extends AbstractDao<T>
{
    protected AbstractIdDao( Connection con, String tableName )
    {
        super( con, tableName );
    }

    protected AbstractIdDao( Connection con, String tableName, int moduleId )
    {
        super( con, tableName, moduleId );
    }

    public T get( int id )
        throws BGException
    {
        // getById already turns SQLException into BGException.
        return getById( id );
    }

    /** Удаляет запись по коду; возвращает число удалённых строк. */
    public int delete( int id )
        throws Exception
    {
        // Goes through deleteImpl so an override applies to every delete by id; SQLException
        // escapes unwrapped here.
        return deleteImpl( id );
    }

    protected int deleteImpl( int id )
        throws BGException, SQLException
    {
        return deleteById( id );
    }
}
