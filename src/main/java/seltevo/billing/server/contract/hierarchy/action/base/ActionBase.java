package seltevo.billing.server.contract.hierarchy.action.base;

/**
 * Базовое действие раздела иерархии договоров.
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
}
