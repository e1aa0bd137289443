/*
 * Loads update tasks from the updater_task table for a paged listing, optionally filtered by
 * status, and maps each row to an UpdaterTask. The search fills the list and page held by a
 * caller's SearchResult, then records the total match count on that page, so the caller reads both
 * the rows and the count from the same object.
 */
package ru.seltevo.bgbilling.kernel.updater.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class UpdaterTaskDao
    extends AbstractDao<UpdaterTask>
{
    public UpdaterTaskDao(Connection con)
    {
        super(con, "updater_task");
    }

    /**
     * Fills result in place rather than returning a list, so the list inside result must already
     * exist because rows are appended to it. Any failure, including a bad status value met while
     * mapping a row, is rethrown wrapped in BGException.
     */
    public void searchUpdaterTaskList(SearchResult<UpdaterTask> result, UpdaterTaskLogStatus status)
        throws BGException
    {
        try
        {
            Page page = result.getPage();
            // With no page given, page 1 with an Integer.MAX_VALUE page size is used, so every
            // matching row is returned.
            if(page == null)
            {
                page = new Page(1, Integer.MAX_VALUE);
                result.setPage(page);
            }
            List<UpdaterTask> list = result.getList();

            // WHERE true lets the optional status filter always begin with AND, and
            // SQL_CALC_FOUND_ROWS has MySQL count all matches regardless of the limit.
            String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE true"+
                            (status != null ? " AND status=?" : "")+
                            Page.toSqlLimit(page);

            try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
            {
                int index = 1;

                if(status != null)
                    ps.setString(index++, status.toString());

                try(ResultSet rs = ps.executeQuery();)
                {
                    while(rs.next())
                        list.add(getFromRS(rs));
                }
            }

            // Must run after the select on the same connection, because the found-rows count
            // belongs to that connection's latest query; for example, 45 matches shown 20 per page
            // still record 45.
            Page.setRecordCount(page, ServerUtils.foundRows(con));
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    protected UpdaterTask getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        UpdaterTask updaterTask = new UpdaterTask();
        updaterTask.setId(rs.getInt("id"));
        updaterTask.setTaskClass(rs.getString("task_class"));
        updaterTask.setTitle(rs.getString("title"));
        updaterTask.setComment(rs.getString("comment"));
        updaterTask.setRunDate(rs.getTimestamp("run_date"));
        // valueOf needs the stored text to equal a constant name exactly: unknown text throws
        // IllegalArgumentException and a null column throws NullPointerException.
        updaterTask.setStatus(UpdaterTaskLogStatus.valueOf(rs.getString("status")));
        return updaterTask;
    }

    @Override
    protected void updateImpl(UpdaterTask b)
        throws BGException, SQLException
    {
    }
}
