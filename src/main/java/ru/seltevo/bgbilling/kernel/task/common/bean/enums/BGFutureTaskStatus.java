/*
 * Lists deferred-task states with integer codes and titles, and looks a state up by its code.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean.enums;

/**
 * Статус отложенного задания; ALL - отбор заданий в любом статусе
 */
public enum BGFutureTaskStatus
{
    ALL( 0, "Все" ),
    ACTIVE( 1, "Активно" ),
    EXECUTED( 2, "Выполнено" ),
    CANCEL( 3, "Отменено" );

    private final int code;
    private final String title;

    private BGFutureTaskStatus( int code, String title )
    {
        this.code = code;
        this.title = title;
    }

    public int getCode()
    {
        return code;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Неизвестный код - ALL.
     */
    public static BGFutureTaskStatus getBGFutureTaskStatusByCode( int code )
    {
        // Linear search over the four constants: code 2 gives EXECUTED, while 9 or -1 gives ALL,
        // the same result as code 0.
        for( BGFutureTaskStatus status : values() )
        {
            if( status.code == code )
            {
                return status;
            }
        }
        return ALL;
    }
}
