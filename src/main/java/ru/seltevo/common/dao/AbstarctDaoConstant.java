/*
 * Base for DAOs that work on one table through a JDBC connection supplied from outside. It binds
 * parameters from Java types, builds period and ORDER BY fragments, and runs SELECT and DELETE
 * queries built from the table name and caller fragments. It also maps rows to and from beans
 * whose setters carry @Column. The generated SQL is MySQL-style: backticks, INSERT ... SET, and
 * SQL_CALC_FOUND_ROWS with FOUND_ROWS(). Statements prepared per call are closed at once; those
 * from cachedStatement stay open until closeStatements is called.
 */
package ru.seltevo.common.dao;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.Column;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Основа DAO: соединение, имя таблицы (для модуля - с суффиксом _&lt;код модуля&gt;) и общие
 * помощники для запросов. Выборки и разбор строк здесь же, чтобы ими пользовались все DAO.
 */
public abstract class AbstarctDaoConstant
{
    /**
     * Whitelist for columns in getSQLOrder: letters, digits, underscore, dot and backtick only.
     * "t.title" passes; anything with spaces, quotes or ";" does not.
     */
    private static final Pattern SORT_KEY = Pattern.compile( "[\\w.`]+" );

    /** Допустимый текст ORDER BY: колонки, функции, запятые и ASC/DESC, без кавычек и ";". */
    protected static final Pattern orderByPattern = Pattern.compile( "[\\w\\s.,`()]+" );

    /**
     * Never closed by this class.
     */
    protected Connection con;
    protected String tableName;
    protected int moduleId;

    /** Ключи сортировки клиента - колонки таблицы (для getSQLOrder). */
    protected Map<String, String> fields;

    private Logger logger;

    /** Запросы, подготовленные один раз на время жизни DAO (закрывает closeStatements). */
    private Map<String, PreparedStatement> statements;

    protected AbstarctDaoConstant()
    {
    }

    protected AbstarctDaoConstant( Connection con )
    {
        this.con = con;
    }

    protected AbstarctDaoConstant( Connection con, String tableName )
    {
        this( con, tableName, 0 );
    }

    protected AbstarctDaoConstant( Connection con, String tableName, int moduleId )
    {
        this.con = con;
        this.moduleId = moduleId;
        // Table "contract" with module 5 becomes "contract_5"; a module of 0 or less, or a null
        // name, leaves the name as given.
        this.tableName = tableName != null && moduleId > 0 ? tableName + "_" + moduleId : tableName;
    }

    public Connection getConnection()
    {
        return con;
    }

    public String getTableName()
    {
        return tableName;
    }

    protected Logger getLogger()
    {
        // Created on first use for the runtime class, so subclasses log under their own names.
        if( logger == null )
        {
            logger = LogManager.getLogger( getClass() );
        }
        return logger;
    }

    protected void logError( Throwable ex )
    {
        getLogger().error( ex.getMessage(), ex );
    }

    protected void logError( String message, Throwable ex )
    {
        getLogger().error( message, ex );
    }

    /** Ошибку базы пишет в журнал и передаёт дальше как BGException. */
    protected void processException( SQLException ex )
        throws BGException
    {
        logError( ex );
        // Always throws; callers receive the SQLException wrapped, after it has been logged.
        throw new BGException( ex );
    }

    // ------------------------------------------------------------------ parameters

    protected void setStatementParam( PreparedStatement ps, int index, Object value )
        throws SQLException
    {
        // Null is bound as Types.NULL, with no column type.
        if( value == null )
        {
            ps.setNull( index, Types.NULL );
        }
        else if( value instanceof Timestamp || value instanceof java.sql.Date || value instanceof java.sql.Time )
        {
            // The java.sql types are subclasses of java.util.Date, so they are caught here, before
            // the Date branch, and bound unchanged; a plain Date becomes a Timestamp.
            ps.setObject( index, value );
        }
        else if( value instanceof Date date )
        {
            ps.setTimestamp( index, new Timestamp( date.getTime() ) );
        }
        else if( value instanceof Calendar calendar )
        {
            ps.setTimestamp( index, new Timestamp( calendar.getTimeInMillis() ) );
        }
        else if( value instanceof LocalDate localDate )
        {
            ps.setDate( index, java.sql.Date.valueOf( localDate ) );
        }
        else if( value instanceof LocalDateTime localDateTime )
        {
            ps.setTimestamp( index, Timestamp.valueOf( localDateTime ) );
        }
        else if( value instanceof Enum<?> e )
        {
            // Enums are stored as their name, which readColumn maps back.
            ps.setString( index, e.name() );
        }
        else
        {
            // Every other type is left to the driver.
            ps.setObject( index, value );
        }
    }

