/*
 * Reads and writes the rows that tie a zone code to a zone and to start and end levels inside one
 * zone map, in a per-module table whose name TableManager resolves once in the constructor. Each
 * write first runs an UPDATE keyed by map_id and code and runs an INSERT only when no row matched.
 * Writes made through updateItem, updateItemLevel, deleteItem and importFromFile record a change
 * time under the key "zone_map_" plus the module id. importFromFile clears one map and replays its
 * XML through updateItem and updateItemLevel, while exportToFile reads rows through getItemList
 * and groups their codes into XML. The single-row methods print SQL errors and carry on, so
 * callers get no signal that a call failed.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ZoneMapItemManager
{
    /**
     * Every statement runs on this connection, including the two cached statements below; the
     * shown code never closes it.
     */
    private Connection con;
    private String tableName;
    private int moduleId;

    public ZoneMapItemManager(final Connection con, final int moduleId)
    {
        this.con = con;
        this.moduleId = moduleId;
        // Every query concatenates this name into its SQL text, so it must be resolved before any
        // other method runs.
        this.tableName = TableManager.getTable(con, moduleId, "zone_map_item_");
    }

    public String getTableName()
    {
        return this.tableName;
    }

    /**
     * Возвращает список кода зоны по ID карты.
     */
    public List<ZoneMapItem> getItemList(final int mapId)
    {
        // Stays empty when the query fails, because the SQLException is only printed; a caller
        // cannot tell a failed read from a map with no codes.
        final List<ZoneMapItem> result = new ArrayList<>();

        final String query = "SELECT * FROM " + this.tableName + " WHERE map_id=?";
        try (final PreparedStatement ps = this.con.prepareStatement(query))
        {
            ps.setInt(1, mapId);

            try (final ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getItemFromRs(rs));
                }
            }
        } catch (final SQLException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Both statements are prepared on the first updateItem call that needs them and are reused by
     * later calls, such as the many calls an import makes. They stay bound to con for the life of
     * this instance.
     */
    private PreparedStatement updateItemPS = null;
    private PreparedStatement insertItemPS = null;

    /**
     * Выполняет изменения кода зоны в карте зон.
     */
    public void updateItem(final ZoneMapItem item)
    {
        try
        {
            if (this.updateItemPS == null)
            {
                final String query = "UPDATE " + this.tableName + " SET zone_id=? WHERE map_id=? AND code=?";
                this.updateItemPS = this.con.prepareStatement(query);
            }
            this.updateItemPS.setInt(1, item.getZoneId());
            this.updateItemPS.setInt(2, item.getMapId());
            this.updateItemPS.setString(3, item.getGCode());
            // executeUpdate returns the number of matched rows. For example, map 3 with no row for
            // code "7495" returns 0, so a new row with the item's zone_id is inserted. If a row
            // matches, only its zone_id changes.
            if (this.updateItemPS.executeUpdate() == 0)
            {
                if (this.insertItemPS == null)
                {
                    final String query = "INSERT INTO " + this.tableName + " (zone_id, map_id, code) VALUES (?, ?, ?)";
                    this.insertItemPS = this.con.prepareStatement(query);
                }
                this.insertItemPS.setInt(1, item.getZoneId());
                this.insertItemPS.setInt(2, item.getMapId());
                this.insertItemPS.setString(3, item.getGCode());
                this.insertItemPS.executeUpdate();
            }
            // With module 5 the key is "zone_map_5"; it is set after both the update path and the
            // insert path.
            ServerUtils.changeLastModificationTime(this.con, "zone_map_" + this.moduleId);
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works like updateItem but writes a single column chosen by start: true writes getLevelStart
     * to start_level, false writes getLevelEnd to end_level. The insert path sets only that
     * column, map_id and code. Its statements are prepared on each call and are not cached.
     */
    public void updateItemLevel(final ZoneMapItem item, final boolean start)
    {
        try
        {
            String updateQuery;
            if (start)
                updateQuery = "UPDATE " + this.tableName + " SET start_level=? WHERE map_id=? AND code=?";
            else
                updateQuery = "UPDATE " + this.tableName + " SET end_level=? WHERE map_id=? AND code=?";

            try (final PreparedStatement ps = this.con.prepareStatement(updateQuery))
            {
                ps.setInt(1, start ? item.getLevelStart() : item.getLevelEnd());
                ps.setInt(2, item.getMapId());
                ps.setString(3, item.getGCode());

                if (ps.executeUpdate() == 0)
                {
                    String insertQuery;
                    if (start)
                        insertQuery = "INSERT INTO " + this.tableName + " (start_level, map_id, code) VALUES (?, ?, ?)";
                    else
                        insertQuery = "INSERT INTO " + this.tableName + " (end_level, map_id, code) VALUES (?, ?, ?)";

                    try (final PreparedStatement ps2 = this.con.prepareStatement(insertQuery))
                    {
                        ps2.setInt(1, start ? item.getLevelStart() : item.getLevelEnd());
                        ps2.setInt(2, item.getMapId());
                        ps2.setString(3, item.getGCode());
                        ps2.executeUpdate();
                    }
                }
            }

            ServerUtils.changeLastModificationTime(this.con, "zone_map_" + this.moduleId);
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Удаляет код зоны из карты зон.
     */
    public void deleteItem(final int mapId, final String code)
    {
        final String query = "DELETE FROM " + this.tableName + " WHERE map_id=? AND code=?";
        try (final PreparedStatement ps = this.con.prepareStatement(query))
        {
            ps.setInt(1, mapId);
            ps.setString(2, code);
            ps.executeUpdate();

            ServerUtils.changeLastModificationTime(this.con, "zone_map_" + this.moduleId);
        } catch (final SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Удаляет код зоны.
     */
    public void deleteCode(final String code)
    {
        final String query = "DELETE FROM " + this.tableName + " WHERE code=?";
        try (final PreparedStatement ps = this.con.prepareStatement(query))
        {
            ps.setString(1, code);
            ps.executeUpdate();
        } catch (final SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties the table for all maps and records no change time.
     */
    public void deleteAllCodes()
    {
        final String query = "DELETE FROM " + this.tableName;
        try (final PreparedStatement ps = this.con.prepareStatement(query))
        {
            ps.executeUpdate();
        } catch (final SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the row that the caller has already moved to with next(). Only map_id, code and
     * zone_id are copied.
     */
    private ZoneMapItem getItemFromRs(final ResultSet rs)
            throws SQLException
    {
        final ZoneMapItem item = new ZoneMapItem();
        item.setMapId(rs.getInt("map_id"));
        item.setGCode(rs.getString("code"));
        item.setZoneId(rs.getInt("zone_id"));
        return item;
    }

    /**
     * Импорт зон и кодов в распределение зон.
     */
    public void importFromFile(final int mapId, final String data) throws Exception
    {
        final Document doc = XMLUtils.parseDocument(data);
        try
        {
            // удаляем все имеющиеся привязки
            final String query = "DELETE FROM " + this.tableName + " WHERE map_id=?";
            try (final PreparedStatement ps = this.con.prepareStatement(query))
            {
                ps.setInt(1, mapId);
                ps.executeUpdate();
            }
            final ZoneManager man = new ZoneManager(this.con, this.moduleId);

            // getElementsByTagName searches all descendants, so codes wrapped in the "codes"
            // element that exportToFile writes are still found under each group.
            NodeList zones = doc.getDocumentElement().getElementsByTagName("zone");
            // A single item is reused as a buffer for every call. This works because each update
            // call reads its fields at once and does not keep the object.
            final ZoneMapItem item = new ZoneMapItem();
            item.setMapId(mapId);
            for (int i = 0; i < zones.getLength(); i++)
            {
                final Element zone = (Element) zones.item(i);
                final int zoneId = man.getZoneId(zone.getAttribute("name"));

                item.setZoneId(zoneId);

                final NodeList codes = zone.getElementsByTagName("code");
                for (int j = 0; j < codes.getLength(); j++)
                {
                    final Element code = (Element) codes.item(j);
                    item.setGCode(code.getAttribute("id"));
                    updateItem(item);
                }
            }

            item.setZoneId(0);
            zones = doc.getDocumentElement().getElementsByTagName("start_level");
            for (int i = 0; i < zones.getLength(); i++)
            {
                final Element zone = (Element) zones.item(i);
                // The group's name attribute is the level, so name="3" gives start_level 3; -1 is
                // passed to Utils.parseInt as the fallback value.
                final int startLevel = Utils.parseInt(zone.getAttribute("name"), -1);
                item.setLevelStart(startLevel);
                final NodeList codes = zone.getElementsByTagName("code");
                for (int j = 0; j < codes.getLength(); j++)
                {
                    final Element code = (Element) codes.item(j);
                    item.setGCode(code.getAttribute("id"));
                    // Zone groups are applied first, so a code listed under a zone already has a
                    // row and this UPDATE matches it. A code listed only under a level group gets
                    // a new row here.
                    updateItemLevel(item, true);
                }
            }

            item.setLevelStart(0);
            zones = doc.getDocumentElement().getElementsByTagName("end_level");
            for (int i = 0; i < zones.getLength(); i++)
            {
                final Element zone = (Element) zones.item(i);
                final int endLevel = Utils.parseInt(zone.getAttribute("name"), -1);
                item.setLevelEnd(endLevel);
                final NodeList codes = zone.getElementsByTagName("code");
                for (int j = 0; j < codes.getLength(); j++)
                {
                    final Element code = (Element) codes.item(j);
                    item.setGCode(code.getAttribute("id"));
                    updateItemLevel(item, false);
                }
            }

            ServerUtils.changeLastModificationTime(this.con, "zone_map_" + this.moduleId);
        }
        catch (final SQLException e)
        {
            throw e;
        }
    }

    /**
     * Экспорт зон и их кодов в распределение зон.
     */
    public void exportToFile(final int mapId, final Node node) throws Exception
    {
        final ZoneMapManager zoneMapMan = new ZoneMapManager(this.con, this.moduleId);
        final ZoneMapItemManager itemMan = new ZoneMapItemManager(this.con, this.moduleId);
        final Map<Integer, String> zoneTitles = new ZoneManager(this.con, this.moduleId).getZoneTitles();

        // Each map goes from a zone id or level to its "codes" element, so a group is created when
        // its key first appears and later codes are appended to it. Groups appear in the order
        // their keys first occur in itemList.
        final Map<Integer, Element> zoneMap = new HashMap<>(50);
        final Map<Integer, Element> levelStartMap = new HashMap<>(16);
        final Map<Integer, Element> levelEndMap = new HashMap<>(16);

        final Document doc = XMLUtils.newDocument();
        final Element zones = doc.createElement("zones");
        zones.setAttribute("name", zoneMapMan.getZoneMap(mapId).getTitle());
        final List<ZoneMapItem> itemList = itemMan.getItemList(mapId);

        for (ZoneMapItem item : itemList)
        {
            int zoneId = item.getZoneId();
            // Only positive zone ids are grouped; rows with zone id 0 or below add no zone
            // element.
            if (zoneId > 0)
            {
                Element codes = zoneMap.get(zoneId);
                if (codes == null)
                {
                    final Element group = doc.createElement("zone");
                    group.setAttribute("name", zoneTitles.get(zoneId));
                    zones.appendChild(group);
                    codes = doc.createElement("codes");
                    group.appendChild(codes);

                    zoneMap.put(zoneId, codes);
                }

                final Element code = doc.createElement("code");
                code.setAttribute("id", item.getGCode());
                codes.appendChild(code);
            }

            int startLevel = item.getLevelStart();
            // Levels of 0 or below are skipped, so a level imported as the -1 fallback is never
            // exported.
            if (startLevel > 0)
            {
                Element codes = levelStartMap.get(startLevel);
                if (codes == null)
                {
                    final Element group = doc.createElement("start_level");
                    group.setAttribute("name", String.valueOf(startLevel));
                    zones.appendChild(group);
                    codes = doc.createElement("codes");
                    group.appendChild(codes);

                    levelStartMap.put(startLevel, codes);
                }

                final Element code = doc.createElement("code");
                code.setAttribute("id", item.getGCode());
                codes.appendChild(code);
            }

            int endLevel = item.getLevelEnd();
            if (endLevel > 0)
            {
                Element codes = levelEndMap.get(endLevel);
                if (codes == null)
                {
                    final Element group = doc.createElement("end_level");
                    group.setAttribute("name", String.valueOf(endLevel));
                    zones.appendChild(group);
                    codes = doc.createElement("codes");
                    group.appendChild(codes);

                    levelEndMap.put(endLevel, codes);
                }

                final Element code = doc.createElement("code");
                code.setAttribute("id", item.getGCode());
                codes.appendChild(code);
            }
        }

        node.appendChild(node.getOwnerDocument().importNode(zones, true));
    }
}
