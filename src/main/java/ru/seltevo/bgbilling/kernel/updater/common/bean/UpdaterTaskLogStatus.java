/*
 * States shared by update tasks and their runs; each state carries a display title, which getTitle
 * returns.
 */
package ru.seltevo.bgbilling.kernel.updater.common.bean;

/**
 * Состояние задачи обновления и её запуска.
 */
public enum UpdaterTaskLogStatus
{
    NEW( "Не запускалась" ),
    RUNNING( "Выполняется" ),
    SUCCESS( "Выполнена" ),
    ERROR( "Ошибка" );

    private final String title;

    private UpdaterTaskLogStatus( String title )
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
