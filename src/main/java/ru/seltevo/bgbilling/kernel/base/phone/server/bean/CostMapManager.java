/*
 * Stores cost maps and their per-code items in module-specific tables, builds the items into a
 * prefix tree, and converts between that tree and tab-separated text. Map rows go through the
 * directory DAO base via getFromRS and updateImpl. Item rows are written by updateItemImpl, an
 * update-then-insert step that updateItem and importMap share through two cached statements.
 * getTree reads items ordered by code and nests each under the longest code on its current path,
 * and exportMap walks that tree depth-first into the column layout importMap reads. Every write
 * bumps the modification time kept under zone_map_ plus the module id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class CostMapManager
    extends AbstractDirectoryIdDao<CostMap>
{
    private final String itemTableName;
    private final String destTableName;
    private final String codesTableName;

    /**
     * All table names start with TableManager's prefix for this connection and module. Only the
     * item, destination and geographic-code tables also end in the module id, so module 3 uses the
     * tables prefix + cost_map_item_3 and prefix + cost_map.
     */
    public CostMapManager( Connection con, int moduleId)
    {
        super( con, TableManager.getPrefix( con, moduleId) + "cost_map", moduleId);
        String prefix = TableManager.getPrefix( con, moduleId);
        codesTableName = prefix + "geographic_code_" + moduleId;
        destTableName = prefix + "dest_" + moduleId;
        itemTableName = prefix + "cost_map_item_" + moduleId;
    }

    /**
     * Maps only id and title, so every map query run through the base class must return those two
     * columns.
     */
    @Override
    protected CostMap getFromRS(ResultSet rs) throws SQLException
    {
        CostMap bean = new CostMap();
        bean.setId( rs.getInt( "id"));
        bean.setTitle( rs.getString( "title"));

        return bean;
    }

    @Override
    protected void updateImpl(CostMap b)
        throws SQLException
    {
        // A non-positive id marks a new map: the row is inserted and the generated key is written
        // back into the bean, so the caller sees its id. Otherwise the title of the existing row
        // is overwritten.
        if( b.getId() <= 0)
        {
            String query = "INSERT INTO " + tableName + " (title) VALUES (?)";
            try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
            {
                ps.setString( 1, b.getTitle());
                ps.executeUpdate();
                b.setId(ServerUtils.lastInsertId(ps));
            }
        }
        else
        {
            String query = "UPDATE " + tableName + " SET title=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setString( 1, b.getTitle());
                ps.setInt( 2, b.getId());
                ps.executeUpdate();
            }
        }
        ServerUtils.changeLastModificationTime(con, "zone_map_" + moduleId);
    }

    public List<CostMap> list( String orderBy)
        throws BGException
    {
        // A null order falls back to sorting by title before delegating to the base two-argument
        // list.
        if( orderBy == null)
            orderBy =  "title";
        return list(null, orderBy);
    }

    public List<CostMap> directoryItems()
        throws Exception
    {
        return list( null);
    }

    @Override
    public CostMap getDirectoryItem( String title)
        throws Exception
    {
        // Finds a map by exact title match.
        return get( "title=?", title);
    }

    /**
     * Returns a synthetic root with an empty code whose children are the map's top-level codes.
     * With destination set, each item also gets the destination id and title joined through the
     * geographic-code table; otherwise title and comment come from the item row.
     */
    public CostMapItem getTree( int costMapId, boolean destination)
        throws BGException
    {
        try
        {
            CostMapItem root = new CostMapItem();
            root.setCode( "");

            if( destination)
            {
                // The left joins keep items that have no matching geographic code or destination;
                // for those rows getInt yields 0 for dest_id and the destination title is null.
                String query = "SELECT item.id, item.code, item.cost, codes.dest_id, dest.title, item.title FROM "
                                + itemTableName + " as item "
                                + "LEFT JOIN " + codesTableName
                                + " AS codes ON codes.code=item.code "
                                + "LEFT JOIN " + destTableName
                                + " AS dest ON dest.id=codes.dest_id "
                                + "WHERE item.map_id=? ORDER BY item.code";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    // path[k] holds the item at depth k on the chain from the root to the last row
                    // read, and level is that row's depth.
                    CostMapItem[] path = new CostMapItem[20];
                    String lastCode = root.getCode();
                    int level = 0;
                    path[level] = root;

                    ps.setInt(1, costMapId);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        // Relies on the code ordering placing each code after the codes that
                        // prefix it, so a parent is already on the path when its extensions
                        // arrive.
                        while (rs.next())
                        {
                            String currCode = rs.getString(2);
                            CostMapItem code = new CostMapItem();
                            code.setId(rs.getInt(1));
                            code.setCode(currCode);
                            code.setCost(rs.getBigDecimal(3));
                            code.setDestinationId(rs.getInt(4));
                            code.setDestination(rs.getString(5));
                            code.setTitle(rs.getString(6));

                            // step back up the path to the nearest ancestor whose code is a prefix of this one
                            if (!currCode.startsWith(lastCode))
                            {
                                // The root's empty code is a prefix of every code, so the loop
                                // stops at level 0 at worst. Example with rows 7, 749, 7495, 78: 7
                                // goes under the root at level 1, 749 under 7, and 7495 under 749
                                // at level 3. 78 fails against 7495, then against 749, and matches
                                // 7, so it becomes a child of 7 at level 2.
                                while ((--level >= 0) && !currCode.startsWith(path[level].getCode()))
                                {
                                }
                            }

                            CostMapItem parent = path[level];
                            parent.addChild(code);
                            // The new item becomes the deepest entry on the path, so later rows
                            // that extend its code nest beneath it.
                            level++;
                            path[level] = code;
                            lastCode = currCode;
                        }
                    }
                }
            }
            else
            {
                // Reads title and comment but no destination; exportMap uses this form.
                String query = "SELECT item.id, item.code, item.cost, item.title, item.comment FROM "
                        + itemTableName + " as item "
                        + "WHERE item.map_id=? ORDER BY item.code";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    // Same walk as the destination branch, over id, code, cost, title and comment.
                    CostMapItem[] path = new CostMapItem[20];
                    String lastCode = root.getCode();
                    int level = 0;
                    path[level] = root;

                    ps.setInt(1, costMapId);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            String currCode = rs.getString(2);
                            CostMapItem code = new CostMapItem();
                            code.setId(rs.getInt(1));
                            code.setCode(currCode);
                            code.setCost(rs.getBigDecimal(3));
                            code.setTitle(rs.getString(4));
                            code.setComment(rs.getString(5));

                            // step back up the path to the nearest ancestor whose code is a prefix of this one
                            if (!currCode.startsWith(lastCode))
                            {
                                while ((--level >= 0) && !currCode.startsWith(path[level].getCode()))
                                {
                                }
                            }

                            CostMapItem parent = path[level];
                            parent.addChild(code);
                            level++;
                            path[level] = code;
                            lastCode = currCode;
                        }
                    }
                }
            }

            return root;
        }
        catch( SQLException e)
        {
            throw new BGException(e);
        }
    }

    public void updateItem( int costMapId, CostMapItem item)
            throws BGException
    {
        try
        {
            // Writes one item, then closes and clears both cached statements so a single-item call
            // leaves no statement open; the next call prepares them again.
            updateItemImpl( costMapId, item);
            if( updateItemPS != null)
            {
                updateItemPS.close();
                updateItemPS = null;
            }
            if( insertItemPS != null)
            {
                insertItemPS.close();
                insertItemPS = null;
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId);
        }
        catch( SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Both statements are prepared lazily in updateItemImpl and reused for every item of an
     * import; null means not yet prepared, or closed by updateItem.
     */
    private PreparedStatement insertItemPS = null;
    private PreparedStatement updateItemPS = null;

    /**
     * Upsert keyed by map id and code: the UPDATE runs first, and an INSERT is issued only when no
     * row matched, so an existing code keeps a single row. Cost, title and comment are always
     * written, nulls included.
     */
    private void updateItemImpl( int costMapId, CostMapItem item)
        throws SQLException
    {
        if( updateItemPS == null)
        {
            updateItemPS = con.prepareStatement(
                    "UPDATE " + itemTableName + " SET cost=?, title=?, comment=? WHERE map_id=? AND code=?");
        }

        updateItemPS.setBigDecimal( 1, item.getCost());
        updateItemPS.setString( 2, item.getTitle());
        updateItemPS.setString( 3, item.getComment());
        updateItemPS.setInt( 4, costMapId);
        updateItemPS.setString( 5, item.getCode());

        if( updateItemPS.executeUpdate() == 0)
        {
            if( insertItemPS == null)
            {
                insertItemPS = con.prepareStatement( "INSERT INTO " + itemTableName
                    + " (map_id, code, cost, title, comment) VALUES (?,?,?,?,?)");
            }

            insertItemPS.setInt( 1, costMapId);
            insertItemPS.setString( 2, item.getCode());
            insertItemPS.setBigDecimal( 3, item.getCost());
            insertItemPS.setString( 4, item.getTitle());
            insertItemPS.setString( 5, item.getComment());
            insertItemPS.executeUpdate();
        }

        ServerUtils.changeLastModificationTime(con, "zone_map_" + moduleId);
    }

    public void deleteItem( int costMapId, String code)
            throws BGException
    {
        try
        {
            // Removes only the item with exactly this code; descendants with longer codes are
            // separate rows and stay.
            String query = "DELETE FROM " + itemTableName + " WHERE map_id=? AND code=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, costMapId);
                ps.setString(2, code);
                ps.executeUpdate();
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId);
        }
        catch( SQLException e)
        {
            throw new BGException(e);
        }
    }

    public void importMap( int costMapId, String data, String prfx, boolean update)
        throws BGException
    {
        try
        {
            // A blank prefix is treated as none, so codes are stored exactly as parsed.
            if (Utils.isBlankString(prfx))
                prfx = null;

            // The whole text is parsed into this list before any row is deleted or written.
            List<CostMapItem> result = new ArrayList<>();

            String[] strings = data.split("\n");
            for (String string : strings) {
                // Each line is split on tabs, and lines with fewer than two fields are skipped.
                // Two fields mean code and cost; three or more mean code, title, cost and an
                // optional comment.
                String[] params = string.split("\\t");
                if (params.length > 1) {
                    String comment = null;
                    if (params.length > 3)
                        comment = params[3];
                    if (Utils.isBlankString(comment))
                        comment = params[0];

                    BigDecimal cost;
                    String title;
                    if (params.length > 2) {
                        // Commas become dots so decimal commas parse; null is the fallback passed
                        // to Utils.parseBigDecimal.
                        cost = Utils.parseBigDecimal(params[2].trim().replaceAll(",", "."), null);
                        title = params[1];
                        if (Utils.isBlankString(title))
                            title = null;
                    } else {
                        cost = Utils.parseBigDecimal(params[1].trim().replaceAll(",", "."), null);
                        title = null;
                    }

                    // Every code produced from the first field gets the same cost, title and
                    // comment. With prefix 8, each stored code is 8 followed by that code.
                    List<String> prefixes = GeographicCodeManager.parsePrefixes(params[0], true);
                    for (String prefix : prefixes) {
                        CostMapItem item = new CostMapItem();
                        if (prfx == null)
                            item.setCode(prefix);
                        else
                            item.setCode(prfx + prefix);
                        item.setCost(cost);
                        item.setTitle(title);
                        item.setComment(comment);
                        result.add(item);
                    }
                }
            }

            // Without update the map is emptied first, so the import replaces it. With update,
            // codes absent from the text keep their rows and listed codes are upserted.
            if (!update) {
                String query = "DELETE FROM " + itemTableName + " WHERE map_id=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setInt(1, costMapId);
                    ps.executeUpdate();
                }
            }

            for (CostMapItem item : result)
            {
                updateItemImpl(costMapId, item);
            }

            ServerUtils.changeLastModificationTime( con, "zone_map_" + moduleId);
        }
        catch( SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Exports the whole map, or, when a code is given, only the descendants of the node findCode
     * returns for it. That node itself is not written, and a null node yields empty text.
     */
    public String exportMap( int costMapId, String code)
            throws BGException
    {
        CostMapItem root = getTree( costMapId, false);
        if (Utils.notBlankString(code))
            root = root.findCode(code);

        StringBuilder result = new StringBuilder( 100);
        if( root != null)
        {
            exportMap(root, result);
        }
        return result.toString();
    }

    /**
     * Pre-order walk: each child's line is written before its own children are visited. Columns
     * are code, title, cost and comment, the layout importMap reads when three or more fields are
     * present. A null cost is written as an empty field, and title and comment pass through
     * Utils.maskNull.
     */
    private void exportMap(final CostMapItem item, final StringBuilder sb) {
        final List<CostMapItem> children = item.getChildren();
        if (children != null) {
            for (CostMapItem child : children) {
                final String cost = child.getCost() != null ? child.getCost().toString() : "";
                sb.append(child.getCode())
                  .append("\t")
                  .append(Utils.maskNull(child.getTitle()))
                  .append("\t")
                  .append(cost)
                  .append("\t")
                  .append(Utils.maskNull(child.getComment()))
                  .append("\n");

                exportMap(child, sb);
            }
        }
    }
}
