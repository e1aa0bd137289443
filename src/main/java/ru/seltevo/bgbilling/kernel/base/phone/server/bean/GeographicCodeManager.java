/*
 * Keeps one module's table of dialling-code prefixes, each tied to a destination id and a start
 * and end level, and reads it back as a flat list, a JSON array or a prefix tree. Writes come from
 * single upserts, deletes and a bulk text import; update and importFromFile then call
 * ServerUtils.changeLastModificationTime under the key "zone_map_" plus the module id. The import
 * turns each text line into concrete numeric prefixes through parsePrefixes, which expands
 * semicolon lists, comma lists and digit ranges, and appends them to a list before writing it
 * under a table lock. The tree builders rely on the query sorting codes as strings, which puts
 * every prefix before its extensions.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.DestManager;
import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.AbstractGeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Управление географическими зонами.
 */
public class GeographicCodeManager
{
    private final Connection con;
    private final int moduleId;
    /**
     * Both table names are the prefix from TableManager.getPrefix plus a fixed stem plus the
     * module id, so each module works on its own pair of tables.
     */
    private final String tableName;
    private final String destTableName; 

    public GeographicCodeManager(Connection con, int moduleId)
    {
        this.con = con;
        this.moduleId = moduleId;
        String prefix= TableManager.getPrefix(con, moduleId);
        this.tableName = prefix+"geographic_code_"+moduleId;
        this.destTableName = prefix + "dest_" + moduleId;
    }

