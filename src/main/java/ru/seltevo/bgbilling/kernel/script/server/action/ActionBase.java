package ru.seltevo.bgbilling.kernel.script.server.action;

/**
 * Базовое действие работы с библиотеками скриптов.
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
}
