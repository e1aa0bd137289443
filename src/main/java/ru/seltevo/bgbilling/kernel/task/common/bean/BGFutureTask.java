/*
 * Describes one deferred action on an entity: its type, the entity type and id, the start time,
 * the status, and who created it and when. Every setter returns the object itself, so a task can
 * be built in one chain. The XML adapters on the two time getters let LocalDateTime values travel
 * in web-service XML.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.time.LocalDateTime;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Отложенное задание: действие над сущностью в назначенное время; data - параметры действия в
 * JSON
 */
public class BGFutureTask
    extends Id
{
    private static final long serialVersionUID = 1L;

    private LocalDateTime startTime;
    private int moduleId;
    private BGFutureTaskType type;
    /**
     * New objects start ACTIVE; the listener sets EXECUTED after running the action.
     */
    private BGFutureTaskStatus status = BGFutureTaskStatus.ACTIVE;
    private BGEntityType entityType;
    /**
     * Together with entityType it names the target, but for CONTRACT_STATUS the listener takes the
     * contract from data rather than from here.
     */
    private int entityId;
    /**
     * For CONTRACT_STATUS this text must parse as a ContractStatus JSON object, since the listener
     * passes it to ContractStatus.fromJson.
     */
    private String data;
    private LocalDateTime createTime;
    /**
     * The listener applies the status change on behalf of this user.
     */
    private int createUserId;

    /**
     * Overridden only to narrow the return type, so setId can start a setter chain.
     */
    @Override
    public BGFutureTask setId( int id )
    {
        super.setId( id );
        return this;
    }

    @XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class )
    public LocalDateTime getStartTime()
    {
        return startTime;
    }

    public BGFutureTask setStartTime( LocalDateTime startTime )
    {
        this.startTime = startTime;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public BGFutureTask setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public BGFutureTaskType getType()
    {
        return type;
    }

    public BGFutureTask setType( BGFutureTaskType type )
    {
        this.type = type;
        return this;
    }

    public BGFutureTaskStatus getStatus()
    {
        return status;
    }

    public BGFutureTask setStatus( BGFutureTaskStatus status )
    {
        this.status = status;
        return this;
    }

    public BGEntityType getEntityType()
    {
        return entityType;
    }

    public BGFutureTask setEntityType( BGEntityType entityType )
    {
        this.entityType = entityType;
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public BGFutureTask setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public BGFutureTask setData( String data )
    {
        this.data = data;
        return this;
    }

    @XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class )
    public LocalDateTime getCreateTime()
    {
        return createTime;
    }

    public BGFutureTask setCreateTime( LocalDateTime createTime )
    {
        this.createTime = createTime;
        return this;
    }

    public int getCreateUserId()
    {
        return createUserId;
    }

    public BGFutureTask setCreateUserId( int createUserId )
    {
        this.createUserId = createUserId;
        return this;
    }
}
