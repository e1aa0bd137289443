package seltevo.billing.server.service.action.base;

/**
 * Базовое действие модуля service: журналы ошибок и справочник услуг.
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
}
