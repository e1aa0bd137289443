package ru.seltevo.bgbilling.kernel.update.common.bean;

/**
 * Состояние юнита обновления: не запускался, выполнен, завершился ошибкой.
 */
public enum UpdaterUnitState
{
    /**
     * NEW is the initial state of every UpdaterUnitItem until setState is called.
     */
    NEW, SUCCESS, ERROR
}
