package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Обработчик команд порта администрирования.
 */
public interface CommandListener
{
    /**
     * Справка по командам обработчика (по строке на команду).
     */
    String getCommandsHelp();

    /**
     * Выполняет команду; null или пустая строка - команда не этого обработчика.
     */
    String executeCommand(String command, String param);
}
