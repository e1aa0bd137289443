package ru.seltevo.bgbilling.client.event;

/**
 * Перечитать меню и панель инструментов главного окна.
 */
public class UpdateMenuTolbarEvent
{
}
