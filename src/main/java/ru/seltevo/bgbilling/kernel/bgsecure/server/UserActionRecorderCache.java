package ru.seltevo.bgbilling.kernel.bgsecure.server;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;

/**
 * Записи действий пользователей, которые ведутся сейчас: код пользователя - запись.
 */
public class UserActionRecorderCache
{
    /**
     * One shared instance per JVM, so all request threads see the same recordings.
     */
    private static final UserActionRecorderCache INSTANCE = new UserActionRecorderCache();

    /**
     * Concurrent map because requests from many threads read it while recordings start and stop. A
     * user has at most one recording at a time.
     */
    private final Map<Integer, RequestRecordLog> inProgress = new ConcurrentHashMap<>();

    public static UserActionRecorderCache getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the live map itself; putting a log here starts recording for that user.
     */
    public Map<Integer, RequestRecordLog> getInProgress()
    {
        return inProgress;
    }

    /**
     * Добавляет действие в запись пользователя, если для него ведётся запись (вызывается при обработке запроса).
     */
    public void record( int userId, RecordAction action )
    {
        RequestRecordLog log = inProgress.get( userId );
        if( log != null )
        {
            // Locks on the log: the action set is a HashSet, and the count update is a read then a
            // write, so parallel requests from one user would lose updates.
            synchronized( log )
            {
                log.getActions().add( action );
                log.setAllActionsCount( log.getAllActionsCount() + 1 );
            }
        }
    }

    /**
     * Завершает запись пользователя: убирает её из кэша и ставит время окончания.
     */
    public RequestRecordLog stopRecording( int userId )
    {
        // Removing first means later record calls no longer find this log.
        RequestRecordLog log = inProgress.remove( userId );
        if( log != null )
        {
            log.setEndRecordingTime( new Date() );
        }
        return log;
    }
}