    protected void setStatementParams( PreparedStatement ps, int startIndex, Object... params )
        throws SQLException
    {
        if( params == null )
        {
            // A single null vararg arrives as a null array, so no parameter is set at all.
            return;
        }
        int index = startIndex;
        for( Object param : params )
        {
            // Parameters take consecutive indexes from startIndex, in argument order.
            setStatementParam( ps, index++, param );
        }
    }

    protected void psSetIntOrNull( PreparedStatement ps, int index, Integer value )
        throws SQLException
    {
        if( value == null )
        {
            ps.setNull( index, Types.INTEGER );
        }
        else
        {
            ps.setInt( index, value );
        }
    }

    protected void psSetDateOrNull( PreparedStatement ps, int index, Date value )
        throws SQLException
    {
        if( value == null )
        {
            ps.setNull( index, Types.DATE );
        }
        else
        {
            // A java.sql.Date is passed as is; any other Date is wrapped by its milliseconds.
            ps.setDate( index, value instanceof java.sql.Date sqlDate ? sqlDate : new java.sql.Date( value.getTime() ) );
        }
    }

    protected void psSetDateOrNull( PreparedStatement ps, int index, LocalDate value )
        throws SQLException
    {
        psSetDateOrNull( ps, index, value != null ? java.sql.Date.valueOf( value ) : null );
    }

    protected void psSetTimestampOrNull( PreparedStatement ps, int index, LocalDateTime value )
        throws SQLException
    {
        if( value == null )
        {
            ps.setNull( index, Types.TIMESTAMP );
        }
        else
        {
            ps.setTimestamp( index, Timestamp.valueOf( value ) );
        }
    }

    protected void psSetTimestampOrNull( PreparedStatement ps, int index, Date value )
        throws SQLException
    {
        if( value == null )
        {
            ps.setNull( index, Types.TIMESTAMP );
        }
        else
        {
            ps.setTimestamp( index, new Timestamp( value.getTime() ) );
        }
    }

    /**
     * Условие " AND column&gt;=? AND column&lt;?" для заданных границ периода: день конца входит
     * целиком (и для колонок с временем).
     */
    protected String queryPeriod( Period period, String column )
    {
        // Must pair with psSetPeriod on the same period: both test the same bounds in the same
        // order, so the placeholders and the values line up.
        StringBuilder result = new StringBuilder();
        if( period != null )
        {
            if( period.getDateFrom() != null )
            {
                result.append( " AND " ).append( column ).append( ">=?" );
            }
            if( period.getDateTo() != null )
            {
                result.append( " AND " ).append( column ).append( "<?" );
            }
        }
        return result.toString();
    }

    /** Параметры условия queryPeriod; возвращает следующий свободный индекс. */
    protected int psSetPeriod( PreparedStatement ps, int index, Period period )
        throws SQLException
    {
        if( period != null )
        {
            if( period.getDateFrom() != null )
            {
                // Assumes getLocalDateFrom() is set whenever getDateFrom() is.
                ps.setDate( index++, java.sql.Date.valueOf( period.getLocalDateFrom() ) );
            }
            if( period.getDateTo() != null )
            {
                // The upper bound is the day after the end: a period ending on day N binds
                // column<N+1, so rows at any time on day N match.
                LocalDate dayAfter = period.getLocalDateTo().plusDays( 1 );
                ps.setDate( index++, java.sql.Date.valueOf( dayAfter ) );
            }
        }
        // Example: with both bounds set, index 3 goes in and 5 comes out.
        return index;
    }

