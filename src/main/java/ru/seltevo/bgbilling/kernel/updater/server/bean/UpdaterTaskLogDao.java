/*
 * Reads and writes the run records of update tasks in updater_task_log. Listing and row mapping
 * leave out the data column, and the log text is read and written separately by id, so list
 * results stay light and carry no log text. updateImpl inserts a run record when its id is unset
 * and updates it otherwise, writing the generated id back onto the bean after an insert.
 */
package ru.seltevo.bgbilling.kernel.updater.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDao;

public class UpdaterTaskLogDao
    extends AbstractDao<UpdaterTaskLog>
{
    public UpdaterTaskLogDao(Connection con)
    {
        super(con, "updater_task_log");
    }

    public List<UpdaterTaskLog> getUpdaterTaskLogList(int taskId)
        throws BGException
    {
        // Passes the inherited list helper a task_id filter, newest-first run_date ordering and
        // the task id as its only parameter.
        return list("task_id=?", "run_date DESC", new Object[]{taskId});
    }

    public String getUpdaterTaskLog(int updateTaskLogId)
       throws BGException
    {
        // Stays null when no row has this id; if several rows matched, the loop would leave the
        // last one read.
        String ret = null;

        String query = "SELECT data FROM "+tableName+" WHERE id=?";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, updateTaskLogId);

            try(ResultSet rs = ps.executeQuery())
            {
                while(rs.next())
                    ret = rs.getString(1);
            }
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }

        return ret;
    }

    public void setUpdaterTaskLog(int updateTaskLogId, String data)
       throws BGException
    {
        // Touches only the data column; if no row has this id nothing changes and no error is
        // raised, because the update count is not checked.
        String query = "UPDATE "+tableName+" SET data=? WHERE id=?";

        try(PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setString(1, data);
            ps.setInt(2, updateTaskLogId);
            ps.executeUpdate();
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }

    @Override
    protected UpdaterTaskLog getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        UpdaterTaskLog updaterTaskLog = new UpdaterTaskLog();
        updaterTaskLog.setId(rs.getInt("id"));
        updaterTaskLog.setTaskId(rs.getInt("task_id"));
        updaterTaskLog.setRunDate(rs.getTimestamp("run_date"));
        updaterTaskLog.setStatus(UpdaterTaskLogStatus.valueOf(rs.getString("status")));
        updaterTaskLog.setUserId(rs.getInt("user_id"));
        return updaterTaskLog;
    }

    @Override
    protected void updateImpl(UpdaterTaskLog updaterTaskLog)
        throws BGException, SQLException
    {
        // Placed outside the try, so a null bean throws NullPointerException directly instead of a
        // BGException.
        Objects.requireNonNull(updaterTaskLog);

        try
        {
            int index = 1;
            // Ids of 0 or below mean the record has not been stored yet; for example, a new bean
            // with id 0 is inserted.
            boolean insert = updaterTaskLog.getId() < 1;

            String query = insert ?
                "INSERT INTO "+tableName+" (task_id, run_date, status, user_id) VALUES (?, ?, ?, ?)" :
                "UPDATE "+tableName+" SET task_id=?, run_date=?, status=?, user_id=? WHERE id=?";

            try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
            {
                // Parameter order matches the column order of both statements; the update adds the
                // id as a fifth parameter for its WHERE.
                ps.setInt(index++, updaterTaskLog.getTaskId());
                ps.setTimestamp(index++, TimeUtils.convertDateToTimestamp(updaterTaskLog.getRunDate()));
                // name() stores the constant name, which getFromRS turns back with valueOf; a null
                // status fails here and is wrapped in BGException.
                ps.setString(index++, updaterTaskLog.getStatus().name());
                ps.setInt(index++, updaterTaskLog.getUserId());

                if(!insert)
                    ps.setInt(index++, updaterTaskLog.getId());

                ps.executeUpdate();

                // Only the insert reads the generated key, so after the call the caller's bean
                // holds its new id.
                if(insert)
                    updaterTaskLog.setId(ServerUtils.lastInsertId(ps));
            }
        }
        catch(Exception ex)
        {
            throw new BGException(ex);
        }
    }
}
