/*
 * Serves the error log view. With no journal chosen it lists the journals that can be opened;
 * otherwise it counts the error entries of one month's table, filtered by module, source and date
 * range, and pages through them. The same WHERE clause and the same bind order feed both a COUNT
 * query, whose total sets the page's record count, and a limited SELECT whose rows become error
 * elements.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.GetErrorLogModulesEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

public class ActionErrorLogList extends ActionBase {

    @Override
    public void doAction() throws Exception {

        final int moduleId = getIntParameter("mid", -1);
        final Date date1 = getDateParameter("date1", null);
        final Date date2 = getDateParameter("date2", null);
        final Page page = getPage();
        final int sourceid = getIntParameter("sourceid", -1);

        // A mid of -1, which is also the default when the parameter is absent, selects list mode:
        // the -1 and 0 items are fixed entries, followed by one item for each module the event
        // returns.
        if(moduleId == -1) {
            final Element services = createElement(rootNode, "services");
            addListItem(services, "service", "-1", "Выберите журнал");
            addListItem(services, "service", "0", "Общий журнал");
            GetErrorLogModulesEvent event = new GetErrorLogModulesEvent();
            // The event returned by request supplies the module list.
            event = EventProcessor.getInstance().request(event);
            for(BGModule mod : event.getModulesList()){
                addListItem(services, "service", "" + mod.getId(), mod.getTitle());
            }
        } else {
            // The six-digit year-and-month suffix comes from date1, or from the current month when
            // date1 is absent; a date2 in a later month is still searched only in date1's table.
            final String yyyymm = TimeUtils.format((date1 == null) ? new Date() : date1, "yyyyMM");
            // A mid of 0 reads the contract_error_ table; any other value reads the
            // data_log_error_ table, where mid tells the modules apart.
            final String tableName = ((moduleId == 0) ? "contract_error_" : "data_log_error_") + yyyymm;
            String where = " WHERE true";

            // Module and source filters apply only for a positive mid; sourceid is ignored unless
            // a module is also given.
            if(moduleId > 0) {
                where += " AND mid=?";
                if(sourceid > 0) {
                    where += " AND source_id=?";
                }
            }

            if(date1 != null) {
                where += " AND dt>=?";
            }
            if(date2 != null) {
                where += " AND dt<=?";
            }

            // Stays 0 when the month table does not exist, so such a month gives a zero-count,
            // empty page.
            int all = 0;

            if (ServerUtils.tableExists(con, tableName)) {
                final String query = "SELECT count(*) FROM " + tableName + where;
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    // Values are bound in the same order the WHERE fragments were appended; this
                    // block and the one in the SELECT below must change together with them.
                    int i = 1;
                    if(moduleId > 0){
                        ps.setInt(i++, moduleId);
                        if (sourceid > 0) {
                            ps.setInt(i++, sourceid);
                        }
                    }
                    if(date1 != null) {
                        ps.setDate(i++, TimeUtils.convertDateToSqlDate(date1));
                    }
                    if(date2 != null) {
                        ps.setDate(i++, TimeUtils.convertDateToSqlDate(date2));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        // COUNT returns a single row, so the loop reads the total once.
                        while (rs.next()) {
                            all = rs.getInt(1);
                        }
                    }
                }
            }
            Page.setRecordCount(page, all);

            Element errorMessages = createElement(rootNode, "errorMessages");
            errorMessages.setAttribute("all", "" + all);
            setPageAttribute(errorMessages, page);

            // When the table is absent, the response holds only the errorMessages element with all
            // set to 0.
            if (ServerUtils.tableExists(con, tableName)) {
                // Page.toSqlLimit appends the limit clause for the requested page to the shared
                // WHERE clause.
                final String query = "SELECT id, dt, hh, msg_title FROM " + tableName + where + Page.toSqlLimit(page);
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    int i = 1;
                    if(moduleId > 0){
                        ps.setInt(i++, moduleId);
                        if (sourceid > 0) {
                            ps.setInt(i++, sourceid);
                        }
                    }
                    if(date1 != null) {
                        ps.setDate(i++, TimeUtils.convertDateToSqlDate(date1));
                    }
                    if(date2 != null) {
                        ps.setDate(i++, TimeUtils.convertDateToSqlDate(date2));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            final Element error = createElement(errorMessages, "error");
                            error.setAttribute("id", rs.getString(1));
                            error.setAttribute("dt", rs.getString(2));
                            error.setAttribute("hh", rs.getString(3));
                            error.setAttribute("title", rs.getString(4));
                        }
                    }
                }
            }
        }

    }

}
