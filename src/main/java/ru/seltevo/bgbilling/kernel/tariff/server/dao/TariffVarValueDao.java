/*
 * Stores dated values of a tariff variable, where a null date_from or date_to leaves that side
 * open and both ends count as inclusive days. searchTariffVarValue pages through a variable's
 * values, newest start first. The two delete methods remove either all values of a variable or one
 * exact period. updateImpl first reshapes the variable's stored periods so that none overlaps the
 * incoming one, by deleting, trimming, shifting or splitting them. It then inserts the incoming
 * value through insertValue.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.SearchResult;

public class TariffVarValueDao
    extends AbstractDao<TariffVarValue>
{

    public TariffVarValueDao( Connection con )
    {
        super( con, "tariff_vars_value" );
    }

    public List<TariffVarValue> list() throws SQLException
    {
        return listImpl( null, null, "tariff_var_id" );
    }

    public void searchTariffVarValue( SearchResult<TariffVarValue> searchResult, int tariffVarId )
        throws SQLException
    {
        List<TariffVarValue> list = searchResult.getList();

        // The page comes from searchResult and the rows are appended to its list.
        // SQL_CALC_FOUND_ROWS is a MySQL modifier that lets the total count, ignoring the page
        // limit, be fetched after the query.
        list.addAll( listImpl( searchResult.getPage(), "SQL_CALC_FOUND_ROWS *", null, "tariff_var_id=?", "date_from desc", tariffVarId ) );
    }

    public int deleteTariffVarValues( int tariffVarId ) throws SQLException
    {
        String query = "DELETE FROM " + tableName + " WHERE tariff_var_id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, tariffVarId );
            // Returns the number of rows removed, which is 0 when the variable has no values.
            return ps.executeUpdate();
        }
    }

    public int deleteTariffVarValue( TariffVarValue tariffVarValue ) throws SQLException
    {
        // The period is matched exactly, and a null end is matched with IS NULL because an
        // equality test against NULL never matches in SQL.
        Objects.requireNonNull( tariffVarValue );

        String query = "DELETE FROM " + tableName + " WHERE tariff_var_id=?" +
            ( tariffVarValue.getDateFrom() == null ? " AND date_from IS NULL" : " AND date_from=?" ) +
            ( tariffVarValue.getDateTo() == null ? " AND date_to IS NULL" : " AND date_to=?" );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // The index advances only for ends that are set, so placeholders stay in step. For
            // example, a null dateFrom with a set dateTo binds dateTo at position 2.
            int index = 1;
            ps.setInt( index++, tariffVarValue.getTariffVarId() );

            if( tariffVarValue.getDateFrom() != null )
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( tariffVarValue.getDateFrom() ) );

            if( tariffVarValue.getDateTo() != null )
                ps.setDate( index++, TimeUtils.convertDateToSqlDate( tariffVarValue.getDateTo() ) );

            return ps.executeUpdate();
        }
    }

    @Override
    protected TariffVarValue getFromRS( ResultSet rs ) throws SQLException
    {
        return ormFromResultSet( rs, TariffVarValue.class );
    }

    @Override
    protected void updateImpl( TariffVarValue tariffVarValue ) throws SQLException
    {
        Objects.requireNonNull( tariffVarValue );

        // Which ends are set picks the branch below. Neighbouring periods are cut to the day
        // before the new start or moved to the day after the new end, because ends are inclusive
        // days.
        LocalDate localFrom = TimeUtils.convertDateToLocalDate( tariffVarValue.getDateFrom() );
        LocalDate localTo = TimeUtils.convertDateToLocalDate( tariffVarValue.getDateTo() );

        // редактируемое значение занимает весь период
        if( localFrom == null && localTo == null )
        {
            // удаляем все другие значения
            deleteTariffVarValues( tariffVarValue.getTariffVarId() );
        }
        else
        if( localFrom == null && localTo != null )
        {
            // удаляем значения, которые не продолжаются после окончания индексируемого
            String queryDelete = "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND date_to<=?";
            // Rows with an open date_to never satisfy date_to<=?, so they survive to the update
            // that follows. For example, with a new value ending on day 10, a row covering days
            // 1..8 is deleted here.
            try( PreparedStatement psDelete = con.prepareStatement( queryDelete ) )
            {
                int index = 1;
                psDelete.setInt( index++, tariffVarValue.getTariffVarId() );
                psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                psDelete.executeUpdate();
            }

            // переносим начало значений, которые начинаются до окончания индексируемого и продолжаются после него
            String queryUpdate =
                "UPDATE " + tableName + " SET date_from=? WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<=?) AND (date_to IS NULL OR date_to>?)";
            // For a new value ending on day 10, a row covering days 5..20 becomes 11..20, and a
            // fully open row becomes 11..open.
            try( PreparedStatement psUpdate = con.prepareStatement( queryUpdate ) )
            {
                int index = 1;
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo.plusDays( 1 ) ) );
                psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                psUpdate.executeUpdate();
            }
        }
        else
        if( localFrom != null && localTo == null )
        {
            // удаляем значения, которые начинаются с начала индексируемого периода или позже
            String queryDelete = "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND date_from>=?";
            // This delete must come before the update. Otherwise a row starting exactly on the new
            // start day, for example days 10..20, would be cut to 10..9 instead of being removed.
            try( PreparedStatement psDelete = con.prepareStatement( queryDelete ) )
            {
                int index = 1;
                psDelete.setInt( index++, tariffVarValue.getTariffVarId() );
                psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psDelete.executeUpdate();
            }

            // обрезаем значения, которые начинаются до начала индексируемого периода и продолжаются после него
            String queryUpdate =
                "UPDATE " + tableName + " SET date_to=? WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<=?) AND (date_to IS NULL OR date_to>=?)";
            // For a new value starting on day 10, a row covering days 5..20 becomes 5..9, and an
            // open-started row keeps its null start.
            try( PreparedStatement psUpdate = con.prepareStatement( queryUpdate ) )
            {
                int index = 1;
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom.minusDays( 1 ) ) );
                psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psUpdate.executeUpdate();
            }
        }
        else
        if( localFrom != null && localTo != null )
        {
            String query;

            // удаляем значения, которые полностью лежат внутри периода
            query = "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND date_to<=? AND date_from>=?";
            // Rows with either end NULL never match these comparisons, so open-ended rows are left
            // for the shift, trim and split steps below.
            try( PreparedStatement psDelete = con.prepareStatement( query ) )
            {
                int index = 1;
                psDelete.setInt( index++, tariffVarValue.getTariffVarId() );
                psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                psDelete.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psDelete.executeUpdate();
            }

            // переносим значения которые начинаются в интервал пересечения и заканчиваются после него
            query = "UPDATE " + tableName +
                " SET date_from=? WHERE tariff_var_id=? AND date_from IS NOT NULL AND date_from<=? AND date_from>=? AND (date_to IS NULL OR date_to>?)";
            // With a new period of days 10..20, a row covering days 15..30 is moved to 21..30.
            try( PreparedStatement psUpdate = con.prepareStatement( query ) )
            {
                int index = 1;
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo.plusDays( 1 ) ) );
                psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                psUpdate.executeUpdate();
            }

            // переносим значения которые начинаются до пересекаемого интервала и заканчиваются внутри него
            query = "UPDATE " + tableName +
                " SET date_to=? WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<=?) AND date_to IS NOT NULL AND date_to<=? AND date_to>=?";
            // With a new period of days 10..20, a row covering days 5..12 is trimmed to 5..9. Rows
            // that start inside the period were already deleted or moved, so only rows that start
            // earlier remain here.
            try( PreparedStatement psUpdate = con.prepareStatement( query ) )
            {
                int index = 1;
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom.minusDays( 1 ) ) );
                psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psUpdate.executeUpdate();
            }

            // если интервал попадает внутрь значений - разбить их на 2 части разделенные интервалом
            // выбираем данные
            String value = null;
            Date from = null;
            Date to = null;
            // Strict comparisons select only rows that contain the whole new period, such as days
            // 5..30 or 5..open for a new period of days 10..20. A row starting exactly on the new
            // start was handled by the shift above.
            query = "SELECT * FROM " + tableName +
                " WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<? ) AND ( date_to IS NULL OR date_to>? )";
            try( PreparedStatement psSelect = con.prepareStatement( query ) )
            {
                int index = 1;
                psSelect.setInt( index++, tariffVarValue.getTariffVarId() );
                psSelect.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                psSelect.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );

                try( ResultSet rs = psSelect.executeQuery() )
                {
                    // The loop keeps the fields of the last row read. When stored periods do not
                    // overlap, at most one row can contain the new period.
                    while( rs.next() )
                    {
                        value = rs.getString( "value" );
                        from = rs.getDate( "date_from" );
                        to = rs.getDate( "date_to" );
                    }
                }
            }

            // A non-null value is used as the sign that a containing row was found.
            if( value != null )
            {
                // The same condition as the select, so the containing row is replaced by its two
                // halves below.
                query = "DELETE FROM " + tableName +
                    " WHERE tariff_var_id=? AND ( date_from IS NULL OR date_from<? ) AND ( date_to IS NULL OR date_to>? )";
                try( PreparedStatement psUpdate = con.prepareStatement( query ) )
                {
                    int index = 1;
                    psUpdate.setInt( index++, tariffVarValue.getTariffVarId() );
                    psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localFrom ) );
                    psUpdate.setDate( index++, TimeUtils.convertLocalDateToSqlDate( localTo ) );
                    psUpdate.executeUpdate();
                }

                // The left half keeps the old start, which may be null, and ends the day before
                // the new start. For example, days 5..30 give 5..9 for a new period of days
                // 10..20.
                insertValue( tariffVarValue.getTariffVarId(),
                    TimeUtils.convertDateToSqlDate( from ),
                    TimeUtils.convertLocalDateToSqlDate( localFrom.minusDays( 1 ) ),
                    value );

                // The right half starts the day after the new end and keeps the old end, which may
                // be open. For example, days 5..30 give 21..30 for a new period of days 10..20.
                insertValue( tariffVarValue.getTariffVarId(),
                    TimeUtils.convertLocalDateToSqlDate( localTo.plusDays( 1 ) ),
                    TimeUtils.convertDateToSqlDate( to ),
                    value );
            }
        }

        // добавляем данные
        insertValue( tariffVarValue.getTariffVarId(),
            TimeUtils.convertDateToSqlDate( tariffVarValue.getDateFrom() ),
            TimeUtils.convertDateToSqlDate( tariffVarValue.getDateTo() ),
            tariffVarValue.getValue() );
    }

    /**
     * id is the tariff variable id, not a row id. Either date may be null for an open side, so
     * both go through psSetDateOrNull.
     */
    private void insertValue( int id, Date from, Date to, String value )
        throws SQLException
    {
        // Uses the MySQL INSERT ... SET form.
        String query = "INSERT INTO " + tableName + " SET tariff_var_id=?, date_from=?, date_to=?, value=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, id );
            psSetDateOrNull( ps, index++, from );
            psSetDateOrNull( ps, index++, to );
            ps.setString( index++, value );
            ps.executeUpdate();
        }
    }

}
