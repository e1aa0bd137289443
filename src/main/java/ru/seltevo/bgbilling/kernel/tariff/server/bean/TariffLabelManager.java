/*
 * Reads and writes tariff labels, which form a tree of titled rows in tariff_label, and the links
 * between labels and tariff plans, which are rows in tariff_label_link. Every method works on the
 * connection given at construction, and none of them commits or closes it. The reading methods and
 * the label save and remove methods wrap any failure in BGException, while setTariffLabelIds lets
 * SQLException through. Label removal deletes the label's links before the label row.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class TariffLabelManager
{
    protected static final String TABLE_TARIFF_LABEL = "tariff_label";
    protected static final String TABLE_TARIFF_LABEL_LINK = "tariff_label_link";

    private Connection con;

    public TariffLabelManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Builds the label list in title order, then fills in each label's tariff link count from a
     * grouped count query; a label with no links keeps whatever count TariffLabelItem starts with.
     */
    public List<TariffLabelItem> getTariffLabelItemList()
        throws BGException
    {
        List<TariffLabelItem> result = new ArrayList<>();

        try
        {
            // The map indexes the same objects that are held in result, so setting counts through
            // the map updates the returned list.
            Map<Integer, TariffLabelItem> map = new HashMap<>();

            try (Statement st = con.createStatement())
            {
                String query = "SELECT * FROM " + TABLE_TARIFF_LABEL + " ORDER BY title";

                try (ResultSet rs = st.executeQuery( query ))
                {
                    while( rs.next() )
                    {
                        TariffLabelItem tariffLabelItem = getFromRS( rs );
                        map.put( tariffLabelItem.getId(), tariffLabelItem );
                        result.add( tariffLabelItem );
                    }
                }

                // The first ResultSet is already closed at this point, so the same Statement can
                // run the second query.
                query = "SELECT label_id, count(*) FROM " + TABLE_TARIFF_LABEL_LINK + " GROUP BY label_id";

                try (ResultSet rs = st.executeQuery( query ))
                {
                    while( rs.next() )
                    {
                        TariffLabelItem tariffLabelItem = map.get( rs.getInt( 1 ) );
                        // Link rows whose label_id has no matching label row are skipped.
                        if( tariffLabelItem != null )
                        {
                            tariffLabelItem.setTariffLinkCount( rs.getInt( 2 ) );
                        }
                    }
                }
            }

            return result;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Returns an empty set when the plan has no label links.
     */
    public Set<Integer> getTariffLabelIds( int tariffPlanId )
        throws BGException
    {
        Set<Integer> result = new HashSet<>();

        try
        {
            try (Statement st = con.createStatement())
            {
                String query = "SELECT label_id FROM " + TABLE_TARIFF_LABEL_LINK + " WHERE tariff_id=" + tariffPlanId;

                try (ResultSet rs = st.executeQuery( query ))
                {
                    while( rs.next() )
                    {
                        result.add( rs.getInt( 1 ) );
                    }
                }
            }

            return result;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Reverse lookup: returns the plans linked to one label, or an empty set if there are none.
     */
    public Set<Integer> getTariffIdsByLabelId( int labelId )
        throws BGException
    {
        Set<Integer> result = new HashSet<>();

        String query = "SELECT tariff_id FROM " + TABLE_TARIFF_LABEL_LINK + " WHERE label_id=?";

        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, labelId );
            try (ResultSet rs = ps.executeQuery())
            {
                while( rs.next() )
                {
                    result.add( rs.getInt( "tariff_id" ) );
                }
            }

            return result;
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Replaces a plan's links by deleting all existing rows and then inserting one row per id, so
     * an empty set leaves the plan with no labels.
     */
    public void setTariffLabelIds( int tariffPlanId, Set<Integer> labelIds )
        throws SQLException
    {
        String query = "DELETE FROM " + TABLE_TARIFF_LABEL_LINK + " WHERE tariff_id=" + tariffPlanId;

        try (Statement st = con.createStatement())
        {
            st.executeUpdate( query );
        }

        // The INSERT ... SET form is MySQL syntax; the plan id is fixed in the text and only the
        // label id is bound on each loop pass.
        query = "INSERT INTO " + TABLE_TARIFF_LABEL_LINK + " SET tariff_id=" + tariffPlanId + ", label_id=?";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            for( Integer id : labelIds )
            {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
        }
    }

    /**
     * A positive id updates the parent and title of that row; zero or a negative id inserts a new
     * row and stores the generated id back into the item. A null item throws NullPointerException
     * rather than BGException.
     */
    public void updateTariffLabelTreeItem( TariffLabelItem tariffLabelItem )
        throws BGException
    {
        if( tariffLabelItem == null )
        {
            throw new NullPointerException( "tariffLabelItem is null!" );
        }

        String query;
        if( tariffLabelItem.getId() > 0 )
        {
            query = "UPDATE " + TABLE_TARIFF_LABEL + " SET parent_id=?, title=? WHERE id=?";
        }
        else
        {
            query = "INSERT INTO " + TABLE_TARIFF_LABEL + " (parent_id, title) VALUES (?, ?)";
        }

        // Generated keys are requested in both branches, but only the insert branch reads them.
        try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
        {
            int index = 1;
            ps.setInt( index++, tariffLabelItem.getParentId() );
            ps.setString( index++, tariffLabelItem.getTitle() );
            // The id placeholder exists only in the UPDATE text, so it is bound, as the third
            // parameter, only in that case.
            if( tariffLabelItem.getId() > 0 )
            {
                ps.setInt( index++, tariffLabelItem.getId() );
            }

            ps.executeUpdate();

            // Any id that is not positive took the insert branch, so the item takes the generated
            // key as its id.
            if( tariffLabelItem.getId() <= 0 )
            {
                tariffLabelItem.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Deletes the label's links first and then the label row; child labels whose parent_id points
     * at this label are left as they are.
     */
    public void removeTariffLabelItem( int tariffLabelItemId )
        throws BGException
    {
        try
        {
            String query = "DELETE FROM " + TABLE_TARIFF_LABEL_LINK + " WHERE label_id=?";

            try (PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, tariffLabelItemId );
                ps.executeUpdate();
            }

            query = "DELETE FROM " + TABLE_TARIFF_LABEL + " WHERE id=?";

            try (PreparedStatement ps = con.prepareStatement( query ))
            {
                ps.setInt( 1, tariffLabelItemId );
                ps.executeUpdate();
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Maps one tariff_label row; the link count is not part of this row and is filled in
     * separately.
     */
    private TariffLabelItem getFromRS( ResultSet rs )
        throws SQLException
    {
        return new TariffLabelItem()
            .setId( rs.getInt( "id" ) )
            .setParentId( rs.getInt( "parent_id" ) )
            .setTitle( rs.getString( "title" ) );
    }
}