    /**
     * Rows come back sorted by code; the LEFT JOIN keeps codes whose destination row is missing,
     * and for those the title is null and, by JDBC rules, a null dest_id reads as 0.
     */
    public List<GeographicCode> list() throws BGException
    {
        String query= "SELECT code, dest_id, start_level, end_level, dest.title FROM "
                    + tableName + " as gc LEFT JOIN " + destTableName + " as dest ON dest.id=gc.dest_id ORDER BY code";
        try (PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs= ps.executeQuery())
        {
            final List<GeographicCode> result = new ArrayList<>();
            while (rs.next())
            {
                final GeographicCode code= new GeographicCode();
                code.setCode(rs.getString(1));
                code.setDestinationId(rs.getInt(2));
                code.setStartLevel(rs.getInt(3));
                code.setEndLevel(rs.getInt(4));
                code.setDestination(rs.getString(5));
                result.add(code);
            }
            return result;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * With a true flag this delegates to getTree(); otherwise it builds the same tree without the
     * join, so destination titles stay unset.
     */
    public GeographicCode getTree(boolean destinationTitle) throws BGException
    {
        if(destinationTitle)
            return getTree();
        
        String query= "SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level FROM "
                    + tableName + " as gc ORDER BY code";
        try (PreparedStatement ps= con.prepareStatement(query);
            ResultSet rs= ps.executeQuery())
        {
            final GeographicCode root= new GeographicCode();
            root.setCode("");
            root.setLevel(0);

            // Holds the chain from the root to the last added node, indexed by level, so the array
            // caps nesting at 19 levels below the root.
            final GeographicCode[] path= new GeographicCode[20];

            String lastCode= root.getCode();

            int level= 0;
            path[level]= root;

            String currCode;
            while (rs.next())
            {
                currCode= rs.getString(1);

                final GeographicCode code= new GeographicCode();
                code.setCode(currCode);
                code.setDestinationId(rs.getInt(2));
                code.setStartLevel(rs.getInt(3));
                code.setEndLevel(rs.getInt(4));

                // Sorted order lets the builder climb back only when the new code does not extend
                // the previous one. Example: after "7", "71", "712", the code "72" fails at "712"
                // and "71" and stops at "7", so it becomes a child of "7" at level 2.
                if (currCode.startsWith(lastCode) == false)
                {
                    // The root's code is the empty string, which every code starts with, so this
                    // climb always stops at level 0 or above.
                    while (--level >= 0)
                    {
                        if (currCode.startsWith(path[level].getCode()))
                        {
                            break;
                        }
                    }
                }

                final GeographicCode parent = path[level];

                parent.addChild(code);

                // The new node becomes the deepest entry of the path, so the next row first tests
                // whether it extends this code.
                level++;
                path[level] = code;
                code.setLevel(level);
                lastCode = currCode;
            }
            return root;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }
    
    /**
     * Despite the name, this returns a flat array with one object per row in code order, with keys
     * code, destId, sl (start level), el (end level) and dest (title).
     */
    public JSONArray getTreeJson() throws BGException
    {
        String query= "SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level, dest.title FROM "
                    + tableName + " as gc LEFT JOIN " + destTableName + " as dest ON dest.id=gc.dest_id ORDER BY code";
        try (PreparedStatement ps= con.prepareStatement(query);
             ResultSet rs= ps.executeQuery())
        {
            JSONArray array = new JSONArray();
            while (rs.next())
            {
                JSONObject json = new JSONObject();
                json.put("code", rs.getString(1));
                json.put("destId", rs.getInt(2));
                json.put("sl", rs.getInt(3));
                json.put("el", rs.getInt(4));
                // org.json's put drops a key whose value is null, so objects for codes with no
                // joined destination lack the "dest" key.
                json.put("dest", rs.getString(5));
                array.put(json);
            }

            return array;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Same path-array algorithm as getTree(false), with the destination title also set from the
     * joined column.
     */
    public GeographicCode getTree() throws BGException
    {
        String query= "SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level, dest.title FROM "
                    + tableName + " as gc LEFT JOIN " + destTableName + " as dest ON dest.id=gc.dest_id ORDER BY code";
        try (PreparedStatement ps= con.prepareStatement(query);
            ResultSet rs= ps.executeQuery())
        {
            final GeographicCode root= new GeographicCode();
            root.setCode("");
            root.setLevel(0);

            final GeographicCode[] path= new GeographicCode[20];

            String lastCode= root.getCode();

            int level= 0;
            path[level]= root;

            String currCode;
            while (rs.next())
            {
                currCode= rs.getString(1);

                final GeographicCode code= new GeographicCode();
                code.setCode(currCode);
                code.setDestinationId(rs.getInt(2));
                code.setStartLevel(rs.getInt(3));
                code.setEndLevel(rs.getInt(4));
                code.setDestination(rs.getString(5));

                if (currCode.startsWith(lastCode) == false)
                {
                    while (--level >= 0)
                    {
                        if (currCode.startsWith(path[level].getCode()))
                        {
                            break;
                        }
                    }
                }

                final GeographicCode parent = path[level];

                parent.addChild(code);

                level++;
                path[level] = code;
                code.setLevel(level);
                lastCode = currCode;
            }
            return root;
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Upsert keyed by code: the update runs first, and an insert follows only when it touched no
     * row.
     */
    public void update(GeographicCode code) throws BGException
    {
        String updateQuery= "UPDATE "+tableName+" SET dest_id=?, start_level=?, end_level=? WHERE code=?";
        try (PreparedStatement ps= con.prepareStatement(updateQuery))
        {
            ps.setInt(1, code.getDestinationId());
            ps.setInt(2, code.getStartLevel());
            ps.setInt(3, code.getEndLevel());
            ps.setString(4, code.getCode());
            if(ps.executeUpdate() == 0)
            {
                String insertQuery= "INSERT INTO "+tableName+" (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)";

                try (PreparedStatement ps1= con.prepareStatement(insertQuery))
                {
                    ps1.setString(1, code.getCode());
                    ps1.setInt(2, code.getDestinationId());
                    ps1.setInt(3, code.getStartLevel());
                    ps1.setInt(4, code.getEndLevel());
                    ps1.executeUpdate();
                }
            }

            // Marks the module's zone map as modified after either branch succeeds.
            ServerUtils.changeLastModificationTime(con, "zone_map_"+moduleId);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Returns the number of deleted rows, which is 0 when the code is absent.
     */
    public int delete(String code) throws BGException
    {
        String query= "DELETE FROM "+tableName+" WHERE code=?";
        try (PreparedStatement ps= con.prepareStatement(query))
        {
            ps.setString(1, code);
            return ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Delegates with compact set to false, so every range is fully expanded.
     */
    public void importFromFile(String data, String prfx, boolean addNew, boolean updateExist) throws BGException
    {
        importFromFile(data, prfx, addNew, updateExist, false);
    }
    
    /**
     * Reads the text in two passes. The first turns each line into GeographicCode entries in
     * memory, and the second updates and/or inserts them, depending on updateExist and addNew.
     * With both flags false, nothing is written.
     */
    public void importFromFile(String data, String prfx, boolean addNew, boolean updateExist, final boolean compact) throws BGException
    {
        String insertQuery= "INSERT INTO " + tableName + " (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)";
        String updateQuery= "UPDATE " + tableName + " SET dest_id=?, start_level=?, end_level=? WHERE code=?";

        // MySQL-style write locks on both tables; they are released in the finally block below,
        // even when parsing throws.
        final String lockQuery= "LOCK TABLES " + tableName + "  WRITE," + destTableName + " WRITE";
        
        try (PreparedStatement psInsert= con.prepareStatement(insertQuery);
            PreparedStatement psUpdate= con.prepareStatement(updateQuery);
            Statement stmt= con.createStatement();)
        {
            // A blank prefix becomes the empty string, so concatenating it adds nothing.
            if(Utils.isBlankString(prfx))
                prfx= "";

            // The destination list is loaded before the lock is taken and is then used to turn
            // destination titles into ids.
            final DestManager du= new DestManager(con, moduleId);
            du.load();

            stmt.execute(lockQuery);
            try
            {
                final List <GeographicCode> result = new ArrayList<>();
                // Matches titles that end in a bracketed or braced number, such as "Zone [2]" or
                // "Zone {3}", which the compact mode treats as continuations of an earlier title.
                final Pattern p = Pattern.compile("^.+((\\[\\d+\\])|(\\{\\d+\\}))$");
                String last = null;
                AbstractGeographicCode<?> parent = null;
                
                // StringTokenizer skips empty tokens, so blank lines produce no entries.
                final StringTokenizer st = new StringTokenizer(data, "\n");
                while(st.hasMoreTokens())
                {
                    String line = st.nextToken();
                    // Columns are separated by a tab with any surrounding whitespace: code,
                    // destination title, start level, end level. Missing columns keep their
                    // defaults of null title and 0 levels.
                    String[] code_dest = line.split("\\s*\t\\s*");
                    
                    String code = code_dest[0];
                    int destCode = 0;
                    String destTitle = null; 
                    int startLevel = 0;
                    int endLevel = 0;

                    if(code_dest.length > 1) 
                        destTitle = code_dest[1].trim(); 
                    if(code_dest.length > 2)
                        startLevel = Utils.parseInt(code_dest[2].trim());
                    if(code_dest.length > 3)
                        endLevel = Utils.parseInt(code_dest[3].trim());
                    
                    // Compact mode applies only to lines with a destination title; lines without
                    // one fall through to the plain branch with destination id 0.
                    if(compact && Utils.notBlankString(destTitle))
                    {
                        // сжатый вариант загрузки: создание и наложение диапазонов, с учетом длины постфикса при двух+ номерах в зоне
                        List<String> rangedPrefixes = parsePrefixes(code, true);
                        for(String rangedPrefix : rangedPrefixes)
                        {
                            // In this mode the import prefix is prepended before the second parse,
                            // unlike the plain branch, which adds it after parsing.
                            rangedPrefix = prfx + rangedPrefix;
                            
                            AbstractGeographicCode<?> current= new AbstractGeographicCode<>();
                            current.setCode(rangedPrefix);

                            // A range is skipped when its title continues the last base title and
                            // its prefix lies under the parent range's prefix, so a numbered
                            // continuation adds nothing already covered.
                            if (last != null && destTitle.startsWith(last) && p.matcher(destTitle).matches() 
                              && parent != null && current.getPrefix().startsWith(parent.getPrefix()))
                                continue;
                    
                            destCode = du.getCode(destTitle);
                            parent = current;
                            // The second parse runs without range folding. It turns a folded form
                            // such as "4952(00-10)" into the concrete codes 495200 to 495210.
                            List<String> prefixes = parsePrefixes(rangedPrefix, false);
                            for(String prefix : prefixes)
                                append(result, prefix, destCode, startLevel, endLevel);
                        }

                        // A continuation title does not replace last, so "Zone [2]" and "Zone [3]"
                        // are both compared against the base title "Zone".
                        if (last != null)
                        {
                            if (destTitle.startsWith(last) && p.matcher(destTitle).matches())
                                continue;
                        }

                        last = destTitle;
                    }
                    else
                    {
                        if(Utils.notBlankString(destTitle))
                            destCode = du.getCode(destTitle);
                        List<String> prefixes = parsePrefixes(code, false);
                        for(String prefix : prefixes)
                            append(result, prfx + prefix, destCode, startLevel, endLevel);
                    }
                }

                // Codes are written in the order they were parsed, so a code repeated in the text
                // can be updated again by a later entry.
                for (GeographicCode code : result)
                {
                    boolean needInsert= true;

                    if (updateExist)
                    {
                        psUpdate.setInt(1, code.getDestinationId());
                        psUpdate.setInt(2, code.getStartLevel());
                        psUpdate.setInt(3, code.getEndLevel());
                        psUpdate.setString(4, code.getCode());

                        // An insert is needed only when no row with this code exists; without
                        // updateExist, every entry is a candidate for insert.
                        needInsert= (psUpdate.executeUpdate() == 0);
                    }

                    if (addNew && needInsert)
                    {
                        psInsert.setString(1, code.getCode());
                        psInsert.setInt(2, code.getDestinationId());
                        psInsert.setInt(3, code.getStartLevel());
                        psInsert.setInt(4, code.getEndLevel());

                        try
                        {
                            psInsert.executeUpdate();
                        }
                        catch(Exception e) {}
                    }
                }
            }
            finally
            {
                stmt.execute("UNLOCK TABLES");
            }

            // Runs only when the whole import finished without an SQLException, after the tables
            // are unlocked.
            ServerUtils.changeLastModificationTime(con, "zone_map_"+moduleId);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Appends one GeographicCode to the list unless Utils.parseLong gives the prefix a value of
     * zero or less, in which case it is dropped.
     */
    private static final void append(final List<GeographicCode> result, final String prefix, final int destCode, 
            final int startLevel, final int endLevel)
    {
        if(Utils.parseLong(prefix) <= 0)
            return;

        GeographicCode geoCode = new GeographicCode();
        geoCode.setCode(prefix);
        geoCode.setDestinationId(destCode);
        geoCode.setStartLevel(startLevel);
        geoCode.setEndLevel(endLevel);
        result.add(geoCode);
    }

    /**
     * Matches a leading digit base followed by a list, either in parentheses or after whitespace,
     * for example "495 (123, 200-210)" or "827 01". Group 2 or group 3 holds the list.
     */
    private static final Pattern patternPrefixes= Pattern.compile("^(\\d+)(?:(?:\\s*\\(([\\d,\\s-]+)\\))|(?:\\s+([\\d,\\s-]+)))$");
    private static final Pattern patternPrefixes2= Pattern.compile("^(?:([\\d-]+)\\s*,\\s*\\d+.*)|(?:([\\d-]+))$"); // 912,914 / 21-34
    private static final Pattern patternPrefixes3= Pattern.compile("^(\\d+)|(\\d+\\s+\\d+.*)$");                 // 1 / 827 01

    /**
     * Splits the input on semicolons. For each part it takes a base plus an optional list of
     * comma-separated suffixes, or a list alone, and emits base+suffix strings. A dash range
     * expands to zero-padded numbers or, when withRanges is set, folds into
     * "base+common(from-to)". Any part that matches no pattern throws BGMessageException.
     */
    public static List<String> parsePrefixes(String string, final boolean withRanges) throws BGMessageException
    {
        String[] prefixes= string.trim().split("\\s*;\\s*");
        final List<String> result= new ArrayList<>(4);
        for (String prefix : prefixes)
        {
            String[] subParams;
            Matcher m= patternPrefixes.matcher(prefix);
            if (m.matches())
            {
                // The base is the leading digits, and the list is whichever alternative of the
                // pattern matched.
                subParams= new String[] {m.group(1), (m.group(2) != null? m.group(2) : m.group(3))};
            }
            else if (patternPrefixes2.matcher(prefix).matches())
            {
                // An empty base means each list item stands alone as a full prefix.
                subParams= new String[] {"", prefix};
            }
            else if (patternPrefixes3.matcher(prefix).matches())
            {
                // Splitting on whitespace yields a base and, when present, a second token used as
                // the suffix list.
                subParams= prefix.split("\\s+");
            }
            else
            {
                throw new BGMessageException("Не верный формат строки: "+string);
            }

            if(subParams.length > 1)
            {
                // Suffixes are split on commas with optional spaces, so "123, 200-210" gives "123"
                // and "200-210".
                String[] suffix= subParams[1].split("\\s*,\\s*");

                for(String suf : suffix)
                {
                    String[] sufParts= suf.split("\\s*-\\s*");
                    if (sufParts.length > 1)
                    {
                        int rangeStart= Utils.parseInt(sufParts[0], -1);
                        int rangeEnd= Utils.parseInt(sufParts[1], -1);
                        // Both ends must be the same width, non-negative and in ascending order;
                        // "9-10" fails the width check and "10-1" fails the order check.
                        if (sufParts[0].length() != sufParts[1].length() || rangeStart < 0 || rangeEnd < 0 || rangeStart > rangeEnd ) // 10-1, 9-10 ...
                        {
                            throw new BGMessageException("Не верный формат строки: "+string);
                        }

                        int dim= rangeEnd - rangeStart;
                        // Folding applies only to spans wider than 4. Smaller ranges are always
                        // listed in full, which also keeps log10 from seeing 0.
                        if (withRanges && dim > 4) // range elimination
                        {
                            // Starts n at the width minus the digits needed for the span, then
                            // shrinks it to the longest common leading part. For "200-210": dim
                            // 10, n = 3-1 = 2, "20" differs from "21", so n = 1, giving
                            // base+"2(00-10)".
                            int n= sufParts[0].length() - (int)Math.ceil(Math.log10(dim));
                            while (n > 0 && !sufParts[0].regionMatches(0, sufParts[1], 0, n))
                            {
                                n--; // reduce prefix length while not common
                            }
                            // With no common leading digit, the whole range stays in parentheses
                            // after the base.
                            if (n <= 0)
                                result.add(subParams[0]+"("+sufParts[0]+"-"+sufParts[1]+")");
                            else
                                result.add(subParams[0]+sufParts[0].substring(0, n)+"("+sufParts[0].substring(n)+"-"+sufParts[1].substring(n)+")");
                        }
                        else
                        {
                            // The pattern has one "0" per digit of the range start, so "01-03"
                            // yields "01", "02", "03" with leading zeros kept.
                            DecimalFormat fmt= new DecimalFormat(Utils.multiLetter("0", sufParts[0].length()));
                            for (int i= rangeStart; i <= rangeEnd; i++)
                            {
                                result.add(subParams[0]+fmt.format(i));
                            }
                        }
                    }
                    else
                    {
                        // A suffix without a dash is appended to the base as written.
                        result.add(subParams[0]+suf);
                    }
                }
            }
            else
            {
                // A part with no suffix list contributes only its base.
                result.add(subParams[0]);
            }
        }

        return result;
    }

}
