/*
 * Lists scheduled tasks as XML rows for the admin client, optionally filtered by module. doAction
 * creates a table element with a data child, loadScheduledTasks appends one item per task row with
 * attributes f0 to f11, and the table then gets a run_count attribute from RunTaskDataManager.
 * Each row gets its description from TaskCache, its schedule fields through Utils.unpackValues,
 * and its module name from the plugin manager, a fixed core label or ModuleCache.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionShowScheduledTask
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // The id parameter is a module filter; when absent it defaults to the sentinel "-1", which
        // loadScheduledTasks treats as no filter.
        String id = getParameter("id", "-1");
        if( Utils.notBlankString( id ) )
        {
            Element table = createElement( rootNode, "table" );
            Element data = createElement( table, "data" );
            
            loadScheduledTasks(data, id);
            
            // getTaskCount receives no module id, so run_count does not depend on the filter
            // applied to the rows.
            int runCount = new RunTaskDataManager( con ).getTaskCount();
            table.setAttribute( "run_count", String.valueOf( runCount ) );
        }
    }
    
    private void loadScheduledTasks(Element data, String id)
        throws Exception
    {
        String query = "SELECT st.id, st.mm, st.hh, st.dm, st.dw, st.min, st.date1, st.date2,"
            + " st.status, st.class_id, st.class, st.module_id, st.prior, st.comment, sc.class, sc.title"
            + " FROM scheduled_tasks AS st LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id";
        // The WHERE clause and its bind below must stay in step: both are added only when a module
        // is given, so placeholder 1 exists exactly when it is bound.
        if (!id.equals( "-1" ))
            query += " WHERE st.module_id=?";
        
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            if (!id.equals( "-1" ))
                ps.setString( 1, id );
            
            try (ResultSet rs = ps.executeQuery())
            {
                while( rs.next() )
                {
                    Element element = createElement( data, "item" );
                    
                    element.setAttribute( "f0", rs.getString( "st.id" ) );
                    // A class name stored on the task itself wins; only when it is blank does the
                    // joined scheduled_class name apply.
                    String classId = rs.getString( "st.class" );
                    if (Utils.isBlankString( classId ))
                        classId = rs.getString( "sc.class" );
                    // The description comes from TaskCache for that class; a blank result falls
                    // back to the scheduled_class title.
                    String taskDescription = TaskCache.getInstance().getTaskDescription( classId );
                    if (Utils.isBlankString( taskDescription ))
                        taskDescription = rs.getString( "sc.title" );
                    element.setAttribute( "f1", taskDescription );
                    element.setAttribute( "f2", rs.getString( "st.comment" ) );
                    element.setAttribute( "f3", TimeUtils.formatPeriod( rs.getDate( "st.date1" ), rs.getDate( "st.date2" ) ) );
                    // Schedule fields are packed into longs; month, day of month and day of week
                    // unpack with base 1, hour and minute with base 0, the same bases
                    // ActionUpdateScheduledTask packs them with.
                    element.setAttribute( "f4", Utils.unpackValues( rs.getLong( "st.mm" ), 1 ) );
                    element.setAttribute( "f5", Utils.unpackValues( rs.getLong( "st.dm" ), 1 ) );
                    element.setAttribute( "f6", Utils.unpackValues( rs.getLong( "st.dw" ), 1 ) );
                    element.setAttribute( "f7", Utils.unpackValues( rs.getLong( "st.hh"), 0 ) );
                    element.setAttribute( "f8", Utils.unpackValues( rs.getLong( "st.min" ), 0 ) );
                    
                    String moduleName = "";
                    String moduleId = rs.getString( "st.module_id" );
                    
                    if (!Utils.isBlankString(moduleId)) {
                        // Plugin modules are stored as "p" followed by the plugin UID, e.g. "p7"
                        // gives UID 7 and that plugin's name; "0" maps to the fixed core label,
                        // and other ids are looked up in ModuleCache.
                        if (moduleId.startsWith( "p" )) {
                            moduleName = BGPluginManagerServer.getManager().getPluginByUID(Integer.valueOf(moduleId.replace("p", ""))).getName();
                        } else if (moduleId.equals("0")) {
                            moduleName = "Ядро";
                        } else {
                            // An id missing from ModuleCache still yields a visible name, e.g.
                            // "??? [ID#12]", instead of an empty column; a blank module_id leaves
                            // f9 empty.
                            moduleName = ModuleCache.getInstance().optModule(Integer.valueOf(moduleId)).map(module -> module.getTitle()).orElse("??? [ID#" + moduleId +"]");
                        }
                    }
                    
                    element.setAttribute( "f9", moduleName);
                    // Status 1 gets the running label and every other value the not-running label.
                    element.setAttribute( "f10", rs.getInt( "st.status" ) == 1 ? "работает" : "не работает" );
                    // Priorities 0 and 1 get their own labels; any other value, not only 2, gets
                    // the maximum label.
                    element.setAttribute( "f11", rs.getInt( "st.prior" ) == 0 ? "минимальный" : (rs.getInt( "st.prior" ) == 1 ? "нормальный" : "максимальный") );
                }
            }
        }
    }
}
