/*
 * Reads and activates payment cards in the per-module table card_<moduleId>, over a Connection
 * that the caller supplies. findCard loads a Card by its number. activated then moves a ready card
 * to a new status, binds it to the card's contract, stamps the activation time and updates the
 * Card object when it succeeds. SQL errors come out as BGException.
 */
package ru.seltevo.bgbilling.modules.card.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;

/**
 * Карты оплаты модуля (таблица card_<mid>).
 */
public class CardDao
{
    /**
     * Borrowed connection: the DAO closes only the statements and result sets it opens, never this
     * connection.
     */
    private final Connection con;
    private final String tableName;

    public CardDao( Connection con, int moduleId )
    {
        this.con = con;
        // The table name is built from the module id, so each module id addresses its own card
        // table.
        this.tableName = "card_" + moduleId;
    }

    /**
     * Карта по номеру; null - нет такой.
     */
    public Card findCard( String number )
        throws BGException
    {
        String query = "SELECT * FROM " + tableName + " WHERE number=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setString( 1, number );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first matching row is read; any further rows with the same number are
                // not looked at.
                if( rs.next() )
                {
                    Card card = new Card();
                    card.setId( rs.getLong( "id" ) );
                    card.setNumber( rs.getString( "number" ) );
                    card.setCardPinCode( rs.getString( "pin_code" ) );
                    card.setDateBegin( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) );
                    card.setDateEnd( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) );
                    card.setStatus( rs.getInt( "status" ) );
                    card.setServicePayId( rs.getInt( "sid" ) );
                    card.setPaymentType( rs.getInt( "pt" ) );
                    card.setSumma( rs.getBigDecimal( "summa" ).toPlainString() );
                    card.setContractId( rs.getInt( "cid" ) );
                    return card;
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return null;
    }

    /**
     * Активирует готовую (status=1) карту для договора карты с новым статусом; false - карта уже
     * использована или заблокирована.
     */
    public boolean activated( Card card, int status )
        throws BGException
    {
        // The status=1 condition makes the update conditional. If the card was activated or
        // blocked after findCard, no row matches, and the method returns false without overwriting
        // anything.
        String query = "UPDATE " + tableName + " SET status=?, cid=?, activated=? WHERE id=? AND status=1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, status );
            ps.setInt( 2, card.getContractId() );
            ps.setTimestamp( 3, new Timestamp( System.currentTimeMillis() ) );
            ps.setLong( 4, card.getId() );
            boolean result = ps.executeUpdate() > 0;
            if( result )
            {
                card.setStatus( status );
            }
            return result;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
