/*
 * Stores deferred tasks in the task_future table, where each row ties a task type and module to an
 * entity (type and id), a start time, a numeric status and a free-form data string. Callers read a
 * filtered list for one entity, or the rows due now through listForRun. They can also change the
 * status or delete rows by task type plus id, and purge old or entity-bound rows. Saving goes
 * through updateImpl: for a new task it first sets status code 3 on any stored row with the same
 * start time, module, type and entity, then writes the task through the inherited prepareStatement
 * and executeUpdate helpers.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class BGFutureTaskDao
    extends AbstractIdDao<BGFutureTask>
{
    public BGFutureTaskDao( Connection con )
    {
        // Passes the connection and table name to AbstractIdDao; the hand-written queries below
        // use the inherited con and tableName fields.
        super( con, "task_future" );
    }

    public List<BGFutureTask> list(int moduleId, BGFutureTaskType futureTaskType, BGEntityType entityType, int entityId, BGFutureTaskStatus status )
        throws SQLException
    {
        List<Object> params = new ArrayList<>();
        params.add( moduleId );
        params.add( futureTaskType.name() );
        params.add( entityType.name() );
        params.add( entityId );
        // A null status or ALL adds no status filter, and any other status appends its code, so
        // params holds four or five values in placeholder order; e.g. status null gives four
        // values, status CANCEL gives five with its code last.
        if( status != null && status != BGFutureTaskStatus.ALL )
        {
            params.add( status.getCode() );
        }
        // Results come from the inherited list helper, with start_time passed as its second
        // argument beside the where clause.
        return list( "module_id=? AND type=? AND entity_type=? AND entity_id=?"
            + (status != null && status != BGFutureTaskStatus.ALL ? " AND task_status=?" : ""), "start_time", params.toArray() );
    }

    public void cancel(BGFutureTaskType futureTaskType, int id )
        throws SQLException
    {
        updateStatus( futureTaskType, id, BGFutureTaskStatus.CANCEL );
    }

    public void cancel(BGFutureTaskType futureTaskType, List<Integer> ids )
        throws SQLException
    {
        // Each id is cancelled by its own UPDATE; an id whose stored type differs is left
        // untouched.
        for( int id : ids )
        {
            cancel( futureTaskType, id );
        }
    }

    public void updateStatus(BGFutureTaskType futureTaskType, int id, BGFutureTaskStatus status)
        throws SQLException
    {
        // A null type or status fails here with NullPointerException before any SQL runs.
        Objects.requireNonNull(futureTaskType);
        Objects.requireNonNull(status);

        // Because the query matches on type as well as id, a call with the wrong task type changes
        // zero rows and raises no error.
        String query = "UPDATE "+ tableName + " SET task_status=? WHERE type=? AND id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt(index++, status.getCode());
            ps.setString(index++, futureTaskType.name());
            ps.setInt(index++, id);
            ps.executeUpdate();
        }
    }

    public void delete(BGFutureTaskType futureTaskType, int id )
        throws SQLException
    {
        delete( "type=? AND id=?", futureTaskType.name(), id );
    }

    public void delete(BGFutureTaskType futureTaskType, List<Integer> ids )
        throws SQLException
    {
        Objects.requireNonNull( ids );
        // An empty list returns early, so an IN clause with nothing inside it is never sent.
        if( ids.isEmpty() )
        {
            return;
        }
        // The ids are written into the SQL text by Utils.toString; only the type is a bound
        // parameter.
        delete( "type=? AND id IN ( "+ Utils.toString( ids ) + " )", futureTaskType.name() );
    }


    @Override
    protected BGFutureTask getFromRS(ResultSet rs )
        throws SQLException
    {
        // Maps one row to a task; type and entity_type go through enum valueOf, so a stored name
        // with no matching constant throws IllegalArgumentException, and the status code is turned
        // back into an enum by getBGFutureTaskStatusByCode.
        return new BGFutureTask()
             .setId( rs.getInt( "id" ))
             .setStartTime( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "start_time" ) ))
             .setModuleId( rs.getInt( "module_id" ))
             .setType( BGFutureTaskType.valueOf( rs.getString( "type" )))
             .setStatus( BGFutureTaskStatus.getBGFutureTaskStatusByCode(rs.getInt("task_status")))
             .setEntityType(BGEntityType.valueOf( rs.getString("entity_type" )))
             .setEntityId(rs.getInt("entity_id"))
             .setData( rs.getString( "data" ))
             .setCreateTime( TimeUtils.convertTimestampToLocalDateTime( rs.getTimestamp( "create_time" )))
             .setCreateUserId( rs.getInt( "create_user_id" ));
    }

    @Override
    protected void updateImpl(BGFutureTask futureTask)
        throws SQLException
    {
        Objects.requireNonNull(futureTask);

        // объект для вставки
        boolean update = futureTask.getId() > 0;       // но обновляем _дополнительно_ другие задачи

        // Only a new task (id 0 or below) runs the search; saving an existing row skips it.
        if (!update)
        {
            // ищем ранее созданные актуальные задачи
            List<Integer> ids = new ArrayList<>();
            // Matches rows that share the new task's start time, module, type and entity, whatever
            // their current status; the search runs before the insert, so the new row is never
            // among the ids.
            String query = "SELECT id FROM " + tableName + " WHERE start_time=? AND module_id=? AND type=? AND entity_type=? AND entity_id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                ps.setTimestamp(index++, Timestamp.valueOf(futureTask.getStartTime()));
                ps.setInt(index++, futureTask.getModuleId());
                ps.setString(index++, futureTask.getType().name());
                ps.setString(index++, futureTask.getEntityType().name());
                ps.setInt(index++, futureTask.getEntityId());
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        ids.add(rs.getInt("id"));
                    }
                }
            }

            // обновляем задачи - устанавливаем статус 'отменена'
            if (!ids.isEmpty())
            {
                // Sets the literal code 3 on every id found, with the ids inlined into the SQL
                // text.
                query = "UPDATE " + tableName + " SET task_status=3 WHERE id IN ( " + Utils.toString(ids) + " )";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.executeUpdate();
                }
            }
        }

        // The order of these names must match the order of the setters below, since the name at
        // position n is bound at parameter n.
        List<String> fields = Arrays.asList(
                "start_time",
                "module_id",
                "type",
                "task_status",
                "entity_type",
                "entity_id",
                "data",
                "create_time",
                "create_user_id"
        );

        // сохраняем задачу
        try (PreparedStatement ps = prepareStatement(futureTask, fields))
        {
            int index = 1;
            ps.setTimestamp(index++, Timestamp.valueOf(futureTask.getStartTime()));
            ps.setInt(index++, futureTask.getModuleId());
            ps.setString(index++, futureTask.getType().name());
            ps.setInt(index++, futureTask.getStatus().getCode());
            ps.setString(index++, futureTask.getEntityType().name());
            ps.setInt(index++, futureTask.getEntityId());
            ps.setString(index++, futureTask.getData());
            ps.setTimestamp(index++, Timestamp.valueOf(futureTask.getCreateTime()));
            ps.setInt(index++, futureTask.getCreateUserId());
            // index is 10 here, one past the nine bound fields, and is handed to the inherited
            // executeUpdate together with the task.
            executeUpdate(futureTask, index, ps);
        }
    }

    public List<BGFutureTask> listForRun()
        throws SQLException
    {
        // Selects rows whose start time has already passed by the database clock and whose status
        // code is 1, with start_time passed to the helper.
        return list( "start_time < NOW() AND task_status=1", "start_time" );
    }

    public void deleteOld(BGFutureTaskType futureTaskType, int days )
        throws SQLException
    {
        // The cutoff is today's date minus days; e.g. days=30 deletes rows of that type whose
        // start_time is before the date 30 days back, and days=0 uses today.
        delete( "type=? AND start_time<?", futureTaskType.name(),
            TimeUtils.convertLocalDateToSqlDate( LocalDate.now().minusDays( days ) ));
    }

    /**
     * удаляет задачи связанные с этим договором
     */
    public void deleteForContract(int contractId)
        throws SQLException
    {
        // Removes the rows for this contract entity across every task type and module.
        delete( "entity_type=? AND entity_id=?", BGEntityType.CONTRACT.name(), contractId );
    }

    /**
     * удаляет задачи для множества объектов
     */
    public void deleteForContractObject( List<Integer> contractObjectIds )
        throws SQLException
    {
        // Nothing is deleted when the guard rejects the list; otherwise the ids are inlined into
        // the IN clause and only the entity type is bound.
        if( Utils.notEmptyCollection( contractObjectIds ))
        {
            delete( "entity_type=? AND entity_id IN ( " + Utils.toString( contractObjectIds ) + " )", BGEntityType.CONTRACT_OBJECT.name() );
        }
    }
}
