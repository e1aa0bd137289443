/*
 * Loads one scheduled task by id and writes it as a task element under rootNode. The element holds
 * the schedule fields unpacked from stored longs, the class name, each line of the params text as
 * a row, and a resolved module id. It also holds priority, status, comment and both dates. The
 * class name found first is reused to resolve the module id when the task row has none.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetScheduledTaskInfo extends ActionBase
{
    @Override
	public void doAction() throws Exception
    {
        // An id of 0 or below, including the -1 default, produces no task element.
        int id = getIntParameter("id", -1);
        if (id > 0) {
            loadTaskInfo(id);
        }
    }

    private void loadTaskInfo(int id) throws Exception {
        // The LEFT JOIN keeps the task even when class_id matches no scheduled_class row; sc.class
        // is then null.
        String query = "SELECT st.mm, st.dm, st.dw, st.hh, st.min, st.class_id, st.class, st.module_id, st.prior, st.status, "
                + "st.comment, st.date1, st.date2, st.params, sc.class FROM scheduled_tasks AS st "
                + "LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id WHERE st.id=?";
        try(PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1,id);
            try(ResultSet rs = ps.executeQuery()){
            	String classId;
                while(rs.next()){
                    Element element = createElement(rootNode, "task");
                	element.setAttribute("mm", Utils.unpackValues(rs.getLong("st.mm"),1));
                	element.setAttribute("dm", Utils.unpackValues(rs.getLong("st.dm"),1));
                	element.setAttribute("dw", Utils.unpackValues(rs.getLong("st.dw"),1));
                	element.setAttribute("hh", Utils.unpackValues(rs.getLong("st.hh"),0));
                	element.setAttribute("min", Utils.unpackValues(rs.getLong("st.min"),0));
                	// The task's own class column wins. Only when it is blank is the class from
                	// the joined scheduled_class row used.
                	classId = rs.getString("st.class");
                	if(Utils.isBlankString(classId)) {
                	    classId = rs.getString("sc.class");
                	}
                    element.setAttribute("class_id", classId);

                    Element params = createElement(element, "params");
                    // CR and LF both act as delimiters, so blank lines yield no tokens. Every
                    // remaining line becomes a row text node, whether or not it has the key=value
                    // form.
                    StringTokenizer st = new StringTokenizer(rs.getString("st.params"), "\r\n");
                    Map<String,String> paramsMap = new HashMap<>();
                    while(st.hasMoreTokens()) {
                    	String keyValue = st.nextToken();
                        Element row = createElement(params, "row");
                    	XMLUtils.createTextNode(row, keyValue);

                    	// The split uses limit -1 and keeps only the first two pieces. For
                    	// example, "a=b=c" stores a to "b", and "mid=" stores mid to "". A later
                    	// line with the same key overwrites an earlier one.
                    	if(keyValue.contains("=")) {
                    	    String[] values = keyValue.split("=", -1);
                            paramsMap.put(values[0], values[1]);
                    	}
                    }
                    String moduleId = rs.getString("st.module_id");
                    // Fallback order for a blank module_id: the mid entry from params, then "0"
                    // when TaskCache reports a kernel task, else the plugin uid TaskCache gives
                    // for the class.
                    if(Utils.isBlankString(moduleId)) {
                        if(paramsMap.containsKey("mid")) {
                            moduleId = paramsMap.get("mid");
                        } else if(TaskCache.getInstance().isKernelTask(classId)) {
                            moduleId = "0";
                        } else {
                            moduleId = TaskCache.getInstance().getPluginUid(classId);
                        }
                    }
                    element.setAttribute("module_id", moduleId);

                    element.setAttribute("prior", rs.getString("st.prior"));
                    element.setAttribute("status", rs.getString("st.status"));
                	element.setAttribute("comment", rs.getString("st.comment"));
                	element.setAttribute("date1",TimeUtils.formatDate(rs.getDate("st.date1")));
                	element.setAttribute("date2",TimeUtils.formatDate(rs.getDate("st.date2")));
                }
            }
        }
    }
}
