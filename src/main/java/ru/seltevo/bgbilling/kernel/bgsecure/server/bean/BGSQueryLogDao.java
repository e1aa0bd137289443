/*
 * Writes and searches a query log that is split into one table per month, named by
 * ServerUtils.getMonthTableName from the prefix "bgs_query_log" and a date. log creates that
 * month's table the first time it is needed and inserts an entry stamped by the database's NOW().
 * getLogTable reads one month's table for a search period, filters it by user, contracts, actions
 * and a parameter pattern, and fills a page of results. getFromRs turns each row into a
 * BGSQueryLogEntry, and setModuleAndAction turns the combined module/action key into a readable
 * module name.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleActionMap;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class BGSQueryLogDao
{
    /**
     * Supplied by the caller and used for every statement; this class never closes it.
     */
    private Connection con;

    public BGSQueryLogDao(Connection con)
    {
        this.con = con;
    }

    /**
     * Static, so a caller can find the month table for a date without creating a DAO.
     */
    public static String getTableName( Date date)
    {
        return ServerUtils.getMonthTableName( "bgs_query_log", date);
    }

    public void log( BGSQueryLogEntry entry, Date date)
        throws Exception
    {
        // The table is chosen from the date argument, while the stored dtime comes from NOW() in
        // the insert below.
        String table = getTableName( date);

        if( !ServerUtils.tableExists(con, table))
        {
            // mid_aid holds the module key and the action id joined by "_". The indexes on cid,
            // dtime, mid_aid and uid match the filters that getLogTable applies.
            String query = "CREATE TABLE " + table + "("+
            "id INT AUTO_INCREMENT NOT NULL, "+
            "dtime DATETIME NOT NULL default '0000-00-00 00:00:00', "+
            "uid INT NOT NULL, "+
            "ip CHAR(40) NOT NULL, "+
            "cid INT NOT NULL, "+
            "mid_aid VARCHAR(255) NOT NULL, "+
            "query TEXT NOT NULL, "+
            "PRIMARY KEY id(id), "+
            "KEY cid(cid), "+
            "KEY dtime(dtime), "+
            "KEY mid_aid(mid_aid), "+
            "KEY uid(uid) "+
            ")";
            
            // Creating the table is left to ServerUtils, which receives both the table name and
            // the DDL.
            ServerUtils.checkAndCreatePeriodicTableName(con,table,query);
        }

        String query = "INSERT INTO " + table + " SET dtime=NOW(), "+
                "uid=?, ip=?, cid=?, query=?, mid_aid=?";

        try(PreparedStatement psInsert = con.prepareStatement( query))
        {
            int index = 1;
            psInsert.setInt( index++, entry.getUserId());
            psInsert.setString( index++, entry.getRemoteAddr());
            psInsert.setInt( index++, entry.getContractId());
            psInsert.setString( index++, entry.getQueryString());
            // Example: module "p12" with action "7" is stored as "p12_7", and setModuleAndAction
            // later splits it back apart on "_".
            psInsert.setString( index++, entry.getModuleId() + "_" + entry.getActionId());

            psInsert.executeUpdate();
        }
    }

    public void getLogTable( BGSQueryLogParam param, SearchResult<BGSQueryLogEntry> searchResult) throws Exception
    {
        Page page = searchResult.getPage();
        Period period = searchResult.getPeriod();
        List<BGSQueryLogEntry> result = searchResult.getList();

        // Only the table for the month of the period start is read, so rows from later months in a
        // longer period are not part of this query.
        String tableName = getTableName( period.getDateFrom());

        // When the table does not exist, the result list and page are left untouched.
        if( ServerUtils.tableExists(con, tableName))
        {
        StringBuffer filterString = new StringBuffer(400);
        List<String> filterParams = new ArrayList<>();
        // The dates are written into the SQL as text. The upper bound is the day after dateTo,
        // compared with "<", so all of dateTo is included; for example, a period from the 1st to
        // the 15th becomes dtime >= the 1st and < the 16th.
        filterString.append(" WHERE dtime>='")
        .append(TimeUtils.formatSQLDate(period.getDateFrom()))
        .append("' AND dtime<'")
        .append(TimeUtils.formatSQLDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(period.getDateTo()))))
        .append("' ");

        // A positive userId, or exactly -1, filters on that uid; 0 and any other negative value
        // add no user condition.
        if( param.getUserId() > 0 || param.getUserId() == -1)
            filterString.append( " AND uid=").append( param.getUserId());
        if(param.getContractIds() != null && !param.getContractIds().isEmpty())
            filterString.append(" AND cid IN ( ").append(Utils.toString(param.getContractIds())).append(" ) ");
        if(param.getActionList() != null && !param.getActionList().isEmpty())
        {
            // Each action adds one "?" and one string value, so the number of placeholders always
            // matches the number of values; the values are compared with keys such as "0_5".
            filterString.append(" AND mid_aid IN ( ").append(param.getActionList().stream().map(a -> "?").collect(Collectors.joining(","))).append(" ) ");
            for( Object a : param.getActionList())
                filterParams.add( String.valueOf( a));
        }
        if(Utils.notEmptyString(param.getParamName()))
        {
            // In non-regexp mode, LIKE-style wildcards are converted: % becomes [^\n]* (any run
            // within one line) and _ becomes ".". The converted patterns are written back into
            // param.
            if(!param.isRegexp())
            {
                param.setParamName(param.getParamName().replaceAll("%","[^\n]*").replace("_","."));
                param.setParamValue(param.getParamValue().replaceAll("%","[^\n]*").replace("_","."));
            }
            // Adds four alternative patterns for how a parameter can appear in the logged text.
            // Example, name "cid" and value "5": "cid => 5\n", "cid => .*5.*\n", "<cid.*>5</cid>"
            // and "cid=\"5\"".
            filterString.append(" AND (query REGEXP ?");
            filterParams.add(param.getParamName()+" => "+param.getParamValue()+"\n");
            filterString.append(" OR query REGEXP ?");
            filterParams.add(param.getParamName()+" =>"+" .*"+param.getParamValue()+".*\n");
            filterString.append(" OR query REGEXP ?");
            filterParams.add("<"+param.getParamName()+".*>"+param.getParamValue()+"</"+param.getParamName()+">");
            filterString.append(" OR query REGEXP ?");
            filterParams.add(param.getParamName()+"=\""+param.getParamValue()+"\"");
            filterString.append(")");
        }


        // SQL_CALC_FOUND_ROWS makes MySQL count every matching row regardless of LIMIT. The LEFT
        // JOINs keep log rows whose contract or user is missing; their titles come back as null
        // and are masked in getFromRs.
        String query =
        "SELECT SQL_CALC_FOUND_ROWS q.*, c.title AS contractTitle, u.name AS userName " +
        "FROM " + tableName + " AS q "+
        "LEFT JOIN contract AS c ON c.id=q.cid "+
        "LEFT JOIN user AS u ON u.id=q.uid "+
        filterString + 
        " ORDER BY dtime" + Page.toSqlLimit( page);

        try( PreparedStatement ps = con.prepareStatement( query.toString(), Statement.RETURN_GENERATED_KEYS))
        {
            // Values are bound in the order they were added: action values first, then the four
            // patterns, which matches the order of the "?" marks in filterString.
            for( int i = 0; i < filterParams.size(); i++)
                ps.setString( i + 1, filterParams.get( i));

            try( ResultSet rs = ps.executeQuery())
            {
                // This one-element array is handed to every getModuleAction call; its contents are
                // not read in this loop.
                String[] moduleTitle = new String[1];
                ModuleActionMap actionMap = ModuleActionMap.getInstance();
                while( rs.next())
                {
                    BGSQueryLogEntry log = getFromRs( rs);
                    ModuleAction action = actionMap.getModuleAction(log.getModuleId(), log.getActionId(), moduleTitle);
                    // Entries whose action is not in ModuleActionMap are shown as "???".
                    log.setActionTitle(action != null ? action.getTitle() : "???");
                    result.add( log);
                }
            }
            // Reads the total from the SQL_CALC_FOUND_ROWS query, so it has to follow that SELECT
            // on the same connection before any other query runs.
            Page.setRecordCount( page, ServerUtils.foundRows( con));
        }
      }
    }

    private BGSQueryLogEntry getFromRs( ResultSet rs) throws SQLException
    {
        BGSQueryLogEntry entry = new BGSQueryLogEntry();
        entry.setDate( rs.getTimestamp( "dtime"));
        // A missing user name is shown as "???"; a missing contract title becomes an empty string.
        entry.setUserName( Utils.maskBlank( rs.getString( "userName"), "???"));
        entry.setRemoteAddr( rs.getString("ip"));
        entry.setContractTitle( Utils.maskBlank( rs.getString( "contractTitle"), ""));
        entry.setQueryString( rs.getString( "query"));
        entry.setUserId( rs.getInt( "uid"));
        entry.setContractId( rs.getInt( "cid"));
        setModuleAndAction( entry, rs);
        return entry;
    }

    /**
     * Example: "0_12" gives the module label "Ядро". "p3_4" gives plugin UID 3, named by the
     * plugin manager, or "(3)" if no plugin has that UID, prefixed with "Плагин ". "2_4" gives the
     * title of module 2 from ModuleCache, or "???" if the module is missing or its title is blank.
     */
    private void setModuleAndAction( BGSQueryLogEntry entry, ResultSet rs) throws SQLException
    {
        String module = "";
        String midAid = rs.getString( "mid_aid");

        // Keys written by log have the form module_action, so the first part is the module key and
        // the second part is the action id.
        String[] split = midAid.split( "_");
        String id = split[ 0];
        String actionId = split[ 1];

        if( id.equals( "0"))
        {
            module = "Ядро";
        }
        else
        {
            if( id.startsWith( "p"))
            {
                int pluginUID = Utils.parseInt( id.substring( 1));
                String pluginName = "(" + pluginUID + ")";
                BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID( pluginUID);
                if( plugin != null)
                    pluginName = plugin.getName();
                module = "Плагин " + pluginName;
            }
            else
            {
                int moduleId = Utils.parseInt( id);
                BGModule bgModule = ModuleCache.getInstance().getModule( moduleId);
                module = bgModule == null ? "???" : Utils.maskBlank( bgModule.getTitle(), "???");
            }
        }
        entry.setModuleId( id);
        entry.setActionId( actionId);
        entry.setModuleName( module);
    }


}
