package ru.seltevo.common;

/**
 * Основа изменяемых наборов настроек (настройки модулей, пользователей, заданий): набор
 * строковых параметров, который наследники заполняют из своего источника.
 */
public abstract class GeneralParameterMap
    extends ParameterMap
{
    /**
     * Only subclasses can create instances; this class adds no members of its own.
     */
    protected GeneralParameterMap()
    {
    }
}
