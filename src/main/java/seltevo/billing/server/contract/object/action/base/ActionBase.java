package seltevo.billing.server.contract.object.action.base;

/**
 * Базовое действие раздела объектов договора.
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
}