    /**
     * " ORDER BY ..." по ключам сортировки клиента ("ключ" или "ключ desc"); ключ переводится в
     * колонку через fields, ключи вне fields (если он задан) пропускаются.
     */
    protected String getSQLOrder( String[] sort, Map<String, String> fields )
    {
        if( sort == null || sort.length == 0 )
        {
            return "";
        }
        List<String> items = new ArrayList<>();
        for( String item : sort )
        {
            if( item == null || item.isBlank() )
            {
                continue;
            }
            // Example with fields {date->c.date, title->c.title} and sort {"-date", "title asc",
            // "x"}: "-date" gives c.date DESC, "title asc" gives c.title, and "x" has no mapping
            // and is dropped. The result is " ORDER BY c.date DESC, c.title".
            String[] parts = item.trim().split( "\\s+" );
            String key = parts[0];
            boolean desc = key.startsWith( "-" );
            if( desc )
            {
                key = key.substring( 1 );
            }
            if( parts.length > 1 )
            {
                // A second word overrides the minus sign: "-date asc" sorts ascending.
                desc = "desc".equalsIgnoreCase( parts[1] );
            }
            // The parameter fields hides the field of the same name; when it is null, keys are
            // used as columns directly but must still pass SORT_KEY.
            String column = fields != null ? fields.get( key ) : key;
            if( column == null || !SORT_KEY.matcher( column ).matches() )
            {
                continue;
            }
            items.add( column + (desc ? " DESC" : "") );
        }
        // Blank or fully rejected input gives an empty string, so the result can be appended
        // unconditionally.
        return items.isEmpty() ? "" : " ORDER BY " + String.join( ", ", items );
    }

    // ------------------------------------------------------------------ id beans

    protected String sqlCommandAndTable( boolean update )
    {
        return (update ? "UPDATE " : "INSERT INTO ") + tableName;
    }

    protected String sqlWhereId( boolean update )
    {
        return update ? " WHERE id=?" : "";
    }

    /** INSERT или UPDATE (по коду бина) полей fields; значения ставит вызывающий, код - executeUpdate. */
    protected <B extends Id> PreparedStatement prepareStatement( B bean, List<String> fields )
        throws SQLException
    {
        // An id above 0 means the row exists. For fields [title, date] and id 7 the query is
        // UPDATE t SET `title`=?, `date`=? WHERE id=?, with the id going in at index 3; with id 0
        // it is INSERT INTO t SET ... and has no WHERE.
        boolean update = bean.getId() > 0;
        StringBuilder query = new StringBuilder( sqlCommandAndTable( update ) ).append( " SET " );
        for( int i = 0; i < fields.size(); i++ )
        {
            if( i > 0 )
            {
                query.append( ", " );
            }
            query.append( '`' ).append( fields.get( i ) ).append( "`=?" );
        }
        query.append( sqlWhereId( update ) );
        // Generated keys are requested for both forms; executeUpdate reads them only after an
        // INSERT.
        return con.prepareStatement( query.toString(), Statement.RETURN_GENERATED_KEYS );
    }

    /**
     * Выполняет запрос из prepareStatement/sqlCommandAndTable: при изменении ставит код в параметр
     * index, при добавлении записывает в бин полученный код.
     */
    protected <B extends Id> void executeUpdate( B bean, int index, PreparedStatement ps )
        throws SQLException
    {
        // index must be the placeholder after the field values, that is fields.size()+1.
        if( bean.getId() > 0 )
        {
            ps.setInt( index, bean.getId() );
            ps.executeUpdate();
        }
        else
        {
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() )
            {
                if( rs.next() )
                {
                    // If no generated key comes back, the bean keeps its id.
                    bean.setId( rs.getInt( 1 ) );
                }
            }
        }
    }

    // ------------------------------------------------------------------ select

    /** Чтение бина из текущей строки. */
    @FunctionalInterface
    protected interface RowReader<R, E extends Exception>
    {
        /**
         * Called once per row with the cursor already positioned; E lets a reader throw its own
         * checked exception through readList and selectList.
         */
        public R read( ResultSet rs )
            throws SQLException, E;
    }

    protected <R, E extends Exception> List<R> readList( ResultSet rs, RowReader<R, E> reader )
        throws SQLException, E
    {
        List<R> result = new ArrayList<>();
        // Reads every remaining row from the current cursor position.
        while( rs.next() )
        {
            result.add( reader.read( rs ) );
        }
        return result;
    }

    /**
     * SELECT what FROM таблицы [join] [WHERE where] [ORDER BY orderBy] [LIMIT страницы]. С
     * заданной страницей считает и все подходящие строки (SQL_CALC_FOUND_ROWS) и пишет их число в
     * страницу.
     */
    protected <R, E extends Exception> List<R> selectList( Page page, String what, String join, String where, String orderBy,
                                                           RowReader<R, E> reader, Object... params )
        throws SQLException, E
    {
        // A blank column list means all columns.
        String select = what == null || what.isBlank() ? "*" : what;
        boolean countRows = page != null;
        // The check is case-insensitive, so a caller's own SQL_CALC_FOUND_ROWS is not doubled.
        if( countRows && !select.toUpperCase().contains( "SQL_CALC_FOUND_ROWS" ) )
        {
            select = "SQL_CALC_FOUND_ROWS " + select;
        }
        // join, where and orderBy are inserted as text; values belong in ? placeholders, bound
        // from 1 in the order they appear, with join placeholders first.
        StringBuilder query = new StringBuilder( "SELECT " ).append( select ).append( " FROM " ).append( tableName );
        if( join != null && !join.isBlank() )
        {
            query.append( ' ' ).append( join );
        }
        if( where != null && !where.isBlank() )
        {
            query.append( " WHERE " ).append( where );
        }
        if( orderBy != null && !orderBy.isBlank() )
        {
            query.append( " ORDER BY " ).append( orderBy );
        }
        query.append( Page.toSqlLimit( page ) );

        List<R> result;
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            setStatementParams( ps, 1, params );
            try( ResultSet rs = ps.executeQuery() )
            {
                result = readList( rs, reader );
            }
        }
        if( countRows )
        {
            // FOUND_ROWS() reports on the last SELECT run on this connection, so when a page is
            // given the reader must not run its own queries on con.
            page.setRecordCount( foundRows() );
        }
        return result;
    }

    /** Первая строка по условию или null. */
    protected <R, E extends Exception> R selectFirst( String where, RowReader<R, E> reader, Object... params )
        throws SQLException, E
    {
        // No ordering is applied; the row returned is whichever the database yields first.
        String query = "SELECT * FROM " + tableName + (where != null && !where.isBlank() ? " WHERE " + where : "") + " LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            setStatementParams( ps, 1, params );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? reader.read( rs ) : null;
            }
        }
    }

    /** DELETE по условию; возвращает число удалённых строк. */
    protected int deleteWhere( String where, Object... params )
        throws SQLException
    {
        // A null or blank where deletes every row of the table.
        String query = "DELETE FROM " + tableName + (where != null && !where.isBlank() ? " WHERE " + where : "");
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            setStatementParams( ps, 1, params );
            return ps.executeUpdate();
        }
    }

    /** Подготовленный запрос, общий для повторных вызовов этого DAO. */
    protected PreparedStatement cachedStatement( String query )
        throws SQLException
    {
        if( statements == null )
        {
            statements = new LinkedHashMap<>();
        }
        // Keyed by exact query text; a statement closed elsewhere is prepared again.
        PreparedStatement ps = statements.get( query );
        if( ps == null || ps.isClosed() )
        {
            ps = con.prepareStatement( query );
            statements.put( query, ps );
        }
        // Callers leave it open; parameters bound by earlier calls remain until they are
        // overwritten.
        return ps;
    }

    protected void closeStatements()
        throws SQLException
    {
        if( statements == null )
        {
            return;
        }
        // Keeps closing after a failure, clears the map, then rethrows the last error.
        SQLException error = null;
        for( PreparedStatement ps : statements.values() )
        {
            try
            {
                ps.close();
            }
            catch( SQLException ex )
            {
                error = ex;
            }
        }
        statements.clear();
        if( error != null )
        {
            throw error;
        }
    }

    /** Строка по коду через общий подготовленный запрос; null, если её нет. */
    protected <R, E extends Exception> R selectById( int id, RowReader<R, E> reader )
        throws SQLException, E
    {
        // One statement per DAO is reused; only the ResultSet is closed here.
        PreparedStatement ps = cachedStatement( "SELECT * FROM " + tableName + " WHERE id=?" );
        ps.setInt( 1, id );
        try( ResultSet rs = ps.executeQuery() )
        {
            return rs.next() ? reader.read( rs ) : null;
        }
    }

    protected int deleteById( int id )
        throws SQLException
    {
        return deleteWhere( "id=?", id );
    }

    /** Число строк последнего запроса с SQL_CALC_FOUND_ROWS на этом соединении. */
    protected int foundRows()
        throws SQLException
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
        {
            // Returns 0 if the server sends back no row.
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    // ------------------------------------------------------------------ mapping by @Column

    private static Map<String, Method> columnSetters( Class<?> clazz )
    {
        Map<String, Method> result = new LinkedHashMap<>();
        for( Method method : clazz.getMethods() )
        {
            Column column = method.getAnnotation( Column.class );
            // Only public, non-static methods (inherited ones included) with one parameter and
            // @Column qualify; the matching getter is found later by name.
            if( column != null && method.getParameterCount() == 1 && !Modifier.isStatic( method.getModifiers() ) )
            {
                // The column name is the annotation's name, or else it is derived from the setter:
                // setUserId gives userId.
                String name = column.name() != null && !column.name().isEmpty() ? column.name() : propertyName( method.getName() );
                // an override narrows the return type: both bridge and real method carry the annotation
                if( !result.containsKey( name ) || !method.isBridge() )
                {
                    // A non-bridge method always replaces an earlier entry, while a bridge only
                    // fills an empty slot, so the typed setter wins in either listing order.
                    result.put( name, method );
                }
            }
        }
        return result;
    }

    private static String propertyName( String setterName )
    {
        // setTitle gives title; a name without "set" only loses its first capital; plain "set"
        // gives an empty name.
        String name = setterName.startsWith( "set" ) ? setterName.substring( 3 ) : setterName;
        return name.isEmpty() ? name : Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 );
    }

    private static Object readColumn( ResultSet rs, String column, Class<?> type )
        throws SQLException
    {
        // Primitive targets get 0 (false for boolean) for SQL NULL, while boxed targets get null
        // through wasNull: NULL into an int setter gives 0, into an Integer setter null.
        if( type == int.class || type == Integer.class )
        {
            int value = rs.getInt( column );
            return type == Integer.class && rs.wasNull() ? null : value;
        }
        if( type == long.class || type == Long.class )
        {
            long value = rs.getLong( column );
            return type == Long.class && rs.wasNull() ? null : value;
        }
        if( type == short.class || type == Short.class )
        {
            short value = rs.getShort( column );
            return type == Short.class && rs.wasNull() ? null : value;
        }
        if( type == byte.class || type == Byte.class )
        {
            byte value = rs.getByte( column );
            return type == Byte.class && rs.wasNull() ? null : value;
        }
        if( type == boolean.class || type == Boolean.class )
        {
            boolean value = rs.getBoolean( column );
            return type == Boolean.class && rs.wasNull() ? null : value;
        }
        if( type == double.class || type == Double.class )
        {
            double value = rs.getDouble( column );
            return type == Double.class && rs.wasNull() ? null : value;
        }
        if( type == float.class || type == Float.class )
        {
            float value = rs.getFloat( column );
            return type == Float.class && rs.wasNull() ? null : value;
        }
        if( type == String.class )
        {
            return rs.getString( column );
        }
        if( type == BigDecimal.class )
        {
            return rs.getBigDecimal( column );
        }
        if( type == LocalDateTime.class )
        {
            Timestamp value = rs.getTimestamp( column );
            return value != null ? value.toLocalDateTime() : null;
        }
        if( type == LocalDate.class )
        {
            java.sql.Date value = rs.getDate( column );
            return value != null ? value.toLocalDate() : null;
        }
        if( type == java.sql.Date.class )
        {
            return rs.getDate( column );
        }
        if( type == Timestamp.class )
        {
            return rs.getTimestamp( column );
        }
        if( type == java.sql.Time.class )
        {
            return rs.getTime( column );
        }
        // Reached only by java.util.Date and subclasses other than the three java.sql types above;
        // the value is a plain Date built from the timestamp.
        if( Date.class.isAssignableFrom( type ) )
        {
            Timestamp value = rs.getTimestamp( column );
            return value != null ? new Date( value.getTime() ) : null;
        }
        if( type == Calendar.class )
        {
            Timestamp value = rs.getTimestamp( column );
            if( value == null )
            {
                return null;
            }
            // A Calendar in the default time zone and locale, set to the timestamp's instant.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis( value.getTime() );
            return calendar;
        }
        if( type.isEnum() )
        {
            String value = rs.getString( column );
            if( value == null )
            {
                return null;
            }
            for( Object constant : type.getEnumConstants() )
            {
                Enum<?> e = (Enum<?>)constant;
                // Matches either the stored name or the ordinal as text: "1" gives the second
                // constant, and anything else gives null.
                if( e.name().equals( value ) || String.valueOf( e.ordinal() ).equals( value ) )
                {
                    return e;
                }
            }
            return null;
        }
        // Any other type gets whatever the driver returns, and the setter must accept it.
        return rs.getObject( column );
    }

    /** Бин класса clazz из текущей строки: колонки - по @Column на сеттерах. */
    protected <R> R ormFromResultSet( ResultSet rs, Class<R> clazz )
        throws SQLException
    {
        try
        {
            // Needs a no-argument constructor that can be called here; otherwise the reflection
            // error becomes an SQLException.
            R result = clazz.getDeclaredConstructor().newInstance();
            ResultSetMetaData meta = rs.getMetaData();
            Set<String> columns = new HashSet<>();
            for( int i = 1; i <= meta.getColumnCount(); i++ )
            {
                // Labels (aliases) are lowercased so annotation names match regardless of case; a
                // setter whose column is absent is not called, and that property keeps its
                // default.
                columns.add( meta.getColumnLabel( i ).toLowerCase() );
            }
            for( Map.Entry<String, Method> entry : columnSetters( clazz ).entrySet() )
            {
                if( !columns.contains( entry.getKey().toLowerCase() ) )
                {
                    continue;
                }
                Method setter = entry.getValue();
                // The annotation name also serves as the lookup key in the ResultSet; JDBC lookup
                // by column label ignores case.
                setter.invoke( result, readColumn( rs, entry.getKey(), setter.getParameterTypes()[0] ) );
            }
            return result;
        }
        catch( SQLException ex )
        {
            throw ex;
        }
        catch( ReflectiveOperationException ex )
        {
            // Covers a missing constructor and exceptions thrown inside setters, which arrive as
            // InvocationTargetException.
            throw new SQLException( "Ошибка чтения " + clazz.getName() + ": " + ex.getMessage(), ex );
        }
    }

    private static Method getter( Class<?> clazz, Method setter )
    {
        // Uses the setter's name minus "set": setActive looks for getActive(), then isActive().
        String name = setter.getName().startsWith( "set" ) ? setter.getName().substring( 3 ) : setter.getName();
        for( String prefix : new String[] { "get", "is" } )
        {
            try
            {
                Method method = clazz.getMethod( prefix + name );
                if( method.getParameterCount() == 0 )
                {
                    return method;
                }
            }
            catch( NoSuchMethodException e )
            {
                // следующий префикс
            }
        }
        return null;
    }

    /**
     * Записывает бин по @Column на сеттерах: бин с кодом больше 0 - UPDATE по id, иначе INSERT с
     * записью полученного кода в бин.
     */
    protected <B extends Id> void ormUpdateImpl( B bean )
        throws SQLException
    {
        Class<?> clazz = bean.getClass();
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        try
        {
            for( Map.Entry<String, Method> entry : columnSetters( clazz ).entrySet() )
            {
                // The id column is never written as a field: an update puts it in WHERE, and an
                // insert gets it back as a generated key.
                if( "id".equalsIgnoreCase( entry.getKey() ) )
                {
                    continue;
                }
                Method getter = getter( clazz, entry.getValue() );
                if( getter == null )
                {
                    // Columns without a public getter are left out of the statement.
                    continue;
                }
                fields.add( entry.getKey() );
                // Values are read before the statement is prepared, in the same order as fields.
                values.add( getter.invoke( bean ) );
            }
        }
        catch( ReflectiveOperationException ex )
        {
            throw new SQLException( "Ошибка записи " + clazz.getName() + ": " + ex.getMessage(), ex );
        }

        try( PreparedStatement ps = prepareStatement( bean, fields ) )
        {
            int index = 1;
            for( Object value : values )
            {
                setStatementParam( ps, index++, value );
            }
            // After the loop index is fields.size()+1, the slot for WHERE id=?.
            executeUpdate( bean, index, ps );
        }
    }
}
